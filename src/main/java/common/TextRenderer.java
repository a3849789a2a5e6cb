/*
 * Lays out and draws text in four font modes whose settings live in BaseCanvas. fontModes selects
 * the system font (1), custom glyphs (0, used only while customFontsEnabled) or nothing (-1), and
 * fontSettings holds a font index and a color for each mode. The static initializer derives line
 * height, baseline and 'W' width for system-font modes. measureText and drawText apply the same
 * anchor rules: flags 1 and 8 shift x by half or the full width, and flags 32, 64 and 2 shift y.
 */
package common;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Renders text using either system fonts or custom glyph fonts.
 */
final class TextRenderer {
    /**
     * Glyph table for each custom-font mode, indexed by a character's position in charMaps.
     */
    private static Reserved[][] glyphs = new Reserved[4][];
    /**
     * Characters each custom font can draw; null means the mode has none.
     */
    private static char[][] charMaps = new char[4][];
    /**
     * Fixed advance per custom glyph; measureText removes one after the last character.
     */
    private static int[] charSpacing = new int[4];
    /**
     * Width of 'W'; half of it is the advance for spaces and missing glyphs.
     */
    public static int[] charWidths = new int[4];
    public static int[] lineHeights = new int[4];
    /**
     * Baseline offset used when flag 64 anchors text to the baseline.
     */
    private static int[] baselines = new int[4];

    static {
        // Only modes whose fontModes value is 1 get metrics; with {1, 1, 1, 0}, mode 3 keeps
        // zeros.
        for (int i = 0; i < 4; i++) {
            if (BaseCanvas.fontModes[i] == 1) {
                // fontSettings stores a (font, color) pair per mode and fontPadding a pair per
                // font, so mode 0 reads font 2 with paddings fontPadding[4] = -1 and
                // fontPadding[5] = -2.
                int fontIdx = BaseCanvas.fontSettings[i << 1];
                int pad0 = BaseCanvas.fontPadding[(fontIdx << 1)];
                int pad1 = BaseCanvas.fontPadding[(fontIdx << 1) + 1];
                // Both paddings change the line height, but only the second moves the baseline and
                // the y at which drawText draws.
                lineHeights[i] = BaseCanvas.fonts[fontIdx].getHeight() + pad1 + pad0;
                baselines[i] = BaseCanvas.fonts[fontIdx].getBaselinePosition() + pad1;
                charWidths[i] = BaseCanvas.fonts[fontIdx].charWidth('W');
            }
        }
        char[] diacritics = {
            269, 268, // č, Č
            382, 381, // ž, Ž
            367, 366, // ů, Ů
            345, 344, // ř, Ř
            233, 201,  // é, É
            224, 192,  // à, À
            243, 211,  // ó, Ó
            231, 199,  // ç, Ç
            227, 195,  // ã, Ã
            225, 193,  // á, Á
            250, 218,  // ú, Ú
            237, 205,  // í, Í
            241, 209,  // ñ, Ñ
            226, 194,  // â, Â
            234, 202,  // ê, Ê
            238, 205,  // î, Í
            244, 212,  // ô, Ô
            251, 219,  // û, Û
            246, 214,  // ö, Ö
            232, 200,  // è, È
            242, 210,  // ò, Ò
            252, 220,  // ü, Ü
            228, 196,  // ä, Ä
            245, 213,  // õ, Õ
            249, 217   // ù, Ù
        };
    }

