/*
 * Builds a ten-page Menu before each test, with no running game, and checks its paging rules: the
 * back history and its sixteen-page ring, links including the -2 back link, the skipping of
 * disabled rows, the cycling of option values, and the starting cursor of the exit question. Pages
 * are numbered in the order they are added, from 0 for the language list to 9 for the exit
 * question. The setLink calls connect main row 2 to settings, main row 5 to the exit question, and
 * settings rows 0 and 1 to the two option groups.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Emulator;

/** The paging rules of Menu, with pages laid out the way GameScreen.loadMainMenu lays them. */
public class MenuTest {

    private static final String[] YES_NO = { "Yes", "No" };

    private Menu menu;

    @BeforeClass
    public static void device() throws Exception {
        Emulator.device();
    }

    @Before
    public void pages() {
        menu = new Menu();
        // Looping lets up from the first row wrap to the last row, and down from the last row wrap
        // to the first.
        menu.setLooping(true);
        menu.addEntry(null, new String[] { "English", "Deutsch" });
        menu.addEntry("Main", new String[] { "Play", "Scores", "Settings", "Help", "About", "Exit" });
        menu.addEntry("Mode", new String[] { "Arcade", "Survival", "Training", "Free" });
        menu.addEntry("Scores", new String[] { "Show" });
        menu.addEntry("Settings", new String[] { "Game", "Sound" });
        menu.addGroupEntry("Game", new String[][] {
            { "Rounds", "1", "2", "3", "4", "5" }, { "Level", "Easy", "Normal", "Hard", "Expert" } });
        menu.addGroupEntry("Sound", new String[][] { { "Sound", "Off", "On" }, { "Vibration", "Off", "On" } });
        menu.addEntry("Help", new String[] { "Moves", "Rules" });
        menu.addTextEntry("About", "Version 1");
        menu.addEntry("Exit Game?", YES_NO);
        menu.setLink(1, 2, 4);
        menu.setLink(1, 5, 9);
        menu.setLink(4, 0, 5);
        menu.setLink(4, 1, 6);
        // Opening page 1 with true stores the page shown before it in the back history, and the
        // history test relies on that entry.
        menu.openMenu(1, true);
    }

    @Test
    public void backWalksTheHistoryAndRestoresEachCursor() {
        menu.moveDown();
        menu.moveDown();
        // Row 2 of the main page links to page 4, and row 1 there links to page 6.
        menu.followLink();
        assertEquals(4, menu.getCurrentMenu());
        menu.moveDown();
        menu.followLink();
        assertEquals(6, menu.getCurrentMenu());

        // Each back restores the cursor the page was left with.
        menu.goBack();
        assertEquals(4, menu.getCurrentMenu());
        assertEquals(1, menu.getSelection());
        menu.goBack();
        assertEquals(1, menu.getCurrentMenu());
        assertEquals(2, menu.getSelection());
        // The language page stored first comes back as the main menu, then the history is empty.
        menu.goBack();
        assertEquals(1, menu.getCurrentMenu());
        // Opening with false stores nothing, so back finds an empty history and stays on page 2.
        menu.openMenu(2, false);
        menu.goBack();
        assertEquals(2, menu.getCurrentMenu());

        // Past sixteen pages the ring drops the oldest, and back still walks the newest.
        for (int i = 0; i < 16; i++) {
            // Pages 2, 3 and 4 repeat, so the sixteenth opening (i = 15) shows page 2. Back then
            // gives page 4 (i = 14) and then page 3 (i = 13).
            menu.openMenu(2 + i % 3, true);
        }
        menu.goBack();
        assertEquals(4, menu.getCurrentMenu());
        menu.goBack();
        assertEquals(3, menu.getCurrentMenu());
    }

    @Test
    public void linksLeadToTheirPageAndMinusTwoLeadsBack() {
        // Row 0 of the main page has no link, which is reported as -1.
        assertEquals(-1, menu.getLink(1, 0));
        // Replacing the link of row 5 sends that row to the about page 8 instead of the exit
        // question.
        menu.setLink(1, 5, 8);
        menu.setCursor(5);
        menu.followLink();
        assertEquals(8, menu.getCurrentMenu());

        // A target of -2 means back, so following it from page 8 returns to page 1.
        menu.setLink(8, 0, -2);
        menu.followLink();
        assertEquals(1, menu.getCurrentMenu());
    }

    @Test
    public void disabledRowsAreSkippedBothWays() {
        menu.disableItem(1, 1, false);
        menu.disableItem(1, 5, false);
        // With rows 1 and 5 of the main page disabled, down from row 0 lands on row 2.
        menu.moveDown();
        assertEquals(2, menu.getSelection());
        menu.moveUp();
        assertEquals(0, menu.getSelection());
        // Up from the first row wraps past the disabled last row.
        menu.moveUp();
        assertEquals(4, menu.getSelection());
        // Down from row 4 wraps to row 0, skipping the disabled row 5.
        menu.moveDown();
        assertEquals(0, menu.getSelection());
        // A saved cursor on a row disabled since then moves on to the next row.
        menu.openMenu(2, true);
        menu.setCursor(2);
        menu.openMenu(1, true);
        menu.disableItem(2, 2, false);
        menu.openMenu(2, true);
        assertEquals(3, menu.getSelection());
    }

    @Test
    public void optionValuesCycleAndWrapBothWays() {
        menu.openMenu(5, true);
        // The Rounds row starts on value 1, and three moves right reach 4, the last of its five
        // values.
        assertEquals(1, menu.getSelectedValue());
        for (int i = 0; i < 3; i++) {
            assertTrue(menu.moveRight());
        }
        assertEquals(4, menu.getSelectedValue());
        // Right from the last value wraps to 0, and left from 0 wraps back to 4.
        menu.moveRight();
        assertEquals(0, menu.getSelectedValue());
        menu.moveLeft();
        assertEquals(4, menu.getSelectedValue());
        menu.moveDown();
        // The Level row starts on value 1, so one left gives 0 and the next left wraps to 3, the
        // last of its four values.
        menu.moveLeft();
        assertEquals(0, menu.getValue(5, 1));
        menu.moveLeft();
        assertEquals(3, menu.getValue(5, 1));

        // Saved values replace the states shown; a list page has no values to cycle.
        menu.setValues(6, new byte[] { 0, 1 });
        menu.openMenu(6, true);
        // Row 0 shows the saved value 0 instead of its earlier state.
        assertEquals(0, menu.getSelectedValue());
        menu.openMenu(1, true);
        // moveRight returns false when the selected row has no values to cycle.
        assertFalse(menu.moveRight());
    }

    @Test
    public void theExitQuestionStartsOnNo() {
        // The exit question opens with row 1, No, selected.
        menu.openMenu(9, true);
        assertEquals(1, menu.getSelection());
    }
}
