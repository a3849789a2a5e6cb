package support;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;

/** Tests that start the shipped game once and begin each case on its main menu. */
public abstract class MainMenuTests {

    @BeforeClass
    public static void launch() throws Exception {
        // One launch per class: the record store and the statics carry over from case to case.
        Emulator.launchToMainMenu("ms-skPos: 0");
    }

    @Before
    public void mainMenu() throws Exception {
        // A case that failed while it held the main loop lets it go on.
        Emulator.thaw();
        // Leaves whatever match or page the last case ended on.
        Emulator.backToMainMenu();
        assertEquals(1, Emulator.page());
    }
}
