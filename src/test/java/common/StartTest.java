package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.Emulator.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Engine;
import unnamed.Menu;
import unnamed.Settings;

/** The start job with the shipped JAD's language menu: launch to the main menu. */
public class StartTest {

    @BeforeClass
    public static void launch() throws Exception {
        // ms-multiLang 1 puts the language menu, state 1, before the sound prompt.
        start("common.Main", "ms-multiLang: 1", "ms-skPos: 0");
    }

    @Test
    public void languageSoundIntroAndTitleLeadToTheMainMenu() throws Exception {
        assertTrue(awaitScreen(1));
        assertEquals(0, Engine.getMenu().getCurrentMenu());
        // Three rows down picks the fourth language: record 7 keeps its index, 3, and text 24
        // turns German.
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertTrue(awaitScreen(2));
        assertEquals(3, record(7)[0]);
        assertEquals("Spielen", Text.getString(24));

        // The left soft key answers yes to the sound prompt.
        press(SOFT_LEFT);
        assertTrue(awaitScreen(3));
        assertTrue(Settings.soundOn);
        // Yes is saved as 1 in record 2.
        assertEquals(1, record(2)[0]);

        // FIRE skips the slides to the title; any key there opens the main menu.
        press(FIRE);
        assertTrue(awaitScreen(7));
        press(FIRE);
        assertTrue(awaitScreen(8));
        // RIGHT rather than FIRE, since any key on the title opens the main menu.
        press(RIGHT);
        assertTrue(awaitScreen(10));
        // The frame that shows the main menu opens its page after it sets the screen.
        freeze();
        assertEquals(1, Engine.getMenu().getCurrentMenu());
        assertEquals(0, Engine.getMenu().getSelection());
        // The menu's fill is the 120x130 pattern the main menu computes.
        Image fill = (Image) field(Menu.class, "fillImage");
        assertEquals(120, fill.getWidth());
        assertEquals(130, fill.getHeight());
        thaw();
    }
}
