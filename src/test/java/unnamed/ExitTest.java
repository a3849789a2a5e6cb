package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.Emulator.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import common.Main;
import common.Text;

import support.MainMenuTests;

/** Exit asks first; yes ends the main loop and the MIDlet. */
public class ExitTest extends MainMenuTests {

    @Test
    public void noGoesBackAndYesEndsTheMidlet() throws Exception {
        // From row 0, UP reaches Exit.
        press(UP);
        press(FIRE);
        assertEquals(9, page());
        // The question opens on row 1, no; row 0 is yes.
        assertEquals(1, Engine.getMenu().getSelection());
        press(FIRE);
        assertEquals(1, page());

        // The right soft key on the main menu asks too.
        press(SOFT_RIGHT);
        assertEquals(9, page());
        press(UP);
        press(FIRE);
        assertTrue(await(() -> !Text.running));
        // The emulator no longer runs this MIDlet.
        assertTrue(await(() -> MIDletBridge.getCurrentMIDlet() != Main.instance));
    }
}
