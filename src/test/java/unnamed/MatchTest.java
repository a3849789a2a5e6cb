package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.Emulator.*;

import javax.microedition.media.Player;

import org.junit.Test;

import common.Text;

import support.MainMenuTests;

/** The match jobs with the shipped fighter data, each started from the main menu. */
public class MatchTest extends MainMenuTests {

    /**
     * Key codes of the 1, 7, # and * keys.
     */
    private static final int PUNCH = 49, KICK = 55, PAGE_ON = 35, PAGE_BACK = 42;

    @Test
    public void characterSelectMovesOnTheGridShowsTheFighterAndStartsTheMatch() throws Exception {
        open(0, 0);
        assertTrue(awaitScreen(11));
        GameScreen stage = Engine.getStage();
        int[] keys = { LEFT, DOWN, UP, RIGHT, RIGHT };
        // Moves wrap around the eight cells: LEFT from 0 gives 7, DOWN from 7 gives 3, RIGHT from
        // 7 gives 0.
        int[] cells = { 7, 3, 7, 0, 1 };
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals(cells[i], field(stage, "selectedIndex"));
        }
        // The info panel fills later than the move, so wait for the name row.
        assertTrue(await(() -> "Jeffry McWild".equals(((String[][]) field(stage, "infoRows"))[0][1])));
        assertEquals("36", ((String[][]) field(stage, "infoRows"))[2][1]);
        // A value wider than the panel scrolls: the fifth fighter's style.
        press(DOWN);
        press(LEFT);
        assertTrue(await(() -> GameScreen.selectionScores[1] < 0 && GameScreen.selectionScores[1] > -1000));
        assertEquals(-1000, GameScreen.selectionScores[0]);
        press(UP);
        press(RIGHT);