    /**
     * Linear search. Returns -1 when custom fonts are off, the mode has no character map or the
     * character is absent.
     */
    private static int indexOfChar(int fontMode, char ch) {
        if (BaseCanvas.customFontsEnabled && charMaps[fontMode] != null) {
            for (int i = 0; i < charMaps[fontMode].length; i++) {
                if (ch == charMaps[fontMode][i]) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static int measureText(int fontMode, String text) {
        // Mode -1 is measured with the platform default font.
        if (BaseCanvas.fontModes[fontMode] == -1) {
            return Font.getDefaultFont().stringWidth(text);
        }
        // Known non-space characters add charSpacing, while spaces and unknown characters add half
        // of charWidths; with spacing 6, two known characters give 12 - 6 = 6.
        if (BaseCanvas.customFontsEnabled && BaseCanvas.fontModes[fontMode] == 0) {
            char[] chars = text.toCharArray();
            int width = 0;
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                if (c != ' ' && indexOfChar(fontMode, c) != -1) {
                    width += charSpacing[fontMode];
                } else {
                    width += (charWidths[fontMode] >> 1);
                }
            }
            return width - charSpacing[fontMode];
        }
        // In every other case, the mode's system font measures the whole string.
        int style = BaseCanvas.fontSettings[fontMode << 1];
        Font font = BaseCanvas.fonts[style];
        return font.stringWidth(text);
    }

    public static int measureWidth(int fontMode, String text, int start, int end) {
        // Measures text[0, end) with mode 1's settings.
        return measureText(1, text.substring(0, end));
    }

    public static void drawText(int fontMode, Graphics g, String text, int x, int y, int flags) {
        // Mode -1 draws nothing.
        if (BaseCanvas.fontModes[fontMode] == -1) {
            return;
        }
        if (BaseCanvas.customFontsEnabled && BaseCanvas.fontModes[fontMode] == 0) {
            // With no glyphs loaded for the mode, nothing is drawn.
            if (glyphs[fontMode] == null) {
                return;
            }
            int len = text.length();
            char[] chars = text.toCharArray();
            // Flag 1 centers and flag 8 right-aligns by moving x left by half or all of the
            // measured width.
            if ((flags & 1) > 0) {
                x -= measureText(fontMode, text) >> 1;
            } else if ((flags & 8) > 0) {
                x -= measureText(fontMode, text);
            }
            // Flag 32 lifts y by a full line, then flag 64 lifts it by the baseline, or else flag
            // 2 by half a line, so a line height of 14 with flag 2 moves y up 7.
            if ((flags & 32) > 0) {
                y -= lineHeights[fontMode];
            }
            if ((flags & 64) > 0) {
                y -= baselines[fontMode];
            } else if ((flags & 2) > 0) {
                y -= lineHeights[fontMode] >> 1;
            }
            // The clip is saved so each glyph's narrowed clip can be undone.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            for (int i = 0; i < len; i++) {
                char c = chars[i];
                if (c == ' ') {
                    x += charWidths[fontMode] >> 1;
                    continue;
                }
                int idx = indexOfChar(fontMode, c);
                if (idx == -1) {
                    // A missing character is retried in upper case unless that form is 65533.
                    char upper = Character.toUpperCase(c);
                    if (upper != 65533) {
                        c = upper;
                    }
                    idx = indexOfChar(fontMode, c);
                }
                if (idx == -1) {
                    // Fallback: draw a white box instead of the missing glyph
                    g.setColor(0xffffff);
                    // The box is inset by one pixel and advances by the same half 'W' width as a
                    // space.
                    g.fillRect(x + 1, y + 1, (charWidths[fontMode] >> 1) - 1, lineHeights[fontMode] - 1);
                    x += charWidths[fontMode] >> 1;
                    continue;
                }
                Reserved glyph = glyphs[fontMode][idx];
                // The clip is narrowed to the glyph cell for the draw and then restored from the
                // saved values.
                g.clipRect(x, y, 0, lineHeights[fontMode]);
                g.drawImage(null, x, y, 20);
                g.setClip(clipX, clipY, clipW, clipH);
                x += charSpacing[fontMode];
            }
            return;
        }
        // The system path repeats the anchor rules using the font's own width, then draws at
        // TOP|LEFT.
        int fontIdx = BaseCanvas.fontSettings[fontMode << 1];
        Font font = BaseCanvas.fonts[fontIdx];
        if ((flags & 1) > 0) {
            x -= font.stringWidth(text) >> 1;
        } else if ((flags & 8) > 0) {
            x -= font.stringWidth(text);
        }
        if ((flags & 32) > 0) {
            y -= lineHeights[fontMode];
        }
        if ((flags & 64) > 0) {
            y -= baselines[fontMode];
        } else if ((flags & 2) > 0) {
            y -= lineHeights[fontMode] >> 1;
        }
        // A color of -1 keeps the caller's current color.
        int textColor = BaseCanvas.fontSettings[(fontMode << 1) + 1];
        if (textColor != -1) {
            g.setColor(textColor);
        }
        g.setFont(font);
        // The font's second padding is added to y, matching the baseline derived in the static
        // initializer.
        g.drawString(text, x, y + BaseCanvas.fontPadding[(fontIdx << 1) + 1], 20);
    }
}
