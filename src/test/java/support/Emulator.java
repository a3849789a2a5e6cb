package support;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
        jad.deleteOnExit();
        Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        out.write("MIDlet-Name: Test\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0.0\n");
        out.write("MIDlet-1: Test, , " + midletClass + "\n");
        for (String property : properties) {
            out.write(property + "\n");
        }
        out.close();
        Headless.main(new String[] { "--usesystemclassloader", "--device", "phone/device.xml", "--propertiesjad",
            jad.getPath(), midletClass });
    }

    /** Key codes of the phone profile: the number keys are the game action keys. */
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Presses and releases a key on the game's canvas. */
    public static void press(int keyCode) throws Exception {
        common.Text canvas = (common.Text) common.Text.getInstance();
        canvas.keyPressed(keyCode);
        Thread.sleep(60L);
        canvas.keyReleased(keyCode);
        Thread.sleep(150L);
    }

    /** Reads a field of an object, or of a class when the object is a Class. */
    public static Object field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /** The screen state of the running GameScreen, -1 when there is none. */
    public static int screen() throws Exception {
        Object stage = unnamed.Engine.getStage();
        return stage == null ? -1 : ((Integer) field(stage, "state")).intValue();
    }

    /** Waits until the main loop runs (it takes keys from then on) and GameScreen shows the state. */
    public static boolean awaitScreen(int state) throws Exception {
        return await(() -> common.Text.state >= 10 && screen() == state);
    }

    /** The page the menu shows. */
    public static int page() {
        return unnamed.Engine.getMenu().getCurrentMenu();
    }

    /** Starts the game without the language menu and answers the start screens up to the main menu. */
    public static void launchToMainMenu(String... properties) throws Exception {
        start("common.Main", properties);
        for (int state : new int[] { 2, 3, 7, 8 }) {
            if (!awaitScreen(state)) {
                throw new AssertionError("no screen " + state);
            }
            press(FIRE);
        }
        if (!await(() -> screen() == 10 && page() == 1)) {
            throw new AssertionError("no main menu");
        }
    }

    /** Goes back with the right soft key until the main menu shows. */
    public static void backToMainMenu() throws Exception {
        for (int i = 0; i < 10 && !(screen() == 10 && page() == 1); i++) {
            press(SOFT_RIGHT);
        }
        for (int i = 0; i < 10 && unnamed.Engine.getMenu().getSelection() != 0; i++) {
            press(UP);
        }
    }

    /** The player that MidiMusic plays, or null. */
    public static javax.microedition.media.Player music() throws Exception {
        return (javax.microedition.media.Player) field(common.MidiMusic.class, "currentPlayer");
    }

    /** A record of the game's record store. */
    public static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Sets up the device only. */
    public static void device() throws Exception {
        start(Blank.class.getName());
    }

    /** Waits up to ten seconds for the condition. */
    public static boolean await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(10L);
        }
        return condition.holds();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}
