/*
 * Drives a running game through its main menu with emulated key presses, then checks the page
 * reached, the cursor, the menu values and the bytes saved to record stores. Each test starts on
 * the main menu that MainMenuTests provides and uses helpers such as press, open, page and record.
 * Game state changed directly by a test is changed between freeze and thaw. Results that come
 * later, such as a screen change or music starting, are waited for with await or awaitScreen.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static support.Emulator.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Test;

import common.Main;
import common.Text;

import support.MainMenuTests;

/** The menu jobs, each started from the main menu of a running game. */
public class MenuJobsTest extends MainMenuTests {

    @Test
    public void mainMenuLoopsFollowsLinksAndGoesBack() throws Exception {
        // Up from the first row wraps to the last row, row 5.
        press(UP);
        assertEquals(5, Engine.getMenu().getSelection());
        press(DOWN);
        press(DOWN);
        press(DOWN);
        // The three downs move the cursor through rows 0, 1 and 2, and fire on row 2 opens page 4.
        press(FIRE);
        assertEquals(4, page());
        press(SOFT_RIGHT);
        // Back returns to page 1 with the cursor again on row 2, the row the page was left from.
        assertEquals(1, page());
        assertEquals(2, Engine.getMenu().getSelection());

        // Play leads to the mode page, a mode to character select.
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals(2, page());
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // Row 2 of the mode page leads to screen 11 and sets the mode to that row's index; the
        // screen arrives later, so the test waits for it.
        assertTrue(awaitScreen(11));
        assertEquals(2, Engine.getMode());
        press(SOFT_RIGHT);
        // Back from that screen reaches screen 10, which shows the mode page again.
        assertTrue(awaitScreen(10));
        assertEquals(2, page());
    }

    @Test
    public void gameSettingsCycleAndAreSavedToRecordOneAndReadBack() throws Exception {
        open(2, 0);
        assertEquals(5, page());
        // There is one change per row: right on row 0, left on row 1 and right on row 2. Back then
        // saves them to record 1 as one byte per row.
        press(RIGHT);
        press(DOWN);
        press(LEFT);
        press(DOWN);
        press(RIGHT);
        press(SOFT_RIGHT);
        assertEquals(4, page());
        assertArrayEquals(new byte[] { 2, 1, 1 }, record(1));
        // buildSettings derives the game values from the saved bytes 2, 1, 1.
        int[] values = GameScreen.buildSettings();
        assertEquals(3, values[0]);
        assertEquals(20, values[1]);
        assertEquals(8, values[2]);

        // A start reads the record back into the menu.
        freeze();
        // The values are zeroed first, so the 2 and 1 asserted below can only come from record 1.
        Engine.getMenu().setValues(5, new byte[] { 0, 0, 0 });
        GameScreen.loadOptionStates();
        thaw();
        assertEquals(2, Engine.getMenu().getValue(5, 0));
        assertEquals(1, Engine.getMenu().getValue(5, 2));
    }

    @Test
    public void soundSwitchesTheMusicVibrationIsSetAndBothAreSavedToRecordTwo() throws Exception {
        open(2, 1);
        assertEquals(6, page());
        // Left turns sound off and drops the music at once; right turns it on and starts the music
        // again.
        press(LEFT);
        assertFalse(Settings.soundOn);
        assertNull(music());
        press(RIGHT);
        assertTrue(Settings.soundOn);
        assertEquals(Player.STARTED, music().getState());
        press(DOWN);
        press(RIGHT);
        assertTrue(Settings.vibrationOn);
        press(SOFT_RIGHT);
        assertEquals(4, page());
        // Record 2 holds sound at byte 0 and vibration at byte 1, with 1 meaning on.
        assertEquals(1, record(2)[0]);
        assertEquals(1, record(2)[1]);

        // A start reads them back.
        freeze();
        // Both flags are cleared, so the true values asserted below must come from record 2.
        Settings.soundOn = false;
        Settings.vibrationOn = false;
        GameScreen.loadOptionStates();
        Engine.loadSettings();
        thaw();
        assertTrue(Settings.soundOn);
        assertTrue(Settings.vibrationOn);
    }