        press(FIRE);
        assertTrue(await(() -> match() != null && GameEngine.getState() == 10));
        // Text.state 100 while a match runs.
        assertEquals(100, Text.state);
        assertEquals(2, GameEngine.getHeadIndex(0));
    }

    @Test
    public void arcadeWinsRoundsMeetsTheNextOpponentAndOffersAContinueAfterALoss() throws Exception {
        startMatch(0);
        assertEquals(2, Settings.winScore);
        assertEquals(30, Settings.timeLimit);
        int firstOpponent = GameEngine.getHeadIndex(1);
        for (int round = 1; round <= 2; round++) {
            knockOutTheOpponent();
            int won = round;
            // After the second win the level goes to 2, which may reset the score before it is
            // read.
            assertTrue(await(() -> fighter("A").getScore() == won || field(match(), "level").equals(2)));
            assertTrue(await(() -> GameEngine.getState() == 10));
            if (round == 1) {
                // The HUD shows the rounds won out of two.
                assertEquals(1, ((int[]) field(Hud.class, "heartCounts"))[0]);
                assertEquals(2, field(Hud.class, "cellCount"));
            }
        }
        assertEquals(2, field(match(), "level"));
        // Level 2 brings a different opponent.
        assertNotEquals(firstOpponent, GameEngine.getHeadIndex(1));

        // Two rounds lost on time lead to the continue page: yes plays the opponent again.
        loseTwoRounds();
        open(0);
        assertTrue(await(() -> GameEngine.getState() == 10));
        assertEquals(0, fighter("B").getScore());
        assertEquals(2, field(match(), "level"));
        loseTwoRounds();
        // Row 1, no, ends the match and shows the main menu.
        open(1);
        assertTrue(await(() -> screen() == 10 && page() == 1));
        assertNull(match());
    }

    @Test
    public void arcadeEndsAfterTheLastOpponent() throws Exception {
        startMatch(0);
        freeze();
        set(match(), "level", 8);
        // Level 8 is the last opponent; the round follows so the win counts as the last one.
        Engine.setRound(8);
        thaw();
        knockOutTheOpponent();
        assertTrue(await(() -> fighter("A").getScore() == 1));
        assertTrue(await(() -> GameEngine.getState() == 10));
        knockOutTheOpponent();
        // Page 12 ends the arcade.
        assertTrue(await(() -> screen() == 10 && page() == 12));
    }

    @Test
    public void roundsEndByKnockOutTimeOutRingOutOrDraw() throws Exception {
        startMatch(0);
        knockOutTheOpponent();
        assertTrue(await(() -> GameEngine.getState() == 5));
        // Text 11 for a knock-out, 10 for a draw, 12 for time and 13 for a ring-out.
        assertEquals(Text.getString(11), field(match(), "statusText"));
        assertEquals(1, fighter("A").getScore());
        assertTrue(await(() -> GameEngine.getState() == 10));

        // Equal health at the end of the clock scores nobody.
        freeze();
        // The opponent stands still so the round ends on the clock, not on a hit.
        dummy();
        fighter("A").setHealth(40);
        fighter("B").setHealth(40);
        set(match(), "timeLeft", 50);
        thaw();
        assertTrue(await(() -> GameEngine.getState() == 5));
        assertEquals(Text.getString(10), field(match(), "statusText"));
        assertEquals(1, fighter("A").getScore());
        assertEquals(0, fighter("B").getScore());
        assertTrue(await(() -> GameEngine.getState() == 10));

        // More health at the end of the clock wins.
        freeze();
        fighter("B").setHealth(30);
        set(match(), "timeLeft", 50);
        thaw();
        assertTrue(await(() -> GameEngine.getState() == 5));
        assertEquals(Text.getString(12), field(match(), "statusText"));
        // The second win on time moves the match to level 2.
        assertTrue(await(() -> GameEngine.getState() == 10 && field(match(), "level").equals(2)));

        // Past the edge of the ring.
        freeze();
        dummy();
        // 60000 is past the ring's edge.
        fighter("B").setPosition(60000, 0);
        thaw();
        assertTrue(await(() -> GameEngine.getState() == 5));
        assertEquals(Text.getString(13), field(match(), "statusText"));
        assertEquals(fighter("B").jumpMove, fighter("B").getCurrentIndex());
        assertEquals(0, fighter("B").getHealth());
        // The level 2 scores start at 0, so the ring-out gives A its first point.
        assertEquals(1, fighter("A").getScore());
    }

    @Test
    public void hitsDealTheirDamageKnockDownAndHighOnesMissCrouchers() throws Exception {
        startMatch(0);
        unnamed.Player a = fighter("A");
        unnamed.Player b = fighter("B");
        closeIn();
        Text canvas = (Text) Text.getInstance();
        canvas.keyPressed(PUNCH);
        assertTrue(await(() -> b.getCurrentIndex() == b.blockMove));
        canvas.keyReleased(PUNCH);
        // A hit sets the target's move before its damage, in the same frame.
        freeze();
        // A punch takes 6 from full health: 68 - 6 = 62.
        assertEquals(62, b.getHealth());
        thaw();

        // Punch then kick knocks down; the fighter gets up again.
        closeIn();
        int health = b.getHealth();
        combo(PUNCH, KICK);
        assertTrue(await(() -> b.getCurrentIndex() == b.dashMove));
        freeze();
        // Punch then kick takes at least 12.
        assertTrue(b.getHealth() <= health - 12);
        thaw();
        assertTrue(await(() -> b.getCurrentIndex() == b.standMove));
        assertTrue(await(() -> b.getCurrentIndex() == b.idleMove));

        // A high punch (forward, punch) passes over a crouching fighter.
        closeIn();
        freeze();
        // With holdingBack set the opponent goes to hitstunMove, the pose the high punch passes
        // over.
        b.holdingBack = true;
        thaw();
        assertTrue(await(() -> b.getCurrentIndex() == b.hitstunMove));
        health = b.getHealth();
        combo(RIGHT, PUNCH);
        // 0x25 is the forward-punch move.
        assertTrue(await(() -> a.getCurrentIndex() == a.findMove(0x25)));
        assertTrue(await(() -> a.getCurrentIndex() == a.idleMove));
        assertEquals(health, b.getHealth());
    }

    @Test
    public void thePauseMenuResumesOpensSoundAndQuitsAfterAsking() throws Exception {
        startMatch(0);
        press(SOFT_RIGHT);
        // State 2 is paused, with the pause menu on page 17.
        assertEquals(2, GameEngine.getState());
        assertEquals(17, page());
        assertNull(music());
        Object clock = field(match(), "timeLeft");
        Thread.sleep(300L);
        // The clock does not run while paused.
        assertEquals(clock, field(match(), "timeLeft"));

        press(FIRE);
        assertEquals(10, GameEngine.getState());
        assertTrue(await(() -> music() != null && music().getState() == Player.STARTED));
        assertTrue(Text.selectedTrack >= 1);

        // The sound switched off in the match is saved to the record the menus read.
        press(SOFT_RIGHT);
        open(1);
        // Page 6 is sound; LEFT turns it off and the right soft key goes back.
        assertEquals(6, page());
        press(LEFT);
        press(SOFT_RIGHT);
        assertEquals(17, page());
        assertEquals(0, record(2)[0]);
        open(1);
        press(RIGHT);
        press(SOFT_RIGHT);
        assertEquals(1, record(2)[0]);
        open(2);
        // Page 10 asks before the quit.
        assertEquals(10, page());
        open(0);
        assertTrue(await(() -> screen() == 10 && page() == 1));
        assertNull(match());
    }

    @Test
    public void hidingTheMidletInAMatchShowsThePauseScreenUntilAKey() throws Exception {
        startMatch(0);
        Text canvas = (Text) Text.getInstance();
        // Hiding the canvas, as the host does, shows the pause screen, state 4, and stops the
        // music.
        canvas.hideNotify();
        assertTrue(await(() -> Text.state == 4));
        assertNull(music());
        canvas.showNotify();
        Thread.sleep(300L);
        // Showing it again does not resume; a key has to.
        assertEquals(4, Text.state);
        press(RIGHT);
        assertTrue(await(() -> Text.state == 100));
        assertTrue(await(() -> music() != null && music().getState() == Player.STARTED));
    }

    @Test
    public void survivalCarriesHealthOverAndItsScoreAsksForAName() throws Exception {
        startMatch(1);
        assertEquals(1, Settings.winScore);
        // Survival plays one round per opponent with no time limit.
        assertEquals(-1, Settings.timeLimit);
        // A move the opponent began before it stood still may still land: set the health after it.
        closeIn();
        freeze();
        fighter("A").setHealth(40);
        thaw();
        knockOutTheOpponent();
        assertTrue(await(() -> field(match(), "level").equals(2) && GameEngine.getState() == 4));
        // The frame that sets the countdown adds the carried-over health after it.
        freeze();
        // 40 plus the 17 carried over gives 57.
        assertEquals(57, fighter("A").getHealth());
        thaw();
        assertTrue(await(() -> GameEngine.getState() == 10));

        // Out of the ring: the run ends with one opponent beaten, which beats the table.
        freeze();
        fighter("A").setPosition(-60000, 0);
        thaw();
        nameForm();
        // One opponent beaten.
        assertEquals(1, Engine.getRound());
        // Cancel skips the name and shows the high score page, 14.
        command("cancelCommand");
        assertTrue(await(() -> page() == 14));
    }

    @Test
    public void trainingPagesThroughTheMovesAndEndsInCharacterSelect() throws Exception {
        startMatch(2);
        GameEngine match = match();
        // The training list has 18 moves.
        assertEquals(18, field(match, "totalMoves"));
        assertEquals(1, field(match, "moveNumber"));
        press(RIGHT);
        assertTrue(await(() -> field(match, "moveNumber").equals(2)));
        press(PAGE_ON);
        // # pages on and * pages back.
        assertTrue(await(() -> field(match, "moveNumber").equals(3)));
        press(PAGE_BACK);
        assertTrue(await(() -> field(match, "moveNumber").equals(2)));
        for (int i = 2; i < 18; i++) {
            press(PAGE_ON);
        }
        assertTrue(await(() -> field(match, "moveNumber").equals(18)));
        // The frame that counts the move on sets the level after it.
        freeze();
        // SEQUENCE is indexed by level minus one; 0x26 is forward then kick.
        assertEquals(0x26, unnamed.Player.SEQUENCE[(Integer) field(match, "level") - 1]);
        thaw();

        // The last move, forward then kick, ends the list.
        combo(RIGHT, KICK);
        assertTrue(await(() -> screen() == 11));
        assertNull(match());
    }

    @Test
    public void practiceShowsTheLastMove() throws Exception {
        startMatch(3);
        press(PUNCH);
        int punch = fighter("A").grabMove;
        // Practice shows the move just made in both focusIndex and heldIndex.
        assertTrue(await(() -> GameEngine.focusIndex == punch));
        assertTrue(await(() -> field(GameEngine.class, "heldIndex").equals(punch)));
    }

    @Test
    public void theComputerFollowsTheDifficultyAndAttacksAndKeysFollowTheFacing() throws Exception {
        open(2, 0);
        press(DOWN);
        press(DOWN);
        // Row 3 of the options page; LEFT lowers the difficulty, saved when the right soft key
        // leaves.
        press(LEFT);
        press(SOFT_RIGHT);
        backToMainMenu();
        startMatch(0);
        assertEquals(16, Settings.levelStep);
        // At this difficulty the step is 16 and the computer fighter's level 60.
        assertEquals(60, field(fighter("B"), "level"));
        unnamed.Player a = fighter("A");
        // The computer attacks by itself: A drops below its full 68.
        assertTrue(await(() -> a.getHealth() < 68));

        // Facing left, the right key walks back, away from the opponent on the left.
        freeze();
        fighter("B").setPosition(-20000, 0);
        a.setPosition(0, 0);
        a.facing = -1;
        dummy();
        thaw();
        Text canvas = (Text) Text.getInstance();
        canvas.keyPressed(RIGHT);
        // Walking back shows as lowPunchMove.
        assertTrue(await(() -> a.getCurrentIndex() == a.lowPunchMove));
        Thread.sleep(300L);
        canvas.keyReleased(RIGHT);
        // A moved right, away from B at -20000.
        assertTrue(a.getPosX() > 0);

        backToMainMenu();
        open(2, 0);
        press(DOWN);
        press(DOWN);
        press(RIGHT);
        press(SOFT_RIGHT);
        // RIGHT undoes the LEFT, so byte 2 of record 1 is 0 again for later cases.
        assertEquals(0, record(1)[2]);
    }

    /** The opponent stops acting and stands; it still reacts to hits. */
    private static void dummy() throws Exception {
        ((CpuPlayer) fighter("B")).setLevel(0);
        // Clears the crouch that holdingBack makes.
        fighter("B").holdingBack = false;
    }

    /** Puts the fighters at punching distance, the opponent still and standing. */
    private static void closeIn() throws Exception {
        freeze();
        dummy();
        // 5120 units apart is punching distance.
        fighter("A").setPosition(fighter("B").getPosX() - 5120, 0);
        thaw();
        assertTrue(await(() -> fighter("B").getCurrentIndex() == fighter("B").idleMove
            && fighter("A").getCurrentIndex() == fighter("A").idleMove));
        // A move ends in up to eight ticks of recovery that take no new move: wait until the
        // loop has run nine 41 ms ticks, which a busy machine may run later than their time.
        long tick = (Long) field(match(), "nextTick");
        assertTrue(await(() -> (Long) field(match(), "nextTick") >= tick + 9 * 41));
    }

    /** Two keys in quick succession, inside the combination window. */
    private static void combo(int first, int second) throws Exception {
        Text canvas = (Text) Text.getInstance();
        canvas.keyPressed(first);
        // 50 ms keeps both keys in the combination window.
        Thread.sleep(50L);
        canvas.keyReleased(first);
        press(second);
    }

    private static void knockOutTheOpponent() throws Exception {
        unnamed.Player b = fighter("B");
        closeIn();
        freeze();
        // 6 health falls to one punch of 6.
        b.setHealth(6);
        thaw();
        press(PUNCH);
        assertTrue(await(() -> b.getHealth() <= 0 && GameEngine.getState() == 5));
    }

    /** Loses two rounds on time, with less health; waits for the continue page. */
    private static void loseTwoRounds() throws Exception {
        for (int round = 0; round < 2; round++) {
            assertTrue(await(() -> GameEngine.getState() == 10));
            freeze();
            dummy();
            // 10 is less than the opponent's health, so A loses when the clock runs out.
            fighter("A").setHealth(10);
            set(match(), "timeLeft", 50);
            thaw();
            assertTrue(await(() -> GameEngine.getState() == 5));
        }
        // After two lost rounds the match goes to state 3 and the continue page, 18.
        assertTrue(await(() -> GameEngine.getState() == 3 && page() == 18));
    }
}
