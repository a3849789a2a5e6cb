package support;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.microedition.midlet.MIDlet;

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
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), midletClass });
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