    @Test
    public void highScoresShowTwentyRankedRows() throws Exception {
        press(DOWN);
        press(FIRE);
        assertEquals(14, page());
        // The rows are read from the menu's private optionValues field: column 0 is the rank label
        // and column 1 is the score text.
        String[][] rows = (String[][]) field(Engine.getMenu(), "optionValues");
        assertEquals(20, rows.length);
        // Rank labels are four characters wide, so a single-digit rank gets a leading space.
        assertEquals(" 1. ", rows[0][0]);
        assertEquals("20. ", rows[19][0]);
        assertEquals("0 wins", rows[19][1]);
        press(SOFT_RIGHT);
        assertEquals(1, page());
    }

    @Test
    public void aNewHighScoreAsksForANameAndInsertsItInRankOrder() throws Exception {
        assertEquals("ACE", enterScore(3, "ACE", true));
        // Record 5 holds NUL-terminated name and score strings in rank order, and the first new
        // score is followed by an empty slot with score 0.
        assertTrue(new String(record(5)).startsWith("ACE\0" + "3\0\0" + "0\0"));
        assertEquals(14, page());
        assertEquals("BOB", enterScore(1, "BOB", true));
        // BOB with 1 is placed after ACE with 3, with higher scores first.
        assertTrue(new String(record(5)).startsWith("ACE\0" + "3\0BOB\0" + "1\0\0" + "0\0"));

        // Cancel shows the table as it was.
        byte[] table = record(5);
        // Cancel must leave record 5 byte for byte as it was, with the table page still shown.
        enterScore(2, "CID", false);
        assertArrayEquals(table, record(5));
        assertEquals(14, page());
    }

    /**
     * Leaves the table with the back key, plays a survival run and ends it out of the ring with the
     * score; OK with an empty name first, which does nothing.
     */
    private String enterScore(int score, String name, boolean ok) throws Exception {
        backToMainMenu();
        startMatch(1);
        freeze();
        Engine.setRound(score);
        fighter("A").setPosition(-60000, 0);
        thaw();
        Form form = nameForm();
        // OK with the name field still empty must leave the same form on the display.
        command("okCommand");
        Display display = Display.getDisplay(Main.instance);
        assertSame(form, display.getCurrent());
        ((TextField) form.get(0)).setString(name);
        // Either command returns the display to the Text canvas, and the callers then check the
        // table page.
        command(ok ? "okCommand" : "cancelCommand");
        assertTrue(await(() -> display.getCurrent() == Text.getInstance()));
        return name;
    }

    @Test
    public void helpPagesAndAboutOpenScrollAndGoBack() throws Exception {
        open(3);
        assertEquals(7, page());
        for (int help = 0; help < 3; help++) {
            press(FIRE);
            // Help rows 0 to 2 open pages 23 to 25.
            assertEquals(23 + help, page());
            press(DOWN);
            // Down on a text page scrolls it by one line.
            assertEquals(1, field(Engine.getMenu(), "scrollOffset"));
            press(SOFT_RIGHT);
            assertEquals(7, page());
            // Down after back moves to the next help row for the next pass of the loop.
            press(DOWN);
        }
        backToMainMenu();
        open(4);
        assertEquals(8, page());
        String[] lines = (String[]) field(Engine.getMenu(), "wrappedLines");
        // The about text, read from its wrapped lines, must contain the version string.
        assertTrue(String.join(" ", lines).contains("1.0.0"));
        press(SOFT_RIGHT);
        assertEquals(1, page());
    }

    @Test
    public void hidingTheMidletStopsTheMenuMusicAndShowingItPlaysItAgain() throws Exception {
        open(2, 1);
        // Left then right turns sound off and on again, so the menu music is playing when the test
        // goes back.
        press(LEFT);
        press(RIGHT);
        backToMainMenu();
        assertEquals(Player.STARTED, music().getState());
        Text canvas = (Text) Text.getInstance();
        // hideNotify and showNotify are the canvas calls the platform makes when the MIDlet is
        // hidden and shown. The music stops and restarts while page 1 stays open.
        canvas.hideNotify();
        assertTrue(await(() -> music() == null));
        canvas.showNotify();
        assertTrue(await(() -> music() != null && music().getState() == Player.STARTED));
        assertEquals(1, page());
    }
}
