/*
 * Keeps the fight HUD state (clock digits, two bars scaled to pixels, heart counts) and draws it.
 * setValues sets everything at once. update changes the clock and hearts and slides the bars
 * toward new targets, one step per call. paint then draws the clock box, bars, heart cells and
 * both head images from the stored state. In game mode 3, update also raises the right bar and can
 * restore the CPU player's health to 68. The static block derives every size from barHeight and
 * loads the digit strip and head sprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws the fight HUD on a 128-pixel-wide screen. dirtyFlags bits: 0x1 clock, 0x2 left bar, 0x4
 * right bar, 0x8 left hearts, 0x10 right hearts, 0x20 frame.
 */
public final class Hud {
	private static Image numbersImage;
	/**
	 * Frames of 44x10 pixels. headWidths gives the width used to centre each frame over its bar.
	 */
	private static Sprite headSprite;
	private static final int cellSize;
	private static final int cellStep;
	/**
	 * Bar fill in pixels for the left and right side, from 0 to barHeight - 2 = 44.
	 */
	private static int[] barValues = new int[2];
	private static int[] clockDigits = new int[2];
	private static int[] heartCounts = new int[2];
	private static final int barHeight;
	private static final int rowHeight;
	/**
	 * 0 in compact mode and 8 otherwise. Every y coordinate in paint adds it.
	 */
	private static int yOffset;
	private static int dirtyFlags;
	private static int cellCount;
	private static int refillTicks;
	private static int[] headWidths;
	public static final int panelHeight;
	
	public static void markAllDirty() {
		dirtyFlags = -1;
	}
	
	/**
	 * Scales both bars from a 0..68 value to pixels with value * 44 / 68 in integer arithmetic, so
	 * 34 gives 22 and 68 gives 44. cellCount sets how many heart cells each side draws. Here the
	 * bars jump straight to the new values instead of sliding.
	 */
	public static void setValues(final int leftBar, final int rightBar, final int cellCount, final int leftHearts, final int rightHearts) {
		Hud.barValues[0] = leftBar * (Hud.barHeight - 2) / 68;
		Hud.barValues[1] = rightBar * (Hud.barHeight - 2) / 68;
		Hud.cellCount = cellCount;
		Hud.heartCounts[0] = leftHearts;
		Hud.heartCounts[1] = rightHearts;
		Hud.dirtyFlags = -1;
	}
	
	public static void update(final int timeTens, final int timeUnits, final int leftBar, final int rightBar, final int leftHearts, final int rightHearts) {
		// Same 0..68 to 0..44 scaling as setValues, but here the results are targets the bars move
		// toward.
		final int leftTarget = leftBar * (Hud.barHeight - 2) / 68;
		final int rightTarget = rightBar * (Hud.barHeight - 2) / 68;
		if (timeTens != Hud.clockDigits[0] || timeUnits != Hud.clockDigits[1]) {
			Hud.clockDigits[0] = timeTens;
			Hud.clockDigits[1] = timeUnits;
			Hud.dirtyFlags |= 0x1;
		}
		// The left bar drains 2 pixels per call, clamped at its target, and marks itself for redraw.
		if (Hud.barValues[0] > leftTarget && Hud.barValues[0] > 0) {
			Hud.barValues[0] -= 2;
			if (Hud.barValues[0] < leftTarget) {
				Hud.barValues[0] = leftTarget;
			}
			Hud.dirtyFlags |= 0x2;
		}
		if (Hud.barValues[1] > rightTarget && Hud.barValues[1] > 0) {
			Hud.barValues[1] -= 2;
			if (Hud.barValues[1] < rightTarget) {
				Hud.barValues[1] = rightTarget;
			}
		}
		// In mode 3 the right bar also climbs 3 pixels per call, capped at 44, and a climb can
		// pass its target. From 40 toward 42 it reaches 43. The next call drains it by 2 to 41,
		// clamps it back to 42 and counts its first refill tick.
		if (GameEngine.gameMode == 3) {
			if (Hud.barValues[1] < rightTarget) {
				Hud.barValues[1] += 3;
				if (Hud.barValues[1] > Hud.barHeight - 2) {
					Hud.barValues[1] = Hud.barHeight - 2;
				}
			}
			// While the right bar holds its target, the 12th consecutive call sets a health of 68
			// unless the current move is jumpMove. In that case the count keeps rising and fires
			// on the first call with another move. Any mismatch restarts the count.
			if (Hud.barValues[1] == rightTarget) {
				if (++Hud.refillTicks > 11 && Engine.cpuPlayer.getCurrentIndex() != Engine.cpuPlayer.jumpMove) {
					Engine.cpuPlayer.setHealth(68);
					Hud.refillTicks = 0;
				}
			}
			else {
				Hud.refillTicks = 0;
			}
		}
		// Heart counts are copied as given. paint fills a cell whenever its index is below the
		// count, so values above cellCount just fill every cell.
		if (Hud.heartCounts[0] != leftHearts) {
			Hud.dirtyFlags |= 0x8;
			Hud.heartCounts[0] = leftHearts;
		}
		if (Hud.heartCounts[1] != rightHearts) {
			Hud.dirtyFlags |= 0x10;
			Hud.heartCounts[1] = rightHearts;
		}
	}
	
