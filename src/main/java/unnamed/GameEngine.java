/*
 * Runs a two-fighter match on a 128-pixel-wide screen as a state machine held in the static state
 * field. startLevel creates the left fighter and calls buildLevel. buildLevel picks the opponent,
 * streams RLE sprite rows into both Players, loads the arena images and calls setupPlayers to
 * start a round. The host calls runLoop repeatedly; it polls input, handles a few keys and calls
 * update once per due tick, while paint draws whatever state selects. update and tryHit take a
 * round from intro through ready and fight to round over, and finishRound scores it. From round
 * over the engine starts another round, builds the next level, opens a retry menu or hands control
 * back to an Engine screen through resetGame.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import common.Platform;
import common.Text;
import common.BaseCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main game engine handling screen states, match logic and level progression.
 */
public final class GameEngine {
    /**
     * When set, the fighters are turned towards each other and pushed apart
     * while they stand too close.
     */
    public static boolean resetPositions = true;
    /** Flag indicating whether the game loop is active. */
    private boolean running;
    /** No match screen is active. */
    private static final int STATE_IDLE = 0;
    /** Level resources are being loaded. */
    private static final int STATE_LOADING = 1;
    /** In-game menu is displayed. */
    private static final int STATE_MENU = 2;
    /** Menu shown after the player lost a match. */
    private static final int STATE_RETRY_MENU = 3;
    /** Round introduction while the camera settles. */
    private static final int STATE_INTRO = 4;
    /** Round is over and its result message is shown. */
    private static final int STATE_ROUND_OVER = 5;
    /** The fight is running. */
    private static final int STATE_FIGHT = 10;
    /** Short message shown before the fight starts. */
    private static final int STATE_READY = 11;
    /** Tick timestamp used to drive frame/update pacing. */
    private long nextTick;
    /** Frame interval in milliseconds. */
    private int tickMillis;
    /** Game modes as reported by Engine.getMode(). */
    private static final int MODE_ARCADE = 0;
    /**
     * Mode 1 plays one-round levels with no time limit; the player's health carries over with a
     * bonus, and the opponent's speed is 5 plus the level.
     */
    private static final int MODE_SURVIVAL = 1;
    /**
     * Mode 2 walks through Player.SEQUENCE one entry at a time, with level as the entry number; no
     * damage is dealt and no rounds are scored.
     */
    private static final int MODE_TRAINING = 2;
    /**
     * Mode 3 has no time limit or win score and shows the input display for focusIndex in the
     * header.
     */
    private static final int MODE_PRACTICE = 3;
    /**
     * Mode 4 pits two CPU fighters against each other; any game action leaves it for screen 3, and
     * its 40 s timer returns to screen 2.
     */
    private static final int MODE_ATTRACT = 4;
    /** Current screen state. */
    private static int state;
    /** State that was active before the last state change. */
    private static int prevState;
    /** Timestamp marking when the current timed screen moves on. */
    private long stateDeadline;
    /** Flag indicating whether the tick timer restarts on the next loop call. */
    private boolean resumeRequested = false;
    /** Move index shown in the input display of mode 3. */
    public static int focusIndex = 0;
    /** Move index currently held in the input display. */
    private static int heldIndex = 0;
    /** Remaining frames the input display keeps the held move. */
    private static int holdTimer = 0;
    /** Active game mode shared across engine screens. */
    public static int gameMode;
    /** Head slot of the left fighter. */
    private static int headA;
    /** Head slot of the right fighter. */
    private static int headB;
    /** Maps head slots to the indices returned by getHeadIndex. */
    private static int[] headOrder = {
        0, 7, 6, 3, 2, 1, 5, 4
    };
    /** Camera following the fighters. */
    private static SmoothFilter camera;
    /** Left fighter. */
    private Player playerA;
    /** Right fighter. */
    private Player playerB;
    /** Current level number; in mode 2 the index of the current move. */
    private int level;
    /** Message shown when a round is over. */
    private String statusText;
    /** Sprite repeated along the arena floor. */
    private ScrollLayer floorLayer;
    /** Sprite drawn at both ends of the arena. */
    private ScrollLayer endLayer;
    /** Image drawn under each fighter. */
    private Image shadowImage;
    /** Background image behind the arena. */
    private Image skyImage = null;
    /** Tiles used by the move input displays. */
    private Image tileSheet;
    /** Time at which the current move was completed in mode 2. */
    private long lastHitTime = 0L;
    /**
     * Opened and closed again inside each save or size lookup, so it is only valid during those
     * calls.
     */
    private static RecordStore recordStore;
    /** Number of rows read while loading resources. */
    private int loadProgress;
    /** Time of the next blink toggle of the mode 4 prompt. */
    private long blinkTime;
    /** Whether the mode 4 prompt is currently visible. */
    private boolean blinkOn;
    /** Current move number for mode 2. */
    private int moveNumber;
    /** Total move count for mode 2. */
    private int totalMoves;
    /** Mode 2: the current move was performed and its end is awaited. */
    private boolean awaitingBonus;
    /** Renderer dirty flag that triggers a full redraw on the next pass. */
    private static boolean needsRepaint;
    /** Timestamp captured when the round introduction started. */
    private long startTime;
    /** Maximum length of the round introduction. */
    private static long timeoutMillis = 3000L;
    /** Rows per loaded chunk, -1 before the first load. */
    private static int chunkSize = -1;
    /**
     * The RLE resource that loadRle is reading; it is null outside loading and when
     * releaseResources runs.
     */
    private static InputStream dataStream = null;
    /**
     * Row data of the chunk being loaded, indexed by row within the chunk; rows that neither
     * fighter uses stay null.
     */
    private static byte[][] rleRows = null;
    /**
     * Two header bytes per row: entry 2r holds the first byte of row r, and entry 2r+1 the second
     * byte, which is only read when the first is non-zero.
     */
    private static byte[] rowHeaders = null;
    /** Remaining time in milliseconds for current round. */
    private int timeLeft;

    /**
     * Starts idle with an empty ten-entry key queue; a 41 ms tick gives about 1000 / 41 ≈ 24
     * updates per second.
     */
    public GameEngine() {
        System.out.println("init engine");
        setState(GameEngine.STATE_IDLE);
        // Head and tail are cleared together with a new queue so no key from a previous screen is
        // pending.
        Engine.keyHead = 0;
        Engine.keyTail = 0;
        Engine.keyQueue = new int[10];
        this.stateDeadline = 0L;
        this.tickMillis = 41;
    }

    /**
     * Leaves the match, releases its objects and hands the given screen back to
     * the engine.
     */
    private void resetGame(int nextScreen) {
        // Going idle first means paint, which has no case for state 0, stops drawing the arena
        // before the fighters are dropped.
        setState(GameEngine.STATE_IDLE);
        Text.state = 10;
        // Clearing running makes runLoop leave its tick loop after this pass, so no further update
        // reaches the released fighters.
        running = false;
        Engine.gameAction = 0;
        Engine.keyCode = 0;
        Engine.keyHead = 0;
        Engine.keyTail = 0;
        // The queue is cleared in place because Engine keeps a reference to this same array.
        for (int i = 0; i < Engine.keyQueue.length; i++) {
            Engine.keyQueue[i] = 0;
        }
        // Fighters, camera and layers are dropped before the next screen is set, so the freed
        // memory is available to that screen.
        releaseObjects();
        Engine.setScreen(nextScreen);
    }

    /**
     * Starts a new run in the mode selected by the engine and builds its first
     * level.
     */
    public final void startLevel() {
        // Loading state is set first so a paint during the work below draws the progress bar.
        setState(GameEngine.STATE_LOADING);
        // Mode 1 starts its round counter at -1 and other modes at 0, because buildLevel calls
        // advanceLevel once before the first round. Example: mode 1 goes from -1 to 0 and picks
        // headIds[(0 & 7) + 1] = headIds[1]; mode 0 goes from 0 to 1 and picks headIds[1] as well.
        if (Engine.getMode() == GameEngine.MODE_SURVIVAL) {
            Engine.setRound(-1);
        } else {
            Engine.setRound(0);
        }
        // Sets headA before the left fighter is built below; headB is mapped again by buildLevel
        // with the opponent advanceLevel picks.
        GameEngine.setHeadMapping(Engine.getFirstSlot(), Engine.getHeadIds()[1]);
        // gameMode must be set before applyLevelSettings, which branches on it.
        GameEngine.gameMode = Engine.getMode();
        applyLevelSettings();
        // Starts at 0 because buildLevel increments it, so the first level is 1.
        level = 0;
        // Drops the fighters and camera of any earlier run so buildLevel creates a new opponent
        // and camera.
        releaseObjects();
        if (GameEngine.gameMode != GameEngine.MODE_ATTRACT) {
            this.playerA = new KeyboardPlayer(GameEngine.headA, null, 1);
        } else {
            this.playerA = new CpuPlayer(GameEngine.headA, null, 1, 80);
        }
        // In mode 1, setupPlayers adds 17 to this on each round, so the first round starts at 68 +
        // 17 = 85.
        this.playerA.setHealth(68);
        buildLevel();
    }

