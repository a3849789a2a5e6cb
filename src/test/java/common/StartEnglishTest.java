package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.Emulator.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Engine;
import unnamed.Settings;

/** A start without ms-multiLang and with the soft keys swapped. */
public class StartEnglishTest {

    @BeforeClass
    public static void launch() throws Exception {
        // With no ms-multiLang line the language menu is left out, so the first screen is the
        // sound prompt, state 2.
        start("common.Main", "ms-skPos: 1");
    }

    @Test
    public void noLanguageMenuEnglishTextsAndSwappedSoftKeys() throws Exception {
        assertTrue(awaitScreen(2));
        assertEquals("Play", Text.getString(24));

        // With ms-skPos 1 the left soft key is the right one: no sound.
        press(SOFT_LEFT);
        assertTrue(awaitScreen(3));
        assertFalse(Settings.soundOn);
        // Record 2 keeps the sound answer: 0 for off.
        assertEquals(0, record(2)[0]);

        // Left alone, the slides run out by themselves and the title follows.
        assertTrue(awaitScreen(8));
        // Any key on the title, state 8, opens the main menu.
        press(FIRE);
        assertTrue(awaitScreen(10));
        // Held so the page is read only after the frame that set screen 10 has opened it.
        freeze();
        assertEquals(1, Engine.getMenu().getCurrentMenu());
        thaw();
    }
}