	/**
	 * A null graphics returns before any state changes. Setting dirtyFlags to -1 first makes every
	 * section redraw on each call, whatever update marked. compact draws only the right bar and
	 * its frame near the right edge at yOffset 0. The full panel adds the background, clock, left
	 * bar, hearts and heads at yOffset 8.
	 */
	public static void paint(final Graphics graphics, final int color, final boolean compact) {
		if (graphics == null) {
			return;
		}
		Hud.dirtyFlags = -1;
		if (compact) {
			Hud.yOffset = 0;
		}
		else {
			Hud.yOffset = 8;
		}
		// Each frame is a dark rectangle with a light one drawn one pixel right and down, leaving
		// the dark edge visible along the top and left.
		if ((Hud.dirtyFlags & 0x20) != 0x0) {
			if (!compact) {
				graphics.setColor(color);
				graphics.fillRect(0, 0, 128, Hud.panelHeight);
				graphics.setColor(3355443);
				graphics.fillRect(53, 4 + Hud.yOffset, 21, 16);
				graphics.setColor(14540253);
				graphics.fillRect(54, 4 + Hud.yOffset + 1, 21, 16);
				graphics.setColor(3355443);
				// With barHeight 46, the left frame starts at x 48 - 46 = 2 and spans 45 pixels to
				// x 46. The right frame starts at x 80.
				graphics.fillRect(48 - Hud.barHeight, 4 + Hud.yOffset, Hud.barHeight - 1, Hud.rowHeight - 1);
				graphics.setColor(14540253);
				graphics.fillRect(49 - Hud.barHeight, 4 + Hud.yOffset + 1, Hud.barHeight - 1, Hud.rowHeight - 1);
				graphics.setColor(3355443);
				graphics.fillRect(80, 4 + Hud.yOffset, Hud.barHeight - 1, Hud.rowHeight - 1);
				graphics.setColor(14540253);
				graphics.fillRect(81, 4 + Hud.yOffset + 1, Hud.barHeight - 1, Hud.rowHeight - 1);
			}
			else {
				graphics.setColor(3355443);
				// The compact frame starts at x 128 - 46 - 5 = 77, and its light rectangle covers
				// x 78 to 122.
				graphics.fillRect(128 - Hud.barHeight - 4 - 1, 4 + Hud.yOffset, Hud.barHeight - 1, Hud.rowHeight - 1);
				graphics.setColor(14540253);
				graphics.fillRect(128 - Hud.barHeight - 4, 4 + Hud.yOffset + 1, Hud.barHeight - 1, Hud.rowHeight - 1);
			}
		}
		if ((Hud.dirtyFlags & 0x1) != 0x0 && !compact) {
			graphics.setColor(8490416);
			graphics.fillRect(54, 4 + Hud.yOffset + 1, 20, 15);
			// numbersImage is a strip of 8-pixel cells. Drawing it at clipX - 8*v shows cell v
			// inside the 8-pixel clip: v = 3 draws at 32, so the clip at 56 shows image columns
			// 24..31. The left cell shows clockDigits[0] and the right shows clockDigits[1]. Above
			// 9, both clips show cell 9 (56 + 16 = 64 + 8 = 72).
			if (Hud.clockDigits[0] > 9) {
				graphics.setClip(56, 4 + Hud.yOffset + 1, 8, 14);
				graphics.drawImage(Hud.numbersImage, -16, 4 + Hud.yOffset + 1, 20);
				graphics.setClip(64, 4 + Hud.yOffset + 1, 8, 14);
				graphics.drawImage(Hud.numbersImage, -8, 4 + Hud.yOffset + 1, 20);
			}
			else {
				graphics.setClip(56, 4 + Hud.yOffset + 1, 8, 14);
				graphics.drawImage(Hud.numbersImage, 56 - 8 * Hud.clockDigits[0], 4 + Hud.yOffset + 1, 20);
				graphics.setClip(64, 4 + Hud.yOffset + 1, 8, 14);
				graphics.drawImage(Hud.numbersImage, 64 - 8 * Hud.clockDigits[1], 4 + Hud.yOffset + 1, 20);
			}
			graphics.setClip(0, 0, 128, 160);
		}
		// The left bar grows leftward from x 46. The fill covers x 47 - v to 46 and the empty part
		// covers x 3 to 46 - v. With v = 22, the fill is x 25..46 and the empty part x 3..24. A
		// darker band along the top of each part shades it.
		if ((Hud.dirtyFlags & 0x2) != 0x0 && !compact) {
			graphics.setColor(65280);
			graphics.fillRect(47 - Hud.barValues[0], 4 + Hud.yOffset + 1, Hud.barValues[0], Hud.rowHeight - 2);
			graphics.setColor(32512);
			graphics.fillRect(47 - Hud.barValues[0], 4 + Hud.yOffset + 1, Hud.barValues[0], 2);
			graphics.setColor(16711680);
			graphics.fillRect(47 - Hud.barHeight + 2, 4 + Hud.yOffset + 1, Hud.barHeight - 2 - Hud.barValues[0], Hud.rowHeight - 2);
			graphics.setColor(8323072);
			graphics.fillRect(47 - Hud.barHeight + 2, 4 + Hud.yOffset + 1, Hud.barHeight - 2 - Hud.barValues[0], 3);
		}
		// The right bar mirrors the left, filling rightward from x 81 with the empty part after
		// it. v = 22 fills x 81..102 and leaves 103..124 empty.
		if ((Hud.dirtyFlags & 0x4) != 0x0 && !compact) {
			graphics.setColor(65280);
			graphics.fillRect(81, 4 + Hud.yOffset + 1, Hud.barValues[1], Hud.rowHeight - 2);
			graphics.setColor(32512);
			graphics.fillRect(81, 4 + Hud.yOffset + 1, Hud.barValues[1], 2);
			graphics.setColor(16711680);
			graphics.fillRect(81 + Hud.barValues[1], 4 + Hud.yOffset + 1, Hud.barHeight - 2 - Hud.barValues[1], Hud.rowHeight - 2);
			graphics.setColor(8323072);
			graphics.fillRect(81 + Hud.barValues[1], 4 + Hud.yOffset + 1, Hud.barHeight - 2 - Hud.barValues[1], 3);
		}
		else if ((Hud.dirtyFlags & 0x4) != 0x0 && compact) {
			graphics.setColor(65280);
			graphics.fillRect(128 - Hud.barHeight - 4, 4 + Hud.yOffset + 1, Hud.barValues[1], Hud.rowHeight - 2);
			graphics.setColor(32512);
			graphics.fillRect(128 - Hud.barHeight - 4, 4 + Hud.yOffset + 1, Hud.barValues[1], 2);
			graphics.setColor(16711680);
			graphics.fillRect(128 - Hud.barHeight - 4 + Hud.barValues[1], 4 + Hud.yOffset + 1, Hud.barHeight - 2 - Hud.barValues[1], Hud.rowHeight - 2);
			graphics.setColor(8323072);
			graphics.fillRect(128 - Hud.barHeight - 4 + Hud.barValues[1], 4 + Hud.yOffset + 1, Hud.barHeight - 2 - Hud.barValues[1], 3);
		}
		// Left heart cells run leftward from x 44 in steps of cellStep (44, 36, 28, ...), just
		// under the bar row at y 4 + yOffset + 7 + 2. Cell i is filled when i is below
		// heartCounts[0] and drawn as an empty slot otherwise.
		if ((Hud.dirtyFlags & 0x8) != 0x0 && !compact) {
			for (int i = 0; i < Hud.cellCount; ++i) {
				if (i < Hud.heartCounts[0]) {
					graphics.setColor(8323072);
					graphics.fillRect(48 - Hud.cellSize - i * Hud.cellStep, 4 + Hud.yOffset + Hud.rowHeight + 2, Hud.cellSize, Hud.cellSize);
					graphics.setColor(16752800);
					graphics.fillRect(48 - Hud.cellSize - i * Hud.cellStep + 1, 4 + Hud.yOffset + Hud.rowHeight + 3, Hud.cellSize - 1, Hud.cellSize - 1);
					graphics.setColor(16711680);
					graphics.fillRect(48 - Hud.cellSize - i * Hud.cellStep + 1, 4 + Hud.yOffset + Hud.rowHeight + 3, Hud.cellSize - 2, Hud.cellSize - 2);
				}
				else {
					graphics.setColor(3355443);
					graphics.fillRect(48 - Hud.cellSize - i * Hud.cellStep, 4 + Hud.yOffset + Hud.rowHeight + 2, Hud.cellSize - 1, Hud.cellSize - 1);
					graphics.setColor(14540253);
					graphics.fillRect(48 - Hud.cellSize - i * Hud.cellStep + 1, 4 + Hud.yOffset + Hud.rowHeight + 3, Hud.cellSize - 1, Hud.cellSize - 1);
					graphics.setColor(8490416);
					graphics.fillRect(48 - Hud.cellSize - i * Hud.cellStep + 1, 4 + Hud.yOffset + Hud.rowHeight + 3, Hud.cellSize - 2, Hud.cellSize - 2);
				}
			}
		}
		// Right heart cells run rightward from x 80 (80, 88, 96, ...) and are filled from
		// heartCounts[1] the same way.
		if ((Hud.dirtyFlags & 0x10) != 0x0 && !compact) {
			for (int j = 0; j < Hud.cellCount; ++j) {
				if (j < Hud.heartCounts[1]) {
					graphics.setColor(8323072);
					graphics.fillRect(80 + j * Hud.cellStep, 4 + Hud.yOffset + Hud.rowHeight + 2, Hud.cellSize, Hud.cellSize);
					graphics.setColor(16752800);
					graphics.fillRect(80 + j * Hud.cellStep + 1, 4 + Hud.yOffset + Hud.rowHeight + 3, Hud.cellSize - 1, Hud.cellSize - 1);
					graphics.setColor(16711680);
					graphics.fillRect(80 + j * Hud.cellStep + 1, 4 + Hud.yOffset + Hud.rowHeight + 3, Hud.cellSize - 2, Hud.cellSize - 2);
				}
				else {
					graphics.setColor(3355443);
					graphics.fillRect(80 + j * Hud.cellStep, 4 + Hud.yOffset + Hud.rowHeight + 2, Hud.cellSize - 1, Hud.cellSize - 1);
					graphics.setColor(14540253);
					graphics.fillRect(80 + j * Hud.cellStep + 1, 4 + Hud.yOffset + Hud.rowHeight + 3, Hud.cellSize - 1, Hud.cellSize - 1);
					graphics.setColor(8490416);
					graphics.fillRect(80 + j * Hud.cellStep + 1, 4 + Hud.yOffset + Hud.rowHeight + 3, Hud.cellSize - 2, Hud.cellSize - 2);
				}
			}
		}
		if (!compact) {
			Hud.headSprite.setFrame(GameEngine.getHeadIndex(0));
			// Each head sprite is centred over its bar using its frame width from headWidths, so
			// getHeadIndex must return 0..7. A width of 33 gives x 9 on the left and 85 on the
			// right.
			Hud.headSprite.setPosition(49 - Hud.barHeight + (Hud.barHeight - Hud.headWidths[GameEngine.getHeadIndex(0)] >> 1), 1);
			Hud.headSprite.paint(graphics);
			Hud.headSprite.setFrame(GameEngine.getHeadIndex(1));
			Hud.headSprite.setPosition(78 + Hud.barHeight - Hud.headWidths[GameEngine.getHeadIndex(1)] - (Hud.barHeight - Hud.headWidths[GameEngine.getHeadIndex(1)] >> 1), 1);
			Hud.headSprite.paint(graphics);
		}
		// Cleared after drawing, so update's marks start fresh for the next frame.
		Hud.dirtyFlags = 0;
	}
	
