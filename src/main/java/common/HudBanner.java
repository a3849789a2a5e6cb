package common;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a text line with a red marker below its start.
 */
public final class HudBanner {
    /**
     * The end index 0 measures an empty prefix, so textWidth is 0 and the marker starts at x 2.
     */
    public static void drawBanner(Graphics g, int x, int y) {
        String text = "";
        int textWidth = TextRenderer.measureWidth(1, text, 0, 0);
        g.setColor(0xFFFFFF);
        TextRenderer.drawText(1, g, text, 2, y, 20);
        g.setColor(0xFF0000);
        // The marker is one font-1 'W' wide and 2 px tall, placed one font-1 line below the text.
        g.fillRect(textWidth + 2, y + TextRenderer.lineHeights[1], TextRenderer.charWidths[1], 2);
    }
}
