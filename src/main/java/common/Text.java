/*
 * Runs the game as a full-screen canvas with its own loop thread. The constructor shows the canvas
 * and starts run, which on each cycle handles pause and suspend changes, advances a state machine
 * (0 init, 4 paused, 10 and 100 running the current stage or scene), then repaints synchronously
 * and sleeps. States 3, 20, 30 and 40 only select what paint draws. Key events update the keysDown
 * and pendingKeys masks and, in states 10 and 100, pass the code to Engine. The static flags
 * paused, suspended and running are shared with Main, BaseCanvas and MidiMusic, which set them
 * from platform callbacks.
 */
package common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import unnamed.Engine;
import unnamed.GameEngine;
import unnamed.GameScreen;

public final class Text extends BaseCanvas implements Runnable, CommandListener {

    /**
     * While true, run calls dispatchMusic(2), and because mode 2 returns 1 the flag clears after
     * that single resume.
     */
    private boolean keyWasDown;
    
    /**
     * Set by hideNotify and Main.pauseApp; run consumes it once per pause, stopping music and
     * possibly entering state 4.
     */
    public static boolean paused;
    public static boolean running;
    /**
     * True while the canvas is hidden; run skips updates and repaints until showNotify clears it.
     */
    public static boolean suspended;
    /**
     * Previous suspended value, so run reacts only on the cycle where suspended changes.
     */
    private static boolean lastSuspended;
    /**
     * -1 means no track chosen; MidiMusic.play records the index and leaving state 4 replays it.
     */
    public static int selectedTrack = -1;
    public static boolean vibrationEnabled = true;
    public static boolean musicEnabled = true;
    private static Display display;
    public static Main     midlet;
    private static Text    instance;
    public static int   frameCount;
    /**
     * Stays -1 until run starts, and paint draws nothing for it.
     */
    public static int          state = -1;
    /**
     * State restored when a key leaves the pause state 4.
     */
    private static int     savedState;
    public static boolean swapSoftKeys;
    /**
     * Read from record 1 of the record store, then incremented once during init.
     */
    private static int     savedCount;
    public static String[] texts;
    private final static Random rng = new Random();
    /**
     * Bits from keyToMask for keys currently held down.
     */
    private static int     keysDown;
    /**
     * Bits of keys pressed since last consumed; in state 4 any non-zero value ends the pause.
     */
    private static int     pendingKeys = 0;
    private static Graphics bufferGraphics;
    private static boolean initialized  = false;

    /** Creates the canvas, shows it and starts the main loop thread. */
    public Text(Main midlet) {
        System.out.println("create framework engine");
        Text.midlet = midlet;

        instance = this;
        Engine.canvas   = this;
        Engine.midlet = Main.instance;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        // The loop runs on its own thread, so the constructor, called from Main's constructor,
        // returns at once.
        Thread t = new Thread(this);
        t.start();
    }

