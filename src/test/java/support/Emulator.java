package support;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet in MicroEmulator with no window, on the test's own class loader, so the test
 * reads the same statics the MIDlet runs on. Record stores live in memory for the JVM.
 */
public final class Emulator {

    /** A MIDlet that does nothing: it only sets up the emulated device for lcdui. */
    public static final class Blank extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /** Starts the MIDlet class; properties are "key: value" lines of its JAD. */
    public static void start(String midletClass, String... properties) throws Exception {
        File jad = File.createTempFile("test", ".jad");
        // The JAD is only read at start, so it can go when the JVM ends.
        jad.deleteOnExit();
        Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        out.write("MIDlet-Name: Test\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0.0\n");
        // The MIDlet-1 entry is name, icon and class; the icon stays blank.
        out.write("MIDlet-1: Test, , " + midletClass + "\n");
        for (String property : properties) {
            out.write(property + "\n");
        }
        out.close();
        // The system class loader makes the game's statics the same ones the test reads; the JAD
        // supplies the extra properties.
        Headless.main(new String[] { "--usesystemclassloader", "--device", "phone/device.xml", "--propertiesjad",
            jad.getPath(), midletClass });
    }

    /** Key codes of the phone profile: the number keys are the game action keys. */
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Presses and releases a key on the game's canvas, then waits until the main loop has taken
     * both from the queue and finished the frame that did, so a slow machine reads what the key did.
     */
    public static void press(int keyCode) throws Exception {
        common.Text canvas = (common.Text) common.Text.getInstance();
        canvas.keyPressed(keyCode);
        // Press and release reach the canvas apart, as from a real key.
        Thread.sleep(60L);
        canvas.keyReleased(keyCode);
        Thread.sleep(150L);
        // The key queue is empty once head meets tail; a loop that has stopped also ends the wait.
        await(() -> unnamed.Engine.keyHead == unnamed.Engine.keyTail || !common.Text.running);
        int frame = common.Text.frameCount;
        // One frame more, so the frame that took the keys has finished before the caller reads.
        await(() -> common.Text.frameCount > frame || !common.Text.running);
    }