    /**
     * Releases larger player/graphics objects and asks the garbage collector to
     * free the memory.
     */
    private void releaseObjects() {
        camera = null;
        shadowImage = null;
        floorLayer = null;
        endLayer = null;
        this.playerA = null;
        this.playerB = null;
        System.gc();
    }

    /**
     * Moves to the next level: picks the next opponent, rebuilds the opponent,
     * loads the fighters' graphics and arena sprites and starts the first round.
     */
    private void buildLevel() {
        // Levels are numbered from 1; the value sets opponent speed in mode 0 and the music track,
        // and in mode 2 it is reused as the sequence entry.
        level++;
        // advanceLevel returns -1 in mode 0 once the rounds run out; setHeadMapping has no case
        // for -1 and leaves headB as it was.
        GameEngine.setHeadMapping(Engine.getFirstSlot(), GameEngine.advanceLevel());
        setState(GameEngine.STATE_LOADING);
        this.loadProgress = 0;
        // Modes 2 and 3 keep speed 0 for the opponent.
        int speed = 0;
        if (GameEngine.gameMode == GameEngine.MODE_ARCADE) {
            // Mode 0 opponents get faster each level. Example: levelStep 8 at level 2 gives 24 +
            // 2×8×3/4 = 36.
            speed = 3 * Settings.levelStep + this.level * Settings.levelStep * 3 / 4;
        } else if (GameEngine.gameMode == GameEngine.MODE_SURVIVAL) {
            // Example: level 3 gives an opponent speed of 5 + 3 = 8.
            speed = 5 + this.level;
        } else if (GameEngine.gameMode == GameEngine.MODE_ATTRACT) {
            speed = 80;
        }
        // The first level creates the opponent; later levels reuse the object, load the new
        // character into it and reset it.
        if (this.playerB == null) {
            this.playerB = new CpuPlayer(GameEngine.headB, null, -1, speed);
        } else {
            this.playerB.loadCharacter(GameEngine.headB, null, -1);
            ((CpuPlayer) this.playerB).setLevel(speed);
            this.playerB.reset();
        }
        Engine.cpuPlayer = this.playerB;
        // Each move of playerA with a non-zero attribute 12, other than its counterMove, is
        // attached to playerB as move number i + 1. An exception from one attach is printed and
        // the loop goes on with the next move.
        for (int i = 0; i < this.playerA.getMoveCount(); i++) {
            if (this.playerA.getMoveAttribute(i, 12) != 0) {
                try {
                    if (i != this.playerA.counterMove) {
                        this.playerA.attachTo(this.playerB, i + 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Same pass in the other direction, attaching playerB's marked moves to playerA.
        for (int i = 0; i < this.playerB.getMoveCount(); i++) {
            if (this.playerB.getMoveAttribute(i, 12) != 0) {
                try {
                    if (i != this.playerB.counterMove) {
                        this.playerB.attachTo(this.playerA, i + 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Scores restart at 0 on every level, so a match is won within one level.
        this.playerA.setScore(0);
        this.playerB.setScore(0);
        // Each fighter drops its old data and the collector runs before the large RLE loads below.
        this.playerA.releaseData();
        this.playerB.releaseData();
        System.gc();
        // Head files are numbered from 1, so head slot 0 reads vfm_heads1.dat; img 1 gives the
        // rows to playerA, img 2 to playerB, and img 0 loads the shared body.
        loadRle("/vfm_heads" + (GameEngine.headA + 1) + ".dat", 1);
        loadRle("/vfm_heads" + (GameEngine.headB + 1) + ".dat", 2);
        loadRle("/vfm_body.dat", 0);
        System.gc();
        // In mode 2 the usable moves are counted by stepping advanceTurn until it wraps back to
        // level 1. Each step adds one, so the count includes level 1 itself. advanceTurn also
        // resets moveNumber to 1 when it wraps.
        if (GameEngine.gameMode == GameEngine.MODE_TRAINING) {
            // count the moves available to this fighter
            this.totalMoves = 1;
            advanceTurn(true);
            while (this.level != 1) {
                advanceTurn(true);
                this.totalMoves++;
            }
        }
        // Sky and shadow images are kept across levels and only fetched while null;
        // releaseResources clears the sky.
        if (this.skyImage == null) {
            this.skyImage = Engine.getImageOrLoad(65551, this.skyImage);
        }
        if (this.shadowImage == null) {
            this.shadowImage = Engine.getImageOrLoad(65556, this.shadowImage);
        }
        this.tileSheet = Engine.getImageOrLoad(65539, this.tileSheet);
        // The floor and end layers live for a whole run, since only releaseObjects clears them.
        if (this.floorLayer == null) {
            this.floorLayer = new ScrollLayer(Engine.loadImage(65541), 1, 0, 0);
        }
        if (this.endLayer == null) {
            this.endLayer = new ScrollLayer(Engine.loadImage(65542), 1, 0, 0);
        }
        this.floorLayer.setAnchor(64, 71);
        this.endLayer.setAnchor(64, 71);
        this.playerA.setOpponent(this.playerB);
        this.playerB.setOpponent(this.playerA);
        this.playerA.setPalette(true);
        // playerB's palette flag is false only when both fighters use the same head slot.
        this.playerB.setPalette(GameEngine.headA != GameEngine.headB);
        Engine.keyCode = 0;
        Engine.gameAction = 0;
        // A new array is made because Engine.keyQueue may still point to the old one;
        // setupPlayers then clears it in place.
        Engine.keyQueue = new int[10];
        // The camera is created once per run and reset on later levels.
        if (camera == null) {
            camera = new SmoothFilter();
        } else {
            camera.reset();
        }
        System.gc();
        // Setting the blink time to now makes the first mode 4 paint toggle the prompt at once.
        this.blinkTime = System.currentTimeMillis();
        setupPlayers();
        // Cycles through sounds 1 to 3 by level: level 1 plays 2, level 2 plays 3, level 3 plays
        // 1.
        Engine.playSound(1 + this.level % 3);
    }

    /**
     * Puts both fighters at the start of a round, sets the round timer and
     * enters the first screen of the round for the current mode.
     */
    private void setupPlayers() {
        // Modes 2 and 3 skip the intro and show the ready screen for 5 s. Mode 4 goes straight to
        // the fight, and the other modes start with the intro. The deadline is set before setState
        // because setState does not touch it.
        if (GameEngine.gameMode != GameEngine.MODE_TRAINING && GameEngine.gameMode != GameEngine.MODE_PRACTICE) {
            if (GameEngine.gameMode != GameEngine.MODE_ATTRACT) {
                setState(GameEngine.STATE_INTRO);
            } else {
                setState(GameEngine.STATE_FIGHT);
            }
        } else {
            this.stateDeadline = System.currentTimeMillis() + 5000L;
            setState(GameEngine.STATE_READY);
        }
        // Clearing the queue drops any key pressed during loading or the previous round.
        for (int i = 0; i < Engine.keyQueue.length; i++) {
            Engine.keyQueue[i] = 0;
        }
        this.playerA.reset();
        this.playerB.reset();
        // In mode 1 the player's health carries over between rounds with a bonus of 17. Every
        // other case resets it to 68.
        if (GameEngine.gameMode == GameEngine.MODE_SURVIVAL) {
            this.playerA.setHealth(this.playerA.getHealth() + 17);
        } else {
            this.playerA.setHealth(68);
        }
        this.playerB.setHealth(68);
        // Both fighters start 7168 units either side of the origin, so dx starts at 14336.
        this.playerA.setPosition(-7168, 0);
        this.playerB.setPosition(7168, 0);
        this.playerA.facing = 1;
        this.playerB.facing = -1;
        this.playerA.facingSign = 1;
        this.playerB.facingSign = -1;
        // resetTo places the camera without easing, far above the intro goal. Example: the intro
        // goal at the start distance is -8192 - (14336 >> 1) = -15360.
        camera.resetTo(this.playerA.getTrackPos() + 7168, -32768);
        // A limit of -1 means no limit; otherwise seconds become milliseconds, so 60 gives 60000.
        if (Settings.timeLimit == -1) {
            this.timeLeft = Integer.MAX_VALUE;
        } else {
            this.timeLeft = Settings.timeLimit * 1000;
        }
        Runtime.getRuntime().gc();
        if (GameEngine.gameMode != GameEngine.MODE_ATTRACT && GameEngine.gameMode != GameEngine.MODE_TRAINING) {
            // The HUD shows seconds as two digits: 45000 ms gives 45000 / 10000 = 4 and 45000 %
            // 10000 / 1000 = 5.
            Hud.setValues(this.playerA.getHealth(), this.playerB.getHealth(), Settings.winScore, this.playerA.getScore(), this.playerB.getScore());
            Hud.update(this.timeLeft / 10000, this.timeLeft % 10000 / 1000, this.playerA.getHealth(), this.playerB.getHealth(), this.playerA.getScore(), this.playerB.getScore());
        }
        // Each round starts with the fighters turned towards each other and pushed apart.
        GameEngine.resetPositions = true;
        // One update runs at once so the first frame of the round uses the new camera goal and
        // positions.
        update();
    }

    /**
     * Shows the in-game menu.
     */
    private void showMenu() {
        // setState stores the current state in prevState, so resuming from the menu goes back to
        // it.
        setState(GameEngine.STATE_MENU);
        Engine.getMenu().setSize(Engine.getMenu().getWidth(), 106);
    }

    /**
     * Advances the current screen by one tick: camera, menus, round
     * introduction, round end and the fight itself.
     */
    private void update() {
        // Absolute distances between the fighters; they set the camera zoom, the hit ranges and
        // the push-apart step below.
        int dx = this.playerB.getPosX() - this.playerA.getPosX();
        if (dx < 0) {
            dx = -dx;
        }
        int dy = this.playerB.getPosY() - this.playerA.getPosY();
        if (dy < 0) {
            dy = -dy;
        }
        // The camera eases towards its goal on every tick, whatever the state.
        camera.update();
        // After resetGame the state is idle, so the switch below matches no case and the tick
        // ends.
        if (gameMode == MODE_ATTRACT && timeLeft <= 0) {
            resetGame(2);
        }
        // Action 12345 opens the pause menu only from the intro onward and never in mode 4; states
        // 2 and 3 already show a menu, so they are excluded.
        if (Engine.gameAction == 12345 && state >= STATE_INTRO && gameMode != MODE_ATTRACT) {
            Engine.gameAction = 0;
            showMenu();
            Engine.getMenu().openMenu(17, true);
            Engine.resetAudio();
        }
        switch (state) {
            case STATE_MENU: {
                // Command 0 resumes: settings are read again, the previous state comes back and
                // the level music restarts. Command 3 quits the match. Other commands leave the
                // menu open.
                int cmd = GameScreen.handleCommand(Engine.gameAction);
                if (Engine.gameAction == 8 || Engine.gameAction == 12345) {
                    Engine.gameAction = 0;
                }
                if (cmd == 0) {
                    applyLevelSettings();
                    setState(GameEngine.prevState);
                    Engine.playSound(1 + this.level % 3);
                    return;
                }
                if (cmd == 3) {
                    // Demo builds leave a mode 0 match for screen 5 instead of the mode selection.
                    if (Platform.isDemo() && GameEngine.gameMode == MODE_ARCADE) {
                        resetGame(5);
                        return;
                    }
                    Engine.selectMode(-1);
                    resetGame(3);
                    return;
                }
                break;
            }
            case STATE_RETRY_MENU: {
                // Command 0 replays the level from scores 0-0 with the same opponent; command 1
                // returns to screen 3.
                int cmd = GameScreen.handleCommand(Engine.gameAction);
                if (Engine.gameAction == 8) {
                    Engine.gameAction = 0;
                }
                if (cmd == 0) {
                    this.playerA.setScore(0);
                    this.playerB.setScore(0);
                    setupPlayers();
                    return;
                }
                if (cmd == 1) {
                    resetGame(3);
                }
                break;
            }
            case STATE_INTRO: {
                // The camera zooms out with the distance between the fighters while both play
                // their intro animations.
                camera.setGoal(this.playerA.getTrackPos() + 7168, -8192 - (dx >> 1));
                this.playerA.advance();
                this.playerB.advance();
                // The intro ends when the camera rises above -66 or after 3 s, whichever comes
                // first; then the ready message shows for 1 s.
                if (camera.getY() <= -66 && System.currentTimeMillis() - this.startTime <= GameEngine.timeoutMillis) {
                    break;
                }
                setState(GameEngine.STATE_READY);
                this.stateDeadline = System.currentTimeMillis() + 1000L;
                return;
            }
            case STATE_ROUND_OVER: {
                // On a tie in health the camera goes to playerB.
                if (this.playerA.getHealth() > this.playerB.getHealth()) {
                    camera.setGoal(this.playerA.getTrackPos(), -8192);
                } else {
                    camera.setGoal(this.playerB.getTrackPos(), -8192);
                }
                // In mode 2 the edge check keeps running after the round, since that mode has no
                // scoring to end it.
                if (gameMode == MODE_TRAINING) {
                    Player leader, trailer;
                    if (this.playerA.facingSign == 1) {
                        leader = this.playerA;
                        trailer = this.playerB;
                    } else {
                        leader = this.playerB;
                        trailer = this.playerA;
                    }
                    // Past ±52992 a fighter is at the arena edge and may be rung out, with an
                    // extra advance.
                    if (leader.getTrackPos() < -52992) {
                        leader.tryRingOut();
                        this.playerA.advance();
                        this.playerB.advance();
                    } else if (trailer.getTrackPos() > 52992) {
                        trailer.tryRingOut();
                        this.playerA.advance();
                        this.playerB.advance();
                    }
                }
                this.playerA.advance();
                this.playerB.advance();
                if (gameMode != MODE_ATTRACT && gameMode != MODE_TRAINING) {
                    Hud.update(this.timeLeft / 10000, this.timeLeft % 10000 / 1000, this.playerA.getHealth(), this.playerB.getHealth(), this.playerA.getScore(), this.playerB.getScore());
                }
                // Until the deadline set by finishRound the fighters keep animating; after it the
                // match result is decided.
                if (System.currentTimeMillis() >= this.stateDeadline) {
                    if (gameMode == MODE_ATTRACT) {
                        resetGame(2);
                        return;
                    }
                    // Before the match ends for the winner, a victory move is forced. If playerA
                    // is in neither its neutral nor its jump move, a 3 s message is shown and
                    // playNeutralMove is started; the check runs again at the new deadline.
                    if (this.playerA.getScore() == Settings.winScore) {
                        if (this.playerA.getCurrentIndex() != this.playerA.neutralMove && this.playerA.getCurrentIndex() != this.playerA.jumpMove) {
                            this.statusText = Text.getString(8);
                            this.stateDeadline = System.currentTimeMillis() + 3000L;
                            this.playerA.playNeutralMove();
                            return;
                        }
                        // Mode 2 reaches this when the sequence is finished, because update sets
                        // playerA's score to the win score; it ends on screen 4.
                        if (gameMode == MODE_TRAINING) {
                            if (this.playerA.getCurrentIndex() != this.playerA.neutralMove && this.playerA.getCurrentIndex() != this.playerA.jumpMove) {
                                this.playerA.playNeutralMove();
                                return;
                            }
                            resetGame(4);
                            return;
                        }
                        // Mode 0 ends after level 8; advanceLevel moves Engine's round on once
                        // more before the engine returns to screen 2.
                        if (gameMode == MODE_ARCADE && this.level >= 8) {
                            advanceLevel();
                            resetGame(2);
                            return;
                        }
                        // Full builds go on to the next opponent; demo builds stop at screen 5.
                        if (!Platform.isDemo()) {
                            buildLevel();
                            return;
                        }
                        resetGame(5);
                        return;
                    }
                    // playerB only needs to be in its neutral move before its win is accepted.
                    if (this.playerB.getScore() == Settings.winScore) {
                        if (this.playerB.getCurrentIndex() != this.playerB.neutralMove) {
                            this.statusText = Text.getString(9);
                            this.stateDeadline = System.currentTimeMillis() + 3000L;
                            this.playerB.playNeutralMove();
                            return;
                        }
                        // showMenu sizes the menu and sets STATE_MENU; the second setState
                        // switches to the retry variant, whose commands differ.
                        if (Settings.retryOffered && gameMode == MODE_ARCADE) {
                            showMenu();
                            setState(GameEngine.STATE_RETRY_MENU);
                            Engine.getMenu().openMenu(18, true);
                            return;
                        }
                        if (!Platform.isDemo()) {
                            resetGame(2);
                            return;
                        }
                        resetGame(5);
                        return;
                    }
                    // nobody has won the match yet: next round
                    setupPlayers();
                    return;
                }
                break;
            }
            case STATE_FIGHT:
            case STATE_READY: {
                // The camera zooms with distance only while 655360 / (8192 + dx / 2) is above 28.
                // Example: at the start dx is 14336, giving 655360 / 15360 = 42, so Y follows. At
                // dx 30000 it gives 655360 / 23192 = 28, so only X is updated.
                if (gameMode != MODE_ATTRACT) {
                    int goalY = -8192 - (dx >> 1);
                    if (655360 / (8192 + (dx >> 1)) > 28) {
                        // The X goal leads 7168 units ahead of playerA in the direction it faces.
                        camera.setGoal(this.playerA.getTrackPos() + this.playerA.facingSign * 7168, goalY);
                    } else {
                        camera.setGoalX(this.playerA.getTrackPos() + this.playerA.facingSign * 7168);
                    }
                } else {
                    // Mode 4 centres on the midpoint of both fighters (the sum is shifted, not
                    // each term) and zooms out by the full distance.
                    camera.setGoal(this.playerA.getTrackPos() + this.playerB.getTrackPos() >> 1, -2048 - dx);
                }
                // Running out of time ends the round.
                if (timeLeft <= 0) {
                    finishRound();
                }
                // In mode 2, once the awaited move ends at idleMove or hitstunMove, the next
                // move is picked. On level 10 this waits an extra second after the move was done.
                if (awaitingBonus && (this.playerA.getCurrentIndex() == this.playerA.idleMove && (level != 10 || System.currentTimeMillis() - lastHitTime > 1000L) || this.playerA.getCurrentIndex() == this.playerA.hitstunMove && (level != 10 || System.currentTimeMillis() - lastHitTime > 1000L))) {
                    awaitingBonus = false;
                    this.playerA.holdingBack = false;
                    advanceTurn(false);
                    // Past the last entry the sequence is complete. Health 2 to 1 puts the camera
                    // on playerA, and setting its score to the win score makes STATE_ROUND_OVER
                    // end the mode.
                    if (level > Player.SEQUENCE.length) {
                        this.playerB.setHealth(1);
                        this.playerA.setHealth(2);
                        finishRound();
                        this.playerA.setScore(Settings.winScore);
                    }
                }
                // The fighter with facingSign 1 is the left one, so only it can leave past the
                // left edge and only the other one past the right edge.
                Player leader, trailer;
                if (this.playerA.facingSign == 1) {
                    leader = this.playerA;
                    trailer = this.playerB;
                } else {
                    leader = this.playerB;
                    trailer = this.playerA;
                }
                if (leader.getTrackPos() < -52992) {
                    // tryRingOut decides whether leaving the edge ends the round; the fighters
                    // advance in either case instead of taking input.
                    if (leader.tryRingOut()) {
                        finishRound();
                    }
                    this.playerA.advance();
                    this.playerB.advance();
                } else if (trailer.getTrackPos() > 52992) {
                    if (trailer.tryRingOut()) {
                        finishRound();
                    }
                    this.playerB.advance();
                    this.playerA.advance();
                } else {
                    // The lowest bit of the clock picks which fighter updates first, so neither
                    // always acts first. playerA gets the game action, and playerB the time left.
                    if ((System.currentTimeMillis() & 0x01) == 0) {
                        this.playerA.update(Engine.gameAction);
                        this.playerB.update(this.timeLeft);
                    } else {
                        this.playerB.update(this.timeLeft);
                        this.playerA.update(Engine.gameAction);
                    }
                }
                // Both directions are checked every tick; the first result is not used, so only
                // hits on playerA vibrate.
                tryHit(this.playerA, this.playerB, dx, dy);
                if (tryHit(this.playerB, this.playerA, dx, dy) && Settings.vibrationOn) {
                    BaseCanvas.vibrate(50);
                }
                // In mode 2 the move counts as done when playerA's combo state equals the current
                // sequence entry and isBonusTurn agrees with its holding back. The time is stored
                // for the level 10 delay.
                if (GameEngine.gameMode == MODE_TRAINING) {
                    int a = this.playerA.getComboState();
                    if (this.level <= Player.SEQUENCE.length && a == Player.SEQUENCE[this.level - 1] && isBonusTurn()) {
                        awaitingBonus = true;
                        lastHitTime = System.currentTimeMillis();
                    }
                } else if (GameEngine.gameMode != GameEngine.MODE_ATTRACT) {
                    Hud.update(this.timeLeft / 10000, this.timeLeft % 10000 / 1000, this.playerA.getHealth(), this.playerB.getHealth(), this.playerA.getScore(), this.playerB.getScore());
                }
                // During throws, or while resetPositions is set, each fighter is turned towards
                // the other by x order.
                if (this.playerA.isThrowMove(this.playerA.getCurrentIndex()) || this.playerB.isThrowMove(this.playerB.getCurrentIndex()) || GameEngine.resetPositions) {
                    if (this.playerA.getPosX() < this.playerB.getPosX()) {
                        this.playerA.facingSign = 1;
                        this.playerB.facingSign = -1;
                    } else {
                        this.playerA.facingSign = -1;
                        this.playerB.facingSign = 1;
                    }
                }
                // Fighters closer than 5120 in both axes are moved apart symmetrically. Example:
                // dx 3072 gives (3072 - 5120) >> 1 = -1024. playerA with facingSign 1 moves -1024,
                // and playerB with -1 moves +1024, so the gap becomes 5120.
                if (dx < 5120 && dy < 5120 && GameEngine.resetPositions) {
                    this.playerA.move(this.playerA.facingSign * (dx - 5120 >> 1), 0);
                    this.playerB.move(this.playerB.facingSign * (dx - 5120 >> 1), 0);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Returns the head index of the left (side 0) or right fighter.
     */
    public static int getHeadIndex(final int side) {
        // Example: selection slot 1 is mapped to head slot 4 by setHeadMapping, and headOrder[4]
        // gives 2.
        if (side == 0) {
            return GameEngine.headOrder[GameEngine.headA];
        }
        return GameEngine.headOrder[GameEngine.headB];
    }

    /**
     * Moves Engine's round counter on and returns the opponent's head id for it. Mode 0 walks
     * headIds in order and returns -1 once the round reaches its length. Other modes cycle through
     * indices 1 to 8 via (round & 7) + 1, so round 7 reads index 8 and round 8 reads index 1.
     */
    private static int advanceLevel() {
        Engine.setRound(Engine.getRound() + 1);
        if (Engine.getRound() >= Engine.getHeadIds().length && Engine.getMode() == GameEngine.MODE_ARCADE) {
            return -1;
        }
        if (Engine.getMode() == GameEngine.MODE_ARCADE) {
            return Engine.getHeadIds()[Engine.getRound()];
        }
        return Engine.getHeadIds()[(Engine.getRound() & 0x07) + 1];
    }

    /**
     * Applies the same fixed permutation to both selections, for example 1 to 4 and 6 to 7; a
     * value outside 0 to 7 leaves that field unchanged.
     */
    private static void setHeadMapping(final int hA, final int hB) {
        switch (hA) {
            case 0: {
                GameEngine.headA = 0;
                break;
            }
            case 1: {
                GameEngine.headA = 4;
                break;
            }
            case 2: {
                GameEngine.headA = 5;
                break;
            }
            case 3: {
                GameEngine.headA = 1;
                break;
            }
            case 4: {
                GameEngine.headA = 2;
                break;
            }
            case 5: {
                GameEngine.headA = 3;
                break;
            }
            case 6: {
                GameEngine.headA = 7;
                break;
            }
            case 7: {
                GameEngine.headA = 6;
                break;
            }
        }
        switch (hB) {
            case 0: {
                GameEngine.headB = 0;
                break;
            }
            case 1: {
                GameEngine.headB = 4;
                break;
            }
            case 2: {
                GameEngine.headB = 5;
                break;
            }
            case 3: {
                GameEngine.headB = 1;
                break;
            }
            case 4: {
                GameEngine.headB = 2;
                break;
            }
            case 5: {
                GameEngine.headB = 3;
                break;
            }
            case 6: {
                GameEngine.headB = 7;
                break;
            }
            case 7: {
                GameEngine.headB = 6;
                break;
            }
        }
    }

    /** Marks the screen as dirty so it is fully repainted. */
    public static void markDirty() {
        // Checked and cleared by the next paint.
        GameEngine.needsRepaint = true;
    }

    /**
     * Renders the current state: loading progress, menus, or the arena with
     * fighters, header panel and text overlays.
     */
    public final void paint(final Graphics g) {
        // The menu is fetched once because both menu states and the arena states use it.
        Menu menu = Engine.getMenu();
        switch (state) {
            case STATE_LOADING: {
                // 1812 is three loads of 604 rows, the total that loadProgress reaches in
                // buildLevel, so the bar runs from 0 to 256.
                Engine.drawProgress(g, (loadProgress << 8) / 1812, needsRepaint);
                Engine.canvas.flushGraphics();
                break;
            }
            case STATE_RETRY_MENU:
            case STATE_MENU: {
                // The menu is centred at (64, 80) on the first paint after a state change, or when
                // its paint flags are -1.
                if (needsRepaint || menu.getPaintFlags() == -1) {
                    menu.setShown(true);
                    menu.setPosition(64 - (menu.getWidth() >> 1), 80 - (menu.getHeight() >> 1));
                }
                menu.draw(g);
                // The retry menu passes -1 for the second soft key.
                if (state != GameEngine.STATE_RETRY_MENU) {
                    Engine.drawSoftKeys(g, 0, 1);
                } else {
                    Engine.drawSoftKeys(g, 0, -1);
                }
                break;
            }
            case STATE_READY:
            case STATE_INTRO:
            case STATE_FIGHT:
            case STATE_ROUND_OVER: {
                g.setFont(Font.getFont(0, 1, 8));

                // draw the sky
                if (skyImage != null) {
                    // Camera units are shifted by 10 bits into pixels. Two copies of the sky are
                    // drawn half a width either side of the scroll position, with flat colour
                    // filled above and below them. Anchor 20 is TOP | LEFT.
                    int px = -camera.getCurX() >> 10;
                    int py = -(camera.getCurY() >> 10) - 10;
                    g.drawImage(skyImage, -(skyImage.getWidth() >> 1) + px, Hud.panelHeight + py, 20);
                    g.drawImage(skyImage, (skyImage.getWidth() >> 1) + px, Hud.panelHeight + py, 20);
                    g.setColor(0xAEBEEE);
                    g.fillRect(0, Hud.panelHeight, 128, py);//top
                    g.setColor(0xD1D8FF);
                    g.fillRect(0, Hud.panelHeight + py + skyImage.getHeight(), 128, 160 - Hud.panelHeight - py - skyImage.getHeight());//bottom
                }

                // header
                if (gameMode == MODE_ATTRACT || gameMode == MODE_TRAINING || gameMode == MODE_PRACTICE) {
                    if (gameMode == MODE_PRACTICE) {
                        // input display
                        g.setColor(0xAEBEEE);
                        g.fillRect(0, 0, 128, Hud.panelHeight);
                        boolean updated = false;
                        // Attribute 0 of a move packs five 4-bit input codes, read from bit 16
                        // down to bit 0. Codes above 1 are drawn as tiles, and the move is shown
                        // once any of its codes is above 1.
                        int v = this.playerA.getMoveAttribute(focusIndex, 0);
                        for (int i = 16; i >= 0; i -= 4) {
                            int vv = (v >> i) & 0x0f;
                            if (vv > 1) {
                                updated = true;
                                break;
                            }
                        }
                        // The shown move is held for 10 paints after focusIndex last had input,
                        // then falls back to move 0.
                        if (updated) {
                            heldIndex = focusIndex;
                            holdTimer = 10;
                        } else {
                            if (holdTimer > 0) {
                                holdTimer--;
                            }
                            if (holdTimer == 0) {
                                heldIndex = 0;
                            }
                        }
                        int pP = 4;
                        v = this.playerA.getMoveAttribute(heldIndex, 0);
                        for (int i = 16; i >= 0; i -= 4) {
                            int vv = (v >> i) & 0x0f;
                            if (vv > 1) {
                                // Codes 2 and 3 swap when playerA faces the other way, so the
                                // drawn tiles follow its facing; tile x is (code - 2) × 12.
                                if (this.playerA.facingSign == -1) {
                                    if (vv == 2) {
                                        vv = 3;
                                    } else if (vv == 3) {
                                        vv = 2;
                                    }
                                }
                                Engine.drawRegionAligned(g, this.tileSheet, (vv - 2) * 12, 0, 12, 12, 0, pP, 2, 0);
                                pP += 16;
                            }
                        }
                        Hud.paint(g, 0xAEBEEE, true);
                    } else {
                        g.setColor(0xAEBEEE);
                        // Past the sequence end, or outside mode 2, only the background is
                        // cleared.
                        if (gameMode != MODE_TRAINING || this.level > Player.SEQUENCE.length) {
                            g.fillRect(0, 0, 128, Hud.panelHeight);
                        } else {
                            int seq = Player.SEQUENCE[this.level - 1];
                            // clear
                            g.fillRect(0, 0, 128, Hud.panelHeight);
                            // text
                            g.setFont(Font.getFont(0, 1, 8));
                            // Alert turns show string 20. Otherwise string 21 appears when neither
                            // the move nor its counter move has attribute 12, and string 19 when
                            // either has it.
                            if (isAlertTurn()) {
                                Menu.drawStyledText(g, Text.getString(20), 4, 0, 20, 0xFFFF7F, 0, 2);
                            } else {
                                int cC = this.playerA.getMoveAttribute(this.playerA.findMove(seq), 12);
                                int cD = this.playerA.getMoveAttribute(this.playerA.findCounterMove(seq), 12);
                                if (cC == 0 && cD == 0) {
                                    Menu.drawStyledText(g, Text.getString(21), 4, 0, 20, 0xFFFF7F, 0, 2);
                                } else {
                                    Menu.drawStyledText(g, Text.getString(19), 4, 0, 20, 0xFFFF7F, 0, 2);
                                }
                            }
                            // move counter
                            Menu.drawStyledText(g, this.moveNumber + " / " + this.totalMoves, 124, 0, 24, 0xFFFF7F, 0, 2);
                            // buttons
                            int pressed = this.playerA.getComboState();
                            if (pressed > seq) {
                                pressed = 0;
                            }
                            while (pressed != 0 && pressed <= seq >> 4) {
                                pressed <<= 4;
                            }
                            int pP = 4;
                            for (int i = 16; i >= 0; i -= 4) {
                                int vv = (seq >> i) & 0x0F;
                                if (vv != 0) {
                                    // Once one digit does not match, pressed is cleared so every
                                    // later tile is unhighlighted; while awaitingBonus is set, all
                                    // tiles stay highlighted.
                                    if (!this.awaitingBonus && (vv != ((pressed >> i) & 0x0F) || !isBonusTurn())) {
                                        if (this.playerA.facingSign == -1) {
                                            if (vv == 2) {
                                                vv = 3;
                                            } else if (vv == 3) {
                                                vv = 2;
                                            }
                                        }
                                        // Row 0 of the tile sheet holds unpressed tiles and row 12
                                        // holds pressed ones.
                                        Engine.drawRegionAligned(g, this.tileSheet, (vv - 2) * 12, 0, 12, 12, 0, pP,
                                                2 + g.getFont().getHeight(), 0);
                                        pressed = 0;
                                    } else {
                                        if (this.playerA.facingSign == -1) {
                                            if (vv == 2) {
                                                vv = 3;
                                            } else if (vv == 3) {
                                                vv = 2;
                                            }
                                        }
                                        Engine.drawRegionAligned(g, this.tileSheet, (vv - 2) * 12, 12, 12, 12, 0, pP,
                                                2 + g.getFont().getHeight(), 0);
                                    }
                                    pP += 16;
                                }
                            }
                        }
                    }
                } else {
                    // After a state change the whole HUD is repainted, not only the parts that
                    // changed.
                    if (needsRepaint) {
                        Hud.markAllDirty();
                    }
                    // draw header
                    Hud.paint(g, 0xAEBEEE, false);
                }

                // Camera-relative positions are offset to the screen centre x 64, and down by 71 -
                // 37 = 34.
                this.playerB.setScreenPos(camera.distanceX(this.playerB.getPosX()) + 64,
                        camera.distanceY(this.playerB.getPosY()) - 37 + 71);
                this.playerA.setScreenPos(camera.distanceX(this.playerA.getPosX()) + 64,
                        camera.distanceY(this.playerA.getPosY()) - 37 + 71);

                // fighters out of the ring are drawn behind the arena
                boolean reverseA = false;
                if (this.playerA.getCurrentIndex() == this.playerA.jumpMove) {
                    reverseA = true;
                }
                boolean reverseB = false;
                if (this.playerB.getCurrentIndex() == this.playerB.jumpMove) {
                    reverseB = true;
                }
                // Fighters in their jump move are painted before the floor, so the floor covers
                // them.
                if (reverseB) {
                    this.playerB.paint(g);
                }
                if (reverseA) {
                    this.playerA.paint(g);
                }

                int x1 = 0;
                int x2 = 0;
                // Seven floor tiles sit at offsets of (i - 3) × 16384, from -49152 to 49152. x1
                // and x2 record the visible span of the first and last tile, clamped to 0 and 128,
                // so the ground fill matches the floor.
                for (int i = 0; i < 7; i++) {
                    this.floorLayer.moveTo(-camera.getCurX() + (i - 3 << 5 << 1 << 8), -camera.getCurY());
                    this.floorLayer.paint(g);
                    if (i == 0) {
                        x1 = this.floorLayer.getX() > 0 ? this.floorLayer.getX() : 0;
                    } else if (i == 6) {
                        x2 = this.floorLayer.getX() + this.floorLayer.getWidth() + 1 < 128 ? this.floorLayer.getX() + this.floorLayer.getWidth() + 1 : 128;
                    }
                }
                // The end sprites sit at ±55296, just beyond the ring-out edges at ±52992.
                this.endLayer.moveTo(-camera.getCurX() - 55296, -camera.getCurY());
                this.endLayer.paint(g);
                this.endLayer.moveTo(-camera.getCurX() + 55296, -camera.getCurY());
                this.endLayer.paint(g);

                // ground
                g.setColor(0x665653);
                // Fills from the bottom of the floor to the last screen row, 159, between x1 and
                // x2.
                g.fillRect(x1, this.floorLayer.getY() + this.floorLayer.getHeight(), x2 - x1, 159 - this.floorLayer.getY() - this.floorLayer.getHeight() + 1);

                // Shadows share the ground line of Y 0 and are left out for fighters drawn behind
                // the floor.
                int shadowY = camera.distanceY(0) - 37 + 71;
                if (!reverseA) {
                    g.drawImage(this.shadowImage,
                            (this.playerA.facing << 4) + this.playerA.getVelX() - this.playerA.getKey(this.playerA.getValues()[this.playerA.getIndex()]) * this.playerA.facing,
                            shadowY + 35, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (!reverseB) {
                    g.drawImage(this.shadowImage,
                            (this.playerB.facing << 4) + this.playerB.getVelX() - this.playerB.getKey(this.playerB.getValues()[this.playerB.getIndex()]) * this.playerB.facing,
                            shadowY + 35, Graphics.HCENTER | Graphics.VCENTER);
                }

                // players
                if (this.playerB.getMoveAttribute(this.playerB.getCurrentIndex(), 12) == 0) {
                    if (!reverseB) {
                        this.playerB.paint(g);
                    }
                    if (!reverseA) {
                        this.playerA.paint(g);
                    }
                } else {
                    if (!reverseA) {
                        this.playerA.paint(g);
                    }
                    if (!reverseB) {
                        this.playerB.paint(g);
                    }
                }

                if (GameEngine.gameMode != GameEngine.MODE_ATTRACT) {
                    if (state == GameEngine.STATE_INTRO) {
                        g.setFont(Font.getFont(0, 1, 0));
                        // Mode 1 counts rounds from 0, so 1 is added to show the same number as
                        // the other modes.
                        if (GameEngine.gameMode == GameEngine.MODE_SURVIVAL) {
                            Menu.drawStyledText(g, Text.getString(5) + (Engine.getRound() + 1), 64, 64, 65, 0xFFFF7F, 0, 2);
                        } else {
                            Menu.drawStyledText(g, Text.getString(5) + Engine.getRound(), 64, 64, 65, 0xFFFF7F, 0, 2);
                        }
                        // With more than one win needed, the match round is shown as the sum of
                        // both scores plus 1, for example 1 and 0 give 2.
                        if (Settings.winScore > 1) {
                            g.setFont(Font.getFont(0, 1, 8));
                            Menu.drawStyledText(g, Text.getString(6) + (this.playerA.getScore() + this.playerB.getScore() + 1), 64, 84, 65, 0xFFFF7F, 0, 2);
                        }
                    } else if (state == GameEngine.STATE_READY) {
                        if (GameEngine.gameMode != GameEngine.MODE_TRAINING) {
                            g.setFont(Font.getFont(0, 1, 16));
                            drawCenteredText(g, Text.getString(7), 80);
                        } else {
                            g.setFont(Font.getFont(0, 1, 8));
                            drawCenteredText(g, Text.getString(14), 40);
                            Menu.drawText(g, Text.getString(15), 64, 44 + g.getFont().getHeight(), 65, 0xFFFF7F, 0);
                        }
                        // The ready-to-fight switch happens here in paint, so the message stays
                        // until a paint after the deadline.
                        if (System.currentTimeMillis() >= this.stateDeadline) {
                            setState(GameEngine.STATE_FIGHT);
                        }
                    }
                    // In mode 2 a message is shown only once the sequence is finished.
                    if (state == GameEngine.STATE_ROUND_OVER) {
                        if (GameEngine.gameMode != GameEngine.MODE_TRAINING) {
                            g.setFont(Font.getFont(0, 1, 16));
                            drawCenteredText(g, this.statusText, Hud.panelHeight + 4 + 8 + 8);
                        } else if (this.playerA.getScore() == Settings.winScore) {
                            g.setFont(Font.getFont(0, 1, 16));
                            drawCenteredText(g, Text.getString(17), Hud.panelHeight + 4 + 8 + 8);
                            Menu.drawText(g, Text.getString(18), 64, 4 + Hud.panelHeight + 4 + 8 + 8 + g.getFont().getHeight(), 65, 0xFFFF7F, 0);
                        }
                    }
                } else if (GameEngine.gameMode == GameEngine.MODE_ATTRACT) {
                    // The prompt blinks every 750 ms. A blinkTime of 0 is first set to now.
                    if (System.currentTimeMillis() >= this.blinkTime) {
                        if (this.blinkTime == 0L) {
                            this.blinkTime = System.currentTimeMillis();
                        }
                        this.blinkOn = !this.blinkOn;
                        this.blinkTime = System.currentTimeMillis() + 750L;
                    }
                    if (this.blinkOn) {
                        g.setFont(Font.getFont(0, 1, 0));
                        Menu.drawText(g, Text.getString(147), 64, 120, 65, 0xFFFF00, 0);
                    }
                }

                if (GameEngine.gameMode != GameEngine.MODE_ATTRACT) {
                    Engine.drawSoftKeys(g, -1, 2);
                }
                break;
            }
        }
        // Cleared after each paint, so only the first paint after setState, markDirty or a load
        // redraws everything.
        GameEngine.needsRepaint = false;
    }

    private static void drawCenteredText(final Graphics g, final String text, final int y) {
        // Centred at x 64 and drawn 4 pixels below the given y.
        Menu.drawText(g, text, 64, y + 4, 65, 0xFFFF7F, 0);
    }

    /**
     * Reads the match settings from GameScreen.buildSettings and applies the
     * mode-specific overrides.
     */
    private static void applyLevelSettings() {
        int[] values = GameScreen.buildSettings();
        // Entries 0 to 2 hold the win score, the time limit in seconds and the opponent speed
        // step. A retry menu is offered only outside demo builds.
        if (GameEngine.gameMode == GameEngine.MODE_ARCADE) {
            Settings.winScore = values[0];
            Settings.timeLimit = values[1];
            Settings.levelStep = values[2];
            if (!Platform.isDemo()) {
                Settings.retryOffered = true;
            } else {
                Settings.retryOffered = false;
            }
        } else if (GameEngine.gameMode == GameEngine.MODE_ATTRACT) {
            // Mode 4 plays one 40 s round with vibration off.
            Settings.winScore = 1;
            Settings.timeLimit = 40;
            Settings.vibrationOn = false;
        } else if (GameEngine.gameMode == GameEngine.MODE_TRAINING || GameEngine.gameMode == GameEngine.MODE_PRACTICE) {
            // -1 means no time limit and no reachable win score; mode 2 only ends when update sets
            // the score to this value.
            Settings.winScore = -1;
            Settings.timeLimit = -1;
        } else if (GameEngine.gameMode == GameEngine.MODE_SURVIVAL) {
            // Mode 1 plays one round per level with no time limit.
            Settings.winScore = 1;
            Settings.timeLimit = -1;
        } else {
            Settings.winScore = 1;
            Settings.timeLimit = 60;
        }
        // Entries 7 to 10 of the settings array are read as flags. Entries 0 to 2 are used only in
        // mode 0.
        Settings.lockA = values[7] != 0;
        Settings.lockB = values[8] != 0;
        Settings.unlimitedTime = values[9] != 0;
        Settings.autoRun = values[10] != 0;
    }

    public static final int getState() {
        return GameEngine.state;
    }

    /** Drops the loading buffers, the fighters and the images that are loaded again on demand. */
    public final void releaseResources() {
        // Fighters are dropped too, so a new startLevel is needed before the next update.
        // buildLevel fetches the sky and tile sheet again.
        dataStream = null;
        rleRows = null;
        rowHeaders = null;
        this.playerA = null;
        this.playerB = null;
        this.skyImage = null;
        this.tileSheet = null;
    }

    private final void setState(final int ns) {
        // prevState lets the menu return to the screen it interrupted.
        GameEngine.prevState = GameEngine.state;
        GameEngine.state = ns;
        GameEngine.needsRepaint = true;
        if (ns == GameEngine.STATE_INTRO) {
            // The intro timeout in update is measured from this time.
            startTime = System.currentTimeMillis();
        }
        // Resetting nextTick drops any backlog, so runLoop does not replay ticks missed while
        // loading or changing screens.
        nextTick = System.currentTimeMillis();
    }

    /**
     * Checks whether the current move of a hits b and applies the damage.
     * Returns true on a hit.
     */
    private final boolean tryHit(final Player a, final Player b, final int dx, final int dy) {
        // A hit is possible when dx is within attribute 3 of a's current move, or when that move
        // has attribute 12 and b is not throwing.
        if (dx <= a.getMoveAttribute(a.getCurrentIndex(), 3) || a.getMoveAttribute(a.getCurrentIndex(), 12) != 0 && !b.isThrowMove(b.getCurrentIndex())) {
            // Attribute 7 selects the contact rule. Type 1 hits unless b is throwing. Types 0 and
            // 2 need dy below 5120. Type 3 needs dy below 8960 and b not holding back. a.landHit
            // must also accept the hit.
            int ct = a.getMoveAttribute(a.getCurrentIndex(), 7);
            if ((!b.isThrowMove(b.getCurrentIndex()) && ct == 1 || dy < 5120 && (ct == 2 || ct == 0) || dy < 8960 && !b.holdingBack && ct == 3)
                    && a.landHit()) {
                // Attribute 2 is the damage. It is skipped in mode 2, and for a fighter protected
                // by lockA or lockB, but the hit still counts.
                if (GameEngine.gameMode != GameEngine.MODE_TRAINING
                        && (!Settings.lockA || b != this.playerA)
                        && (!Settings.lockB || b != this.playerB)) {
                    b.setHealth(b.getHealth() - a.getMoveAttribute(a.getCurrentIndex(), 2));
                }
                // A knockout sets both fighters to speed 3 and ends the round.
                if (b.getHealth() <= 0) {
                    this.playerA.setSpeed(3);
                    this.playerB.setSpeed(3);
                    finishRound();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Steps level forward to the next entry of Player.SEQUENCE that playerA can perform
     * (findMove or findCounterMove finds it) or that is an alert turn. With headA at slot 1, level 27
     * is always jumped over.
     */
    private void advanceTurn(final boolean increment) {
        // moveNumber follows every step and is set back to 1 when the sequence wraps.
        this.moveNumber++;
        while (this.level < Player.SEQUENCE.length) {
            if (this.level == 26 && GameEngine.headA == 1) {
                this.level += 1;
            }
            this.level += 1;
            if (this.playerA.findMove(Player.SEQUENCE[this.level - 1]) != -1 || this.playerA.findCounterMove(Player.SEQUENCE[this.level - 1]) != -1 || isAlertTurn()) {
                GameEngine.needsRepaint = true;
                return;
            }
        }
        // Reaching the end without a usable entry wraps. With increment set, the search restarts
        // from level 0. Otherwise level becomes length + 1, which update reads as the sequence
        // being finished.
        if (this.level == Player.SEQUENCE.length) {
            if (increment) {
                this.level = 0;
                advanceTurn(true);
            } else {
                this.level++;
            }
            this.moveNumber = 1;
        }
    }

    /**
     * Mirror of advanceTurn: steps level back to the previous usable entry. With headA at slot 1
     * it jumps over level 27 from level 28.
     */
    private void retreatTurn(final boolean decrement) {
        this.moveNumber--;
        if (this.level > 1) {
            while (this.level > 1) {
                if (this.level == 28 && GameEngine.headA == 1) {
                    this.level -= 1;
                }
                this.level--;
                if (this.playerA.findMove(Player.SEQUENCE[this.level - 1]) != -1 || this.playerA.findCounterMove(Player.SEQUENCE[this.level - 1]) != -1 || isAlertTurn()) {
                    break;
                }
            }
        } else {
            // At level 1 the search restarts from past the end to find the last usable entry, and
            // moveNumber becomes totalMoves.
            this.level = Player.SEQUENCE.length + 1;
            retreatTurn(true);
            this.moveNumber = this.totalMoves;
        }
        GameEngine.needsRepaint = true;
    }

    /**
     * Only modes other than 2 and 3 score rounds. A tie in health scores nobody. A fighter at
     * its goal index is reported as a ring-out before the tie and timeout messages are checked.
     */
    private void finishRound() {
        // Scoring runs before the message is chosen, so a ring-out also scores by health.
        if (GameEngine.gameMode != GameEngine.MODE_TRAINING && GameEngine.gameMode != GameEngine.MODE_PRACTICE) {
            if (this.playerA.getHealth() > this.playerB.getHealth()) {
                this.playerA.setScore(1 + this.playerA.getScore());
            } else if (this.playerB.getHealth() > this.playerA.getHealth()) {
                this.playerB.setScore(1 + this.playerB.getScore());
            }
            if (this.playerA.getCurrentIndex() == this.playerA.jumpMove || this.playerB.getCurrentIndex() == this.playerB.jumpMove) {
                System.out.println("ringout");
                this.statusText = Text.getString(13);
            } else if (this.playerB.getHealth() == this.playerA.getHealth()) {
                this.statusText = Text.getString(10);
            } else if (this.timeLeft <= 0) {
                this.statusText = Text.getString(12);
            } else {
                this.statusText = Text.getString(11);
            }
        }
        // The result message stays up for 3 s; after that update in STATE_ROUND_OVER decides what comes
        // next.
        this.stateDeadline = System.currentTimeMillis() + 3000L;
        setState(GameEngine.STATE_ROUND_OVER);
    }

    /**
     * Makes the next loop call restart the tick timer from the current time.
     */
    public final void requestResume() {
        // Without this, runLoop would run back to back every tick missed during a pause.
        resumeRequested = true;
    }

    /**
     * Main gameplay loop: processes pending input and commands and advances the
     * state machine for every tick that is due.
     */
    public final void runLoop() {
        // Catch-up loop: each pass runs one update and moves nextTick on by tickMillis. Example:
        // after a 123 ms gap, three 41 ms ticks run.
        running = true;
        long now = System.currentTimeMillis();
        if (resumeRequested) {
            nextTick = now;
            resumeRequested = false;
        }
        while (running && nextTick <= now) {
            Engine.pollInput();
            // Any game action in mode 4 leaves the demo for screen 3.
            if (Engine.gameAction != 0 && GameEngine.gameMode == GameEngine.MODE_ATTRACT) {
                resetGame(3);
            } else {
                // 35 and 42 are the MIDP key codes for # and *; -7 saves the sound and vibration
                // flags.
                switch (Engine.keyCode) {
                    case -7: {
                        // store the sound and vibration flags
                        byte[] data = new byte[getRecordSize(2)];
                        data[0] = (byte) (Settings.soundOn ? 1 : 0);
                        data[1] = (byte) (Settings.vibrationOn ? 1 : 0);
                        saveRecord(2, data);
                        break;
                    }
                    case 35: {
                        // In mode 2, # moves to the next entry while no round result or move end
                        // is pending. Otherwise, with autoRun set, it builds the next level at
                        // once.
                        if (GameEngine.gameMode == GameEngine.MODE_TRAINING && GameEngine.state != GameEngine.STATE_ROUND_OVER && !this.awaitingBonus) {
                            advanceTurn(true);
                        } else if (Settings.autoRun) {
                            buildLevel();
                        }
                        Engine.keyCode = 0;
                        break;
                    }
                    case 42: {
                        // * steps back to the previous entry under the same conditions as #.
                        if (GameEngine.gameMode == GameEngine.MODE_TRAINING && GameEngine.state != GameEngine.STATE_ROUND_OVER && !this.awaitingBonus) {
                            retreatTurn(true);
                        }
                        Engine.keyCode = 0;
                        break;
                    }
                }
            }
            // The clock only runs in STATE_FIGHT (10) and STATE_READY (11). Menus and round
            // intros use the states between 2 and 5 and do not use up round time.
            if (GameEngine.state >= GameEngine.STATE_FIGHT) {
                update();
                nextTick += this.tickMillis;
                // Time runs out only with a limit set and unlimitedTime off; each tick takes 41
                // ms.
                if (Settings.timeLimit != -1 && !Settings.unlimitedTime) {
                    this.timeLeft -= this.tickMillis;
                }
                continue;
            }
            // States 2 to 5 are updated without using round time; states 0 and 1 are not updated.
            if (GameEngine.state > GameEngine.STATE_LOADING) {
                update();
                nextTick += this.tickMillis;
            }
        }
    }

    /**
     * Always writes record 2 of GameScreen's store whatever record is passed. Errors are swallowed, so a
     * failed save is silent.
     */
    private static void saveRecord(final int record, final byte[] data) {
        try {
            recordStore = RecordStore.openRecordStore("", false);
            recordStore.setRecord(2, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Returns -1 when the store cannot be opened or read.
     */
    private static int getRecordSize(int record) {
        try {
            recordStore = RecordStore.openRecordStore("", false);
            int n = recordStore.getRecordSize(2);
            recordStore.closeRecordStore();
            return n;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads len bytes from the stream into b starting at index 0, or skips them
     * when b is null. Returns -1 if the stream ends first.
     */
    private static int readFully(final InputStream is, final byte[] b, final int off, final int len)
            throws IOException {
        int read;
        int n;
        // Each pass takes one byte and then as many more as the stream gives, up to the remaining
        // count. Bytes are dropped when b is null. Example: len 5 from a 3-byte stream reads 3,
        // and the next read returns -1.
        for (read = 0; read < len; read += n) {
            int remaining = len - read;
            int pos = read;
            if (remaining <= 0) {
                n = 0;
            } else {
                int first = is.read();
                if (first == -1) {
                    n = -1;
                } else {
                    if (b != null) {
                        b[pos] = (byte) first;
                    }
                    int count;
                    int next;
                    for (count = 1; count < remaining && (next = is.read()) != -1; count++) {
                        if (b != null) {
                            b[pos + count] = (byte) next;
                        }
                    }
                    n = count;
                }
            }
            if (n == -1) {
                return -1;
            }
        }
        return read;
    }

    /**
     * Returns the number of rows per loaded chunk, or -1 before the first load.
     */
    public static int getChunkSize() {
        return GameEngine.chunkSize;
    }

    /**
     * Loads an RLE graphics file and hands the rows used by the fighters to
     * them. The body graphics are read from four files of 151 rows each.
     */
    private void loadRle(String path, final int img) {
        // Rows are read in order, but only rows marked in either fighter's seen mask are kept.
        // Other rows are skipped by their size, so both masks are indexed by the row number i over
        // all 604 rows.
        System.out.println("Load RLE: " + path);
        // img 0 ignores the given path and always starts with the first body file.
        if (img == 0) {
            path = "/vfm_body.dat";
        }
        GameEngine.dataStream = getClass().getResourceAsStream(path);
        boolean[] usedByA = this.playerA.getSeenMask();
        boolean[] usedByB = this.playerB.getSeenMask();
        // 151 rows per chunk, four chunks making 604 rows. Head files are read as one 604-row
        // block.
        GameEngine.chunkSize = 151;
        if (img == 0) {
            GameEngine.rleRows = new byte[GameEngine.chunkSize][];
            GameEngine.rowHeaders = new byte[GameEngine.chunkSize << 1];
        } else {
            GameEngine.rleRows = new byte[604][];
            GameEngine.rowHeaders = new byte[1208];
        }
        GameEngine.needsRepaint = true;
        try {
            for (int i = 0; i < 604; i++) {
                // At rows 151, 302 and 453 the full body chunk goes to both fighters as parts 0 to
                // 2. New buffers follow, and the stream moves to the next body file; the last
                // chunk is handed over after the loop as part 3.
                if (i == 151 && img == 0) {
                    this.playerA.loadRows(GameEngine.rleRows, GameEngine.rowHeaders, 0);
                    this.playerB.loadRows(GameEngine.rleRows, GameEngine.rowHeaders, 0);
                    GameEngine.rleRows = new byte[GameEngine.chunkSize][];
                    GameEngine.rowHeaders = new byte[GameEngine.chunkSize << 1];
                    GameEngine.dataStream.close();
                    GameEngine.dataStream = null;
                    System.gc();
                    GameEngine.dataStream = getClass().getResourceAsStream("/vfm_body2.dat");
                } else if (i == 302 && img == 0) {
                    this.playerA.loadRows(GameEngine.rleRows, GameEngine.rowHeaders, 1);
                    this.playerB.loadRows(GameEngine.rleRows, GameEngine.rowHeaders, 1);
                    GameEngine.rleRows = new byte[GameEngine.chunkSize][];
                    GameEngine.rowHeaders = new byte[GameEngine.chunkSize << 1];
                    GameEngine.dataStream.close();
                    GameEngine.dataStream = null;
                    System.gc();
                    GameEngine.dataStream = getClass().getResourceAsStream("/vfm_body3.dat");
                } else if (i == 453 && img == 0) {
                    this.playerA.loadRows(GameEngine.rleRows, GameEngine.rowHeaders, 2);
                    this.playerB.loadRows(GameEngine.rleRows, GameEngine.rowHeaders, 2);
                    GameEngine.rleRows = new byte[GameEngine.chunkSize][];
                    GameEngine.rowHeaders = new byte[GameEngine.chunkSize << 1];
                    GameEngine.dataStream.close();
                    GameEngine.dataStream = null;
                    System.gc();
                    GameEngine.dataStream = getClass().getResourceAsStream("/vfm_body4.dat");
                }
                loadProgress++;
                int srcRow;
                if (img == 0) {
                    // Body rows are stored relative to their chunk; example: row 160 goes to slot
                    // 9.
                    srcRow = i % GameEngine.chunkSize;
                } else {
                    srcRow = i;
                }
                // Row format: one header byte; if it is non-zero, a second header byte, a 16-bit
                // big-endian size and that many data bytes. A zero byte is an empty row.
                GameEngine.rowHeaders[srcRow << 1] = (byte) GameEngine.dataStream.read();
                if (GameEngine.rowHeaders[srcRow << 1] != 0) {
                    GameEngine.rowHeaders[(srcRow << 1) + 1] = (byte) GameEngine.dataStream.read();
                    int sz = (GameEngine.dataStream.read() << 8) | GameEngine.dataStream.read();
                    if (!usedByA[i] && !usedByB[i]) {
                        GameEngine.dataStream.skip(sz);
                    } else {
                        GameEngine.rleRows[srcRow] = new byte[sz];
                        readFully(GameEngine.dataStream, GameEngine.rleRows[srcRow], 0, sz);
                        // Every 64th kept row repaints the loading bar and sleeps 1 ms, so the
                        // screen can update during the load.
                        if ((i & 0x3F) == 0) {
                            // show the loading progress
                            paint(Text.getBufferGraphics());
                            Engine.canvas.flushGraphics();
                            try {
                                Thread.sleep(1L);
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
            GameEngine.dataStream.close();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        if (img == 1) {
            this.playerA.loadRows(GameEngine.rleRows, GameEngine.rowHeaders);
        } else if (img == 2) {
            this.playerB.loadRows(GameEngine.rleRows, GameEngine.rowHeaders);
        } else {
            this.playerA.loadRows(GameEngine.rleRows, GameEngine.rowHeaders, 3);
            this.playerB.loadRows(GameEngine.rleRows, GameEngine.rowHeaders, 3);
        }
        // Buffers are dropped so only the fighters hold the loaded rows.
        GameEngine.dataStream = null;
        GameEngine.rleRows = null;
        GameEngine.rowHeaders = null;
        System.gc();
    }

    private final boolean isAlertTurn() {
        // Levels 11 and 12 are alert turns for every fighter, and 31 and 39 only with headA at
        // slot 5.
        return this.level == 11 || this.level == 12 || (this.level == 39 && GameEngine.headA == 5) || (this.level == 31 && GameEngine.headA == 5);
    }

    private final boolean isEndTurnPattern() {
        // Fixed set of level numbers that isBonusTurn treats like alert turns when playerA is
        // holding back.
        return this.level == 18 || this.level == 35 || this.level == 36 || this.level == 37 || this.level == 38 || this.level == 44 || this.level == 45 || this.level == 54 || this.level == 58 || this.level == 59 || this.level == 64;
    }

    private final boolean isBonusTurn() {
        // True when playerA's holdingBack matches the kind of turn: holding back
        // on alert or end-pattern turns, not holding back on all other turns.
        return (this.playerA.holdingBack && isAlertTurn()) || (!this.playerA.holdingBack && !isAlertTurn() && !isEndTurnPattern()) || (this.playerA.holdingBack && isEndTurnPattern());
    }

}
