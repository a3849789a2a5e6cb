/*
 * Static hub shared by the menu screens and the fight. init reads application properties, loads
 * the soft-key sprite sheet and sets up the shared Menu. Sound and vibration calls are gated on
 * the Settings flags. Key events enter a ring buffer through pushKey and releaseKey, and pollInput
 * takes them out one per call into keyCode and gameAction, with canAcceptInput adding auto-repeat
 * timing. setScreen switches between a GameScreen for ids below 10 and a GameEngine for id 10,
 * dropping one before it builds the other.
 */
package unnamed;

import common.Main;
import common.MidiMusic;
import common.BaseCanvas;
import common.Resources;
import common.Text;


import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine {
	private static int softKeyLeft;
	private static int softKeyRight;
	public static boolean swapSoftKeys;
	public static boolean multiLanguage;
	public static Text canvas;
	public static Main midlet;
	private static int mode;
	private static int subMode;
	/**
	 * Nine slot ids built by applyCharacter. Until that runs the field is null, so getFirstSlot
	 * throws and getHeadIds returns null.
	 */
	private static int[] slotOrder;
	private static Menu menu;
	private static int screenId;
	public static Player cpuPlayer;
	private static Image spriteSheet;
	/**
	 * Ring buffer of ten key codes. keyTail is the last slot written and keyHead the last slot
	 * read, so equal indices mean nothing is pending, and a 0 entry marks a release.
	 */
	public static int[] keyQueue;
	public static int keyHead;
	public static int keyTail;
	public static int keyCode;
	public static int gameAction;
	/**
	 * Passing calls since the last press, reset to 0 by pushKey. canAcceptInput weighs it against
	 * nextRepeatTime.
	 */
	private static int repeatCount;
	private static long nextRepeatTime;
	private static GameScreen stage;
	private static GameEngine scene;
	
	public static void init() {
		String appProperty;
		// swapSoftKeys keeps its previous value when the property is absent, while multiLanguage
		// below becomes false.
		if ((appProperty = Text.midlet.getAppProperty("ms-skPos")) != null) {
			Engine.swapSoftKeys = appProperty.equals("1");
		}
		Engine.multiLanguage = ((appProperty = Text.midlet.getAppProperty("ms-multiLang")) != null && appProperty.equals("1"));
		final byte[] resource;
		Engine.spriteSheet = Image.createImage(resource = Resources.getResource(65538), 0, resource.length);
		(Engine.menu = new Menu()).setLooping(true);
		Engine.menu.clearWrapFlag(false);
		Engine.menu.setNormalColor(16777215);
		Engine.menu.setItemColor(12632256);
		Engine.menu.setSelectedColor(16776960);
		Engine.menu.setDisabledColor(3158064);
		Engine.menu.setLayoutPadding(8, 0);
	}
	
	public static void playSound(final int soundId) {
		if (Settings.soundOn) {
			MidiMusic.play(soundId);
		}
	}
	
	public static void resumeMusic() {
		MidiMusic.resume();
	}
	
	public static void vibrate(final int duration) {
		if (Settings.vibrationOn) {
			BaseCanvas.vibrate(250);
		}
	}
	
	public static void resetAudio() {
		MidiMusic.stop();
	}
	
	public static int getMode() {
		return Engine.mode;
	}
	
	public static void selectMode(final int mode) {
		Engine.mode = mode;
	}
	
	public static int getRound() {
		return Engine.subMode;
	}
	
	public static void setRound(final int subMode) {
		Engine.subMode = subMode;
	}
	
	public static int getFirstSlot() {
		return Engine.slotOrder[0];
	}
	
	public static int[] getHeadIds() {
		return Engine.slotOrder;
	}
	
	/**
	 * Slot 0 takes the given id and slots 1 to 8 get the same fixed sequence every time, so the
	 * array holds a duplicate when first equals one of them.
	 */
	public static void applyCharacter(final int first) {
		(Engine.slotOrder = new int[9])[0] = first;
		Engine.slotOrder[1] = 6;
		Engine.slotOrder[2] = 1;
		Engine.slotOrder[3] = 7;
		Engine.slotOrder[4] = 2;
		Engine.slotOrder[5] = 3;
		Engine.slotOrder[6] = 5;
		Engine.slotOrder[7] = 4;
		Engine.slotOrder[8] = 0;
	}
	
	public static Menu getMenu() {
		return Engine.menu;
	}
	
	/**
	 * Works out the top-left corner by hand from the MIDP anchor bits, then draws with anchor 0.
	 * RIGHT (0x8) subtracts the width and HCENTER (0x1) half of it, while BOTTOM (0x20) subtracts
	 * the height and VCENTER (0x2) half of it. A 12-wide region anchored RIGHT at x 124 lands at x
	 * 112.
	 */
	public static void drawRegionAligned(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, int x, int y, final int anchor) {
		if ((anchor & 0x8) != 0x0) {
			x -= width;
		}
		else if ((anchor & 0x1) != 0x0) {
			x -= width >> 1;
		}
		if ((anchor & 0x20) != 0x0) {
			y -= height;
		}
		else if ((anchor & 0x2) != 0x0) {
			y -= height >> 1;
		}
		graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, 0);
	}
	
	/**
	 * Icon n is the 12x11 cell at x 12*n of the sprite sheet, and -1 draws nothing on that side.
	 * Anchor 36 (LEFT|BOTTOM) puts the left icon's top-left at (4, 145), and anchor 40
	 * (RIGHT|BOTTOM) puts the right one at (112, 145).
	 */
	public static void drawSoftKeys(final Graphics graphics, int leftIcon, int rightIcon) {
		if (Text.swapSoftKeys) {
			final int swap = leftIcon;
			leftIcon = rightIcon;
			rightIcon = swap;
		}
		if (leftIcon != -1) {
			drawRegionAligned(graphics, Engine.spriteSheet, 12 * leftIcon, 0, 12, 11, 0, 4, 156, 36);
		}
		if (rightIcon != -1) {
			drawRegionAligned(graphics, Engine.spriteSheet, 12 * rightIcon, 0, 12, 11, 0, 124, 156, 40);
		}
	}
	
	/**
	 * progress is on a 0..256 scale and the inner bar is 108*progress>>8 pixels wide, so 128 gives
	 * 54 and 256 fills all 108. Without fullRedraw, only the frame and bar are drawn over what is
	 * already on screen.
	 */
	public static void drawProgress(final Graphics graphics, final int progress, final boolean fullRedraw) {
		if (fullRedraw) {
			graphics.setColor(13182);
			graphics.fillRect(0, 0, 128, 160);
			graphics.setFont(Font.getFont(0, 3, 8));
			Menu.drawText(graphics, Text.getString(4), 64, 30, 65, 16777215, 0);
		}
		graphics.setColor(16777215);
		graphics.drawRect(8, 69, 111, 21);
		graphics.setColor(16777215);
		graphics.fillRect(10, 71, 108 * progress >> 8, 18);
	}
	
	public static void drawLoading(final Graphics graphics) {
		graphics.setColor(13182);
		graphics.fillRect(0, 0, 128, 160);
		graphics.setFont(Font.getFont(0, 3, 16));
		Menu.drawText(graphics, Text.getString(146), 64, 40, 65, 16777215, 0);
	}
	
	/**
	 * Returns the given image when it is non-null and otherwise loads a new one. Nothing here
	 * stores the result, so the caller must keep it.
	 */
	public static Image getImageOrLoad(final int resourceId, final Image image) {
		if (image != null) {
			return image;
		}
		return loadImage(resourceId);
	}
	
	public static Image loadImage(final int resourceId) {
		final byte[] resource;
		return Image.createImage(resource = Resources.getResource(resourceId), 0, resource.length);
	}
	
	/**
	 * Takes at most one key per call, advancing keyHead with wrap-around before reading. The right
	 * soft key and -11 give gameAction 12345, a 0 release marker gives 0, and 49, 51, 55 and 57
	 * pass through unchanged. Any other code is mapped by the canvas's getGameAction. With an
	 * empty queue, keyCode and gameAction keep their last values.
	 */
	public static void pollInput() {
		if (Engine.keyHead != Engine.keyTail) {
			Engine.keyHead = ((Engine.keyHead == Engine.keyQueue.length - 1) ? 0 : (Engine.keyHead + 1));
			if ((Engine.keyCode = Engine.keyQueue[Engine.keyHead]) == Engine.softKeyRight || Engine.keyCode == -11) {
				Engine.gameAction = 12345;
				return;
			}
			if (Engine.keyCode == 0) {
				Engine.gameAction = 0;
				return;
			}
			if (Engine.keyCode == 49 || Engine.keyCode == 51 || Engine.keyCode == 55 || Engine.keyCode == 57) {
				Engine.gameAction = Engine.keyCode;
				return;
			}
			Engine.gameAction = Text.getInstance().getGameAction(Engine.keyCode);
		}
	}
	
	/**
	 * Advances keyTail with wrap-around before writing. The left soft key is stored as 53, so
	 * pollInput sees that code instead.
	 */
	public static void pushKey(int key) {
		if (++Engine.keyTail == Engine.keyQueue.length) {
			Engine.keyTail = 0;
		}
		if (key == Engine.softKeyLeft) {
			key = 53;
		}
		Engine.keyQueue[Engine.keyTail] = key;
		// A new press restarts the auto-repeat timing in canAcceptInput.
		Engine.repeatCount = 0;
	}
	
	/**
	 * Queues a 0 marker only when the released key, after the same left-soft-key mapping as
	 * pushKey, equals the newest queued code. Releasing any older key adds nothing.
	 */
	public static void releaseKey(int key) {
		if (key == Engine.softKeyLeft) {
			key = 53;
		}
		if (key == Engine.keyQueue[Engine.keyTail]) {
			if (++Engine.keyTail == Engine.keyQueue.length) {
				Engine.keyTail = 0;
			}
			Engine.keyQueue[Engine.keyTail] = 0;
		}
	}
	
	/**
	 * The first call after pushKey skips the time check and returns true. After that, calls are
	 * refused until 120 ms past the last passing call, the second passing call returns false and
	 * every later one returns true. A held key thus acts at once, again about 240 ms later, then
	 * about every 120 ms.
	 */
	public static boolean canAcceptInput(final int key, final int state) {
		final long currentTimeMillis;
		if ((currentTimeMillis = System.currentTimeMillis()) < Engine.nextRepeatTime && Engine.repeatCount != 0) {
			return false;
		}
		Engine.nextRepeatTime = currentTimeMillis + 120L;
		return ++Engine.repeatCount == 1 || Engine.repeatCount > 2;
	}
	
	public static GameScreen getStage() {
		return Engine.stage;
	}
	
	public static GameEngine getScene() {
		return Engine.scene;
	}
	
	/**
	 * Ids below 10 first release and drop any running GameEngine, then reuse the existing
	 * GameScreen or build one, with firstRun true only when no GameEngine had been running. Ids 6
	 * to 9 match no case but still drop the scene. Id 10 drops the GameScreen before building a
	 * GameEngine.
	 */
	public static void setScreen(final int screenId) {
		Engine.screenId = screenId;
		if (Engine.screenId < 10) {
			boolean firstRun = true;
			if (Engine.scene != null) {
				firstRun = false;
				Engine.scene.releaseResources();
				Engine.scene = null;
				System.gc();
			}
			if (Engine.stage == null) {
				Engine.stage = new GameScreen(firstRun);
			}
		}
		switch (Engine.screenId) {
			case 0: {
				Engine.stage.begin();
				break;
			}
			case 1: {
				Engine.stage.startIntro();
				break;
			}
			case 2: {
				Engine.stage.endGame();
				break;
			}
			case 3: {
				Engine.stage.showMainMenu();
				break;
			}
			case 4: {
				// mode is set to 2 before showMainMenu and showCharacterSelect run.
				Engine.mode = 2;
				Engine.stage.showMainMenu();
				Engine.stage.showCharacterSelect();
				break;
			}
			case 5: {
				Engine.stage.showDemoEnd();
				break;
			}
			case 10: {
				Engine.stage = null;
				System.gc();
				(Engine.scene = new GameEngine()).startLevel();
				break;
			}
		}
		if (Engine.screenId < 10 && Engine.scene != null) {
			Engine.scene = null;
		}
	}
	
	/**
	 * Entries 3 and 4 of GameScreen.buildSettings become the sound and vibration flags, where
	 * nonzero means on.
	 */
	public static void loadSettings() {
		final int[] settings;
		Settings.soundOn = ((settings = GameScreen.buildSettings())[3] != 0);
		Settings.vibrationOn = (settings[4] != 0);
	}
	
	/**
	 * Any exception from drawRGB is discarded, so a failed call leaves that area undrawn.
	 */
	public static void drawRGBSafe(final Graphics graphics, final int[] rgb, final int offset, final int scanLength, final int x, final int y, final int width, final int height, final boolean processAlpha) {
		try {
			graphics.drawRGB(rgb, 0, scanLength, x, y, width, height, true);
		}
		catch (Exception ex) {}
	}
	
	static {
		// The soft-key codes compared in pushKey, releaseKey and pollInput.
		Engine.softKeyLeft = -6;
		Engine.softKeyRight = -7;
		Engine.keyQueue = new int[10];
		Engine.keyHead = 0;
		Engine.keyTail = 0;
		Engine.keyCode = 0;
		Engine.gameAction = 0;
		Engine.repeatCount = 0;
		Engine.nextRepeatTime = 0L;
	}
}
