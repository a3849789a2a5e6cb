/*
 * Starts the game, answers the start screens with FIRE and then leaves the title alone until the
 * game starts a match on its own. The test checks the delay, the mode (4), two computer fighters
 * and the 40-second clock, and that a key leaves for the main menu with no match.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.Emulator.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Left alone on the title, the game plays a match of two computer fighters. */
public class AttractTest {

    @BeforeClass
    public static void launch() throws Exception {
        start("common.Main", "ms-skPos: 0");
        // FIRE answers the sound prompt and skips the slides; the title, state 8, gets no key.
        for (int state : new int[] { 2, 3, 7 }) {
            assertTrue(awaitScreen(state));
            press(FIRE);
        }
        assertTrue(awaitScreen(8));
    }

    @Test
    public void aComputerMatchStartsAfterTwentySecondsAndAKeyLeavesIt() throws Exception {
        long shown = System.currentTimeMillis();
        // Each await gives up after ten seconds, so three in a row allow up to thirty.
        assertTrue(await(() -> match() != null) || await(() -> match() != null) || await(() -> match() != null));
        assertTrue(System.currentTimeMillis() - shown >= 19000L);
        assertEquals(4, Engine.getMode());
        assertTrue(await(() -> GameEngine.getState() == 10));
        assertTrue(fighter("A") instanceof CpuPlayer);
        assertTrue(fighter("B") instanceof CpuPlayer);
        assertEquals(40, Settings.timeLimit);

        press(RIGHT);
        assertTrue(await(() -> screen() == 10 && page() == 1));
        assertNull(match());
    }
}