    /** Reads a field of an object, or of a class when the object is a Class. */
    public static Object field(Object owner, String name) throws Exception {
        // A Class owner means a static field, read with a null instance below.
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /** Sets a field of an object. */
    public static void set(Object owner, String name, Object value) throws Exception {
        // getDeclaredField finds only fields of the object's own class, so a field of a superclass
        // throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** The screen state of the running GameScreen, -1 when there is none. */
    public static int screen() throws Exception {
        Object stage = unnamed.Engine.getStage();
        // Without a stage there is no state to read, hence -1.
        return stage == null ? -1 : ((Integer) field(stage, "state")).intValue();
    }

    /** Waits until the main loop runs (it takes keys from then on) and GameScreen shows the state. */
    public static boolean awaitScreen(int state) throws Exception {
        // Text.state at 10 or above means the main loop runs and takes keys.
        return await(() -> common.Text.state >= 10 && screen() == state);
    }

    /** The page the menu shows. */
    public static int page() {
        return unnamed.Engine.getMenu().getCurrentMenu();
    }

    /** Starts the game without the language menu and answers the start screens up to the main menu. */
    public static void launchToMainMenu(String... properties) throws Exception {
        start("common.Main", properties);
        // With no language menu the start screens are 2, 3, 7 and 8, and FIRE answers each.
        for (int state : new int[] { 2, 3, 7, 8 }) {
            if (!awaitScreen(state)) {
                throw new AssertionError("no screen " + state);
            }
            press(FIRE);
        }
        // The main menu is page 1 of screen 10.
        if (!await(() -> screen() == 10 && page() == 1)) {
            throw new AssertionError("no main menu");
        }
    }

    /** Goes back with the right soft key until the main menu shows. */
    public static void backToMainMenu() throws Exception {
        quitMatch();
        // Ten presses at most, so a screen that ignores the key cannot hang the case.
        for (int i = 0; i < 10 && !(screen() == 10 && page() == 1); i++) {
            press(SOFT_RIGHT);
        }
        // Each case then begins on row 0.
        for (int i = 0; i < 10 && unnamed.Engine.getMenu().getSelection() != 0; i++) {
            press(UP);
        }
    }

    /** The running match, or null. */
    public static unnamed.GameEngine match() {
        return unnamed.Engine.getScene();
    }

    /** The left (human) or right fighter of the match. */
    public static unnamed.Player fighter(String side) throws Exception {
        return (unnamed.Player) field(match(), "player" + side);
    }

    /** From the main menu: the mode's row on the mode page, the first fighter, and FIRE; waits for the fight. */
    public static void startMatch(int mode) throws Exception {
        open(0, mode);
        if (!awaitScreen(11)) {
            throw new AssertionError("no character select");
        }
        press(FIRE);
        if (!await(() -> match() != null && unnamed.GameEngine.getState() == 10)) {
            throw new AssertionError("no fight");
        }
    }

    /** Holds the main loop, so the test can set up the game between two frames; thaw lets it go on. */
    public static void freeze() throws Exception {
        common.Text.suspended = true;
        // The flag only stops the loop between frames, so wait until it sleeps there.
        if (!await(Emulator::betweenFrames)) {
            throw new AssertionError("the main loop does not stop");
        }
    }

    /** The main loop sleeps in its own body: its frame is done, and the next one sees the flag. */
    private static boolean betweenFrames() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // This is the thread whose stack holds Text.run.
                if (frame.getClassName().equals("common.Text") && frame.getMethodName().equals("run")) {
                    int top = 0;
                    // Skips Thread's own frames on top, such as sleep.
                    while (stack[top].getClassName().equals("java.lang.Thread")) {
                        top++;
                    }
                    // Asleep: in its own code the loop may still be inside a frame, between its steps.
                    return top > 0 && stack[top] == frame;
                }
            }
        }
        return false;
    }

    public static void thaw() {
        common.Text.suspended = false;
    }

    /** Leaves a match through the pause menu's Quit, or any other screen with the right soft key. */
    public static void quitMatch() throws Exception {
        // Mode 4 is the computer match from the title, which a key leaves by itself.
        if (match() != null && unnamed.GameEngine.getState() >= 4 && unnamed.Engine.getMode() != 4) {
            if (unnamed.GameEngine.getState() != 2 && unnamed.GameEngine.getState() != 3) {
                press(SOFT_RIGHT);
            }
            // Row 1 of the continue page is no; row 2 of the pause menu is Quit.
            open(unnamed.GameEngine.getState() == 3 ? 1 : 2);
            // Page 10 asks to confirm the quit; row 0 is yes.
            if (page() == 10) {
                open(0);
            }
            // Page 22 is the demo end, shown instead of the main menu in the demo version.
            await(() -> screen() == 10 && (page() == 1 || page() == 22));
        }
    }

    /** Puts the cursor on each row in turn and presses FIRE. */
    public static void open(int... rows) throws Exception {
        for (int row : rows) {
            // The cursor moves one row per press, capped at ten presses.
            for (int i = 0; i < 10 && unnamed.Engine.getMenu().getSelection() != row; i++) {
                press(unnamed.Engine.getMenu().getSelection() < row ? DOWN : UP);
            }
            press(FIRE);
        }
    }

    /** Waits for the name form of a new high score; the hidden canvas keeps the main loop held. */
    public static Form nameForm() throws Exception {
        Display display = Display.getDisplay(common.Main.instance);
        if (!await(() -> display.getCurrent() instanceof Form)) {
            throw new AssertionError("no name form");
        }
        // The game sets the form's listener after it shows the form, in the same frame.
        freeze();
        return (Form) display.getCurrent();
    }

    /** Sends a command of the GameScreen as the host does, on its event thread, and waits until it ran. */
    public static void command(String name) throws Exception {
        Command command = (Command) field(unnamed.Engine.getStage(), name);
        Display display = Display.getDisplay(common.Main.instance);
        Displayable current = display.getCurrent();
        AtomicBoolean done = new AtomicBoolean();
        display.callSerially(() -> {
            // The command goes with the displayable shown when it was sent.
            MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, current);
            done.set(true);
        });
        if (!await(done::get)) {
            throw new AssertionError("command " + name + " did not run");
        }
    }

    /** The player that MidiMusic plays, or null. */
    public static javax.microedition.media.Player music() throws Exception {
        // A static field, read through the class.
        return (javax.microedition.media.Player) field(common.MidiMusic.class, "currentPlayer");
    }

    /** A record of the game's record store. */
    public static byte[] record(int id) throws Exception {
        // false: opening fails rather than creating a store the game has not made.
        RecordStore store = RecordStore.openRecordStore("", false);
        try {
            // Record ids start at 1.
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Sets up the device only. */
    public static void device() throws Exception {
        // Blank starts nothing, so only the emulated display and lcdui classes are ready.
        start(Blank.class.getName());
    }

    /**
     * Waits up to ten seconds for the condition. It may hold while the main loop is still inside
     * the frame that made it true, so read what that frame sets after it under {@link #freeze()}.
     */
    public static boolean await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(10L);
        }
        // One last check past the deadline, so a condition that became true during the final sleep
        // still counts.
        return condition.holds();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}