	static {
		Hud.numbersImage = null;
		Hud.headSprite = null;
		// barHeight is assigned inside this expression before cellSize divides it, giving 46 and
		// 46 / 11 = 4. cellStep adds a 4-pixel gap, so cells sit 8 pixels apart.
		cellSize = (barHeight = Math.max(46, 22)) / 11;
		cellStep = Hud.cellSize + 4;
		Hud.barValues[0] = 0;
		Hud.barValues[1] = 0;
		Hud.clockDigits[0] = 0;
		Hud.clockDigits[1] = 0;
		Hud.heartCounts[0] = 0;
		Hud.heartCounts[1] = 0;
		Hud.yOffset = 0;
		Hud.dirtyFlags = 0;
		Hud.cellCount = 0;
		Hud.refillTicks = 0;
		// Centring width for each head frame, indexed by GameEngine.getHeadIndex, which must
		// therefore stay within 0..7.
		Hud.headWidths = new int[] { 33, 30, 44, 34, 37, 37, 23, 19 };
		// 46 / 6 = 7 pixels of bar row, which makes panelHeight 12 + 7 + 2 + 4 = 25.
		rowHeight = Hud.barHeight / 6;
		panelHeight = 12 + Hud.rowHeight + 2 + Hud.cellSize;
		// If a load fails, the message is printed. Any image loaded before the failure is kept,
		// and the rest of the fields stay null.
		try {
			Hud.numbersImage = Engine.loadImage(65540);
			final Image image = Engine.loadImage(65537);
			Hud.headSprite = new Sprite(image, 44, 10);
		}
		catch (Exception ex) {
			System.out.println("Failed loading: /vf_numbers.png");
		}
	}
}