    @Override
    public final void run() {
        running = true;
        // Mode 1 reads the demo mode property before the first screen is set up.
        Platform.setMode(1);
        state = 0;
        Engine.setScreen(0);

        while (running) {
            long cycleStartMs = System.currentTimeMillis();

            // The key masks are cleared and the held key released so no key stays down across the
            // pause.
            if (paused) {
                paused = false;
                pendingKeys = 0;
                clearState();
                if (state != 4) {
                    dispatchMusic(1);
                    // Only state 100 with engine state 10 or 2 switches to the pause screen,
                    // saving the old state; otherwise the stage, if any, is just marked for
                    // repaint.
                    if ((state == 100 && GameEngine.getState() == 10)
                            || (state == 100 && GameEngine.getState() == 2)) {
                        savedState = state;
                        state = 4;
                        Engine.getScene().requestResume();
                    } else if (Engine.getStage() != null) {
                        GameScreen.markRepaint();
                    }
                }
            }

            // On the edge to visible, states 100 and 4 resume the engine's music, and other states
            // reset audio and play sound 0.
            if (lastSuspended != suspended) {
                if (!suspended) {
                    if (state == 100 || state == 4) {
                        Engine.resumeMusic();
                    } else {
                        Engine.resetAudio();
                        Engine.playSound(0);
                    }
                }
                lastSuspended = suspended;
            }

            // While suspended nothing is updated or repainted; the loop only sleeps.
            if (!suspended) {
                try {
                    if (keyWasDown) {
                        keyWasDown = dispatchMusic(2) == 0;
                    }
                    boolean keyChanged = false;

                    switch (state) {
                        /* INIT - show loading screen, load settings and initialize game */
                        case 0: /* INIT */
                            // State 3 is set briefly and repainted synchronously so the loading
                            // screen shows before the slow steps below, then state 0 is restored.
                            int previousState = state;
                            state = 3;
                            refresh();
                            state = previousState;
                            // Players must be loaded before any track can play.
                            dispatchMusic(0);
                            String str;
                            // A value of 1 swaps the soft keys, both in keyToMask and in the codes
                            // passed to Engine.
                            str = getProperty("ms-skPos");
                            if (str != null) {
                                swapSoftKeys = str.equals("1");
                            }
                            // Settings, record store, option states and engine settings load in
                            // this order, and state 10 starts the game loop on the next cycle.
                            loadSettings(0);
                            GameScreen.createRecordStore();
                            GameScreen.loadOptionStates();
                            Engine.loadSettings();
                            savedCount++;
                            state = 10;
                            break;

                        /* Paused: waits for a key, then resumes */
                        case 4:
                            // Pausing cleared pendingKeys, so only a press made after the pause
                            // ends it.
                            if (pendingKeys != 0) {
                                pendingKeys = 0;
                                keyChanged = true;
                            }
                            if (keyChanged) {
                                state = savedState;
                                if (Engine.getScene() != null) {
                                    GameEngine.markDirty();
                                }
                                // Pausing stopped the music, so the remembered track is restarted.
                                if (selectedTrack != -1) {
                                    dispatchMusicWithArg(3, selectedTrack);
                                }
                            }
                            break;

                        case 10:
                            // A stage takes precedence over a scene, and each runs one loop step
                            // per cycle.
                            if (Engine.getStage() != null) {
                                Engine.getStage().runLoop();
                            } else if (Engine.getScene() != null) {
                                Engine.getScene().runLoop();
                            }
                            break;

                        case 100:
                            if (Engine.getStage() != null) {
                                Engine.getStage().runLoop();
                            } else if (Engine.getScene() != null && state != 4) {
                                Engine.getScene().runLoop();
                            }
                            break;
                    }
                    // Counted only when the state step did not throw.
                    frameCount++;
                } catch (Exception ex) {
                    // A failing step is printed and the loop still repaints and continues.
                    ex.printStackTrace();
                }
                refresh();
            }

            try {
                // The 1 ms sleep yields to other threads; pacing otherwise comes only from the
                // synchronous repaint.
                Thread.sleep(1L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Once running is false, music stops and the MIDlet is destroyed and reported to the
        // platform.
        dispatchMusic(1);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /** Draws the screen for the current state. */
    @Override
    public final void paint(Graphics g) {
        // Any exception while painting, for example texts still null in state 4, is swallowed.
        try {
            switch (state) {
                // States without a case, including -1 and 0, draw nothing.
                default:
                    return;

                /* Loading screen */
                case 3:
                case 40:
                    clearScreen(g, 0x000000);
                    // x 64 with flag 1 centers on the 128-pixel width, and y is (160 - lineHeight)
                    // >> 1 because >> binds looser than minus, so a line height of 14 gives 73;
                    // until texts load, "..." is shown.
                    TextRenderer.drawText(0, g,
                        (texts == null) ? "..." : texts[146],
                        64, 160 - TextRenderer.lineHeights[0] >> 1,
                        17);
                    break;

                /* Paused */
                case 4:
                    clearScreen(g, 0x000000);
                    TextRenderer.drawText(0, g,
                        texts[147],
                        64, 160 - TextRenderer.lineHeights[0] >> 1,
                        17);
                    return;

                case 20: {
                    clearScreen(g, 0x000000);
                    // The banner uses mode 1's line height for the same vertical centering.
                    HudBanner.drawBanner(g, 2, 160 - TextRenderer.lineHeights[1] >> 1);
                    break;
                }

                case 30: {
                    clearScreen(g, 0x000000);
                    break;
                }

                case 10:
                    // Stage or scene paints the frame; with neither, nothing is drawn.
                    if (Engine.getStage() != null) {
                        Engine.getStage().paint(g);
                    } else if (Engine.getScene() != null) {
                        Engine.getScene().paint(g);
                    } else {
                        return;
                    }
                    break;

                case 100:
                    if (Engine.getStage() != null) {
                        Engine.getStage().paint(g);
                    } else if (Engine.getScene() != null) {
                        Engine.getScene().paint(g);
                    } else {
                        return;
                    }
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /** Clears the screen to black. */
    public static void clearScreen(Graphics g, int color) {
        // The filled area is fixed at 128 by 160 pixels, matching the coordinates paint centers
        // on.
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
    }

    /** Loads saved settings from the record store. */
    private static void loadSettings(int offset) {
        String store = "TEMPLATE";
        try {
            // Passing true creates the store when it does not exist yet.
            RecordStore rs = RecordStore.openRecordStore(store, true);
            if (rs.getNumRecords() > 0) {
                // Record 1 holds an int count then a boolean vibration flag; an empty store keeps
                // the defaults and read errors are ignored.
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                savedCount    = dis.readInt();
                vibrationEnabled = dis.readBoolean();
                dis.close();
                bais.close();
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /** Loads the text table from a resource: an int count followed by UTF strings. */
    public static void loadTexts(String filename) {
        try {
            InputStream is = instance.getClass().getResourceAsStream(filename);
            DataInputStream dis = new DataInputStream(is);
            // The leading int sizes the table; a failure midway leaves later entries null and is
            // ignored.
            texts = new String[dis.readInt()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = dis.readUTF();
            }
            is.close();
            System.gc();
        } catch (Exception ex) {
        }
    }

    /** Returns the text at the index, or a placeholder when it is out of range. */
    public static String getString(int index) {
        // Only the upper bound is checked, so an index at or past the end yields the placeholder
        // text.
        if (index < texts.length) {
            return texts[index];
        }
        return "No text: " + index;
    }

    public static String formatText(int index, String[] tokens) {
        String result = new String(getString(index));
        // Each token replaces the next remaining %U in order, so "%U of %U" with {"3", "5"} gives
        // "3 of 5"; extra tokens are dropped and surplus %U markers stay.
        if (tokens.length == 1) {
            result = replaceFirst(result, "%U", tokens[0]);
        } else {
            for (int i = 0; i < tokens.length; i++) {
                result = replaceFirst(result, "%U", tokens[i]);
            }
        }
        return result;
    }

    /** Replaces the first occurrence of search with repl. */
    private static String replaceFirst(String text, String search, String repl) {
        String result = text;
        // Text without the marker is returned unchanged.
        int idx = text.indexOf(search);
        if (idx != -1) {
            result = text.substring(0, idx) + repl + text.substring(idx
                + search.length());
        }
        return result;
    }

    /** Returns the trimmed application property, or null if it is not set. */
    public static String getProperty(String key) {
        // Null from the platform, meaning the property is absent, is passed through untrimmed.
        String value = midlet.getAppProperty(key);
        if (value != null) {
            value = value.trim();
        }
        return value;
    }

    /** Clears the held key bits and releases the current queued key. */
    private static void clearState() {
        keysDown = 0;
        try {
            // Any exception from looking up or releasing the queued key is ignored.
            Engine.releaseKey(Engine.keyQueue[Engine.keyTail]);
        } catch (Exception ex) {
        }
    }

    @Override
    public final void keyPressed(int keyCode) {
        try {
            // keyToMask already applies the soft-key swap, so the bits are taken from the raw
            // code.
            int keyBit = keyToMask(keyCode);
            keysDown  |= keyBit;
            pendingKeys  |= keyBit;
        } catch (Exception ex) {
        }
        // Engine receives -6 and -7 exchanged when swapping is on.
        if (swapSoftKeys) {
            if (keyCode == -6) keyCode = -7; else if (keyCode == -7) keyCode = -6;
        }
        // Only the running states 10 and 100 pass keys to Engine.
        if (state == 10) {
            Engine.pushKey(keyCode);
        }
        if (state == 100) {
            Engine.pushKey(keyCode);
        }
    }

    @Override
    public final void keyReleased(int keyCode) {
        try {
            int keyBit = keyToMask(keyCode);
            // Only keysDown loses the bit; pendingKeys keeps it until run consumes it.
            keysDown  &= ~keyBit;
        } catch (Exception ex) {
        }
        if (swapSoftKeys) {
            if (keyCode == -6) keyCode = -7; else if (keyCode == -7) keyCode = -6;
        }
        if (state == 10) {
            Engine.releaseKey(keyCode);
        }
        if (state == 100) {
            Engine.releaseKey(keyCode);
        }
    }

    /** Repaints the canvas immediately. */
    public static void refresh() {
        // serviceRepaints blocks until paint has run, so each cycle finishes drawing before it
        // sleeps.
        instance.repaint();
        instance.serviceRepaints();
    }

    /** Ends the main loop. */
    public static void stopRunning() {
        running = false;
    }

    public static Graphics getBufferGraphics() {
        // The canvas Graphics is fetched once and reused on later calls.
        if (bufferGraphics == null)
            bufferGraphics = instance.getGraphics();
        return bufferGraphics;
    }

    public static GameCanvas getInstance() {
        return instance;
    }
}
