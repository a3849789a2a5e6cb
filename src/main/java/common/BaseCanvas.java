package common;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.GameEngine;

public class BaseCanvas extends GameCanvas {
    public static boolean customFontsEnabled;
    /**
     * Sizes 8, 0 and 16 are Font SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE. Face and style 0 are
     * system and plain.
     */
    public static final Font[] fonts = { Font.getFont(0, 0, 8), Font.getFont(0, 0, 0), Font.getFont(0, 0, 16) };
    /**
     * One pair per font index f. Both [2f] and [2f+1] are added to the line height. [2f+1] is also
     * added to the baseline and to the draw y.
     */
    public static final int[] fontPadding = { -1, 0, -1, -1, -1, -2 };
    /**
     * One entry per font mode: 1 = system font metrics, 0 = custom glyphs when enabled, -1 =
     * default font width only.
     */
    public static int[] fontModes = { 1, 1, 1, 0 };
    /**
     * One pair per font mode i: [2i] is an index into fonts, and [2i+1] is the text colour, or -1
     * to keep the current colour.
     */
    public static final int[] fontSettings = { 2, 0xFFFFFF, 1, 0xFFFFFF,
			            0, -1, 0, -1 };

	public BaseCanvas() {
		// false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		setFullScreenMode(true);
	}
	
    /** Maps a key code to its input bit mask. */
    public final int keyToMask(int keyCode) {
        // Digit keys use their character codes ('2' up, '8' down, '4' left, '6' right, '5' fire).
        // They are tested before getGameAction, so their bits win.
        if (keyCode == 53)
            return 0x0010;
        if (keyCode == -6)
            return Text.swapSoftKeys ? 0x0080 : 0x0040;
        if (keyCode == -7)
            return Text.swapSoftKeys ? 0x0040 : 0x0080;
        if (keyCode == 50)
            return 0x0001;
        if (keyCode == 56)
            return 0x0002;
        if (keyCode == 52)
            return 0x0004;
        if (keyCode == 54)
            return 0x0008;
        if (keyCode == 49)
            return 0x0100;
        if (keyCode == 51)
            return 0x0200;
        if (keyCode == 55)
            return 0x0400;
        if (keyCode == 57)
            return 0x0800;
        if (keyCode == 42)
            return 0x1000;
        if (keyCode == 35)
            return 0x4000;

		// Game actions UP, LEFT, RIGHT, DOWN and FIRE map to the same bits as 2, 4, 6, 8 and 5.
		switch (getGameAction(keyCode)) {
		    case 1: return 1;
		    case 6: return 2;
		    case 2: return 4;
		    case 5: return 8;
		    case 8:	return 16;
		}
		
        // Every other key gets 0x2000, so it is never mask 0.
        return 0x2000;
    }

	public void paint(Graphics g) { }
	
	public static int dispatchMusic(int mode) {
		return dispatchMusicWithArg(mode, 0);
	}
    
    /**
     * Music command dispatcher.
     *
     * @param   mode
     *          0 = load the players, 1 = stop, 2 = resume, 3 = play track {@code index}
     * @param   index
     *          track to play (mode 3 only)
     */
	public static int dispatchMusicWithArg(int mode, int index) {
	    switch (mode) {
	        case 0: // Load music players
	            MidiMusic.loadPlayers();
	            break;
	        case 1: // Stop music
	            MidiMusic.stop();
	            break;
	        case 2: // Resume music
	            MidiMusic.resume();
	            // Only resume returns 1. The main loop uses it to clear keyWasDown.
	            return 1;
	        case 3: // Play music by index
	            MidiMusic.play(index);
	            break;
	    }
	    return 0;
	}

    /** Passes the URL to the platform's request handler. */
	public static int openUrl(int mode, String url) throws ConnectionNotFoundException {
		Text.midlet.platformRequest(url);
		return 0;
	}

    /** Vibrates for the given duration (scaled by 4) if vibration is enabled. */
    public static void vibrate(int duration) {
    	if (Text.vibrationEnabled)
    		Display.getDisplay(Main.instance).vibrate(duration << 2);
    }

	public void hideNotify() {
		// Also sets paused, so the loop stops music and may show the pause screen on return.
		Text.paused = true;
		Text.suspended = true;
	}
	
	public void showNotify() {
		Text.suspended = false;
		GameEngine.markDirty();
	}
}
