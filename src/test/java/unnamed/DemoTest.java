package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static support.Emulator.*;

import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import common.Text;

/** The demo version: ms-demoMode 2 with a buy address. */
public class DemoTest {

    private static final List<String> messages = new Vector<String>();

    @BeforeClass
    public static void launch() throws Exception {
        // The emulator reports the opened buy address in a message, which this collects.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        // ms-demoMode 2 is the demo version; ms-demoURL is the address its end page opens.
        launchToMainMenu("ms-skPos: 0", "ms-demoMode: 2", "ms-demoURL: http://localhost/buy");
    }

    @Test
    public void demoEntriesDisabledRowsFixedFighterAndTheBuyPages() throws Exception {
        String[] items = (String[]) field(Engine.getMenu(), "plainItems");
        // The demo main menu puts texts 163 and 164 before rows 25 to 29.
        assertArrayEquals(new String[] { Text.getString(163), Text.getString(164), Text.getString(25),
            Text.getString(26), Text.getString(27), Text.getString(28), Text.getString(29) }, items);
        press(DOWN);
        press(DOWN);
        // Two DOWN presses end on row 3.
        assertEquals(3, Engine.getMenu().getSelection());

        // The extra entry asks first; no goes back to the main menu.
        open(0);
        // Page 21 is the extra entry's question; row 1 is no.
        assertEquals(21, page());
        open(1);
        assertEquals(1, page());

        // The demo entry explains the demo, then offers Arcade and Training only.
        open(1);
        assertEquals(26, page());
        press(FIRE);
        assertEquals(2, page());
        press(DOWN);
        // One DOWN goes from row 0 to row 2, so row 1 is passed over in the demo.
        assertEquals(2, Engine.getMenu().getSelection());
        open(0);
        assertTrue(awaitScreen(11));
        press(RIGHT);
        press(DOWN);
        // RIGHT and DOWN leave the selection on cell 0: the demo fighter is fixed.
        assertEquals(0, field(Engine.getStage(), "selectedIndex"));
        assertNotNull(field(Engine.getStage(), "demoCharactersImage"));

        // Quitting the match shows the demo end; its key opens the buy address and ends the MIDlet.
        press(FIRE);
        assertTrue(await(() -> match() != null && GameEngine.getState() == 10));
        quitMatch();
        assertTrue(await(() -> screen() == 10 && page() == 22));
        press(FIRE);
        assertTrue(await(() -> !Text.running));
        // The address only shows in an emulator message, so it is matched in their joined text.
        assertTrue(await(() -> String.join(" ", messages).contains("http://localhost/buy")));
    }
}
