/*
 * Draws and drives a framed, paged menu on a MIDP Graphics surface. Entries registered through
 * addEntry, addTextEntry or addGroupEntry are stored in a Vector and numbered by page. openMenu
 * loads one of them into one of three display modes: wrapped text (listMode 0), a plain item list
 * (1) or option rows (2). It then recalculates the layout and pushes the page being left onto a
 * 16-slot history ring that goBack unwinds. Option choices, link targets, disabled items and saved
 * cursors are kept in 32-slot arrays indexed by page. draw repaints only the regions flagged in
 * paintFlags and shares scrolling state for over-wide option values with GameScreen.
 */
package unnamed;

import java.util.Vector;

import common.Platform;
import common.Text;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {

    /**
     * When true, draw forces listMode to 0 and then renders option rows as a table: every row uses
     * unselected styling and always shows its first value column. Because listMode stays 0
     * afterwards, moveUp and moveDown scroll by line rather than moving the cursor.
     */
    public boolean showTable;

    /**
     * Screen position of the frame's top-left corner; every other coordinate here is relative to
     * it.
     */
    private int originX;
    private int originY;
    private int menuWidth;
    /**
     * Height without the bottom image row; getHeight adds that row on top.
     */
    private int menuHeight;
    /**
     * Width of the left column image (topBarImage); the text area starts this far from originX.
     */
    private int leftImageWidth;
    /**
     * X offset where the right column image (bottomBarImage) begins; this is the right edge of the
     * text area.
     */
    private int textRight;
    /**
     * Height of the top border tile row; item rows and side columns start below it.
     */
    private int topBorder;
    /**
     * Y offset of the bottom image row, relative to originY. updateMetrics sets it,
     * recalculateLayout may shrink it, and draw shifts it temporarily.
     */
    private int bottomLimit;
    /**
     * Subtracted from the text-area width both when wrapping text and when placing columns.
     */
    private int layoutPadding;
    private int bottomPadding;
    /**
     * Set through setFramed; recalculateLayout then sizes bottomLimit to the item count instead of
     * the full menu height.
     */
    private boolean autoLayout;
    private javax.microedition.lcdui.Font titleFont;
    private javax.microedition.lcdui.Font itemFont;
    private javax.microedition.lcdui.Font selectedFont;
    private javax.microedition.lcdui.Font disabledFont;
    private int normalColor;
    private int itemColor;
    private int selectedColor;
    private int disabledColor;
    /**
     * Bit masks for drawStyledText: 1 adds a shadow, 2 an outline, 4 moves the text up-left and 8
     * moves it down-right.
     */
    private int titleStyle;
    private int itemStyle;
    private int selectedStyle;
    private int disabledStyle;
    private String title;
    /**
     * After openMenu, setWrappedText or setOptionValues, at most one of these three content arrays
     * is non-null; listMode says which one draw reads.
     */
    private String[] wrappedLines;
    private String[] plainItems;
    /**
     * Each row holds a label followed by its possible values.
     */
    private String[][] optionValues;
    /**
     * Element i is either a String[] (label then items) or a String[][] (label row then option
     * rows); openMenu tells them apart with instanceof.
     */
    private Vector entries;
    /**
     * Cursor of each page, stored when openMenu leaves the page with history pushed, and restored
     * when the page is opened again.
     */
    private byte[] savedCursors;
    /**
     * Flat pairs per page, [item, targetPage, item, targetPage, ...], read by getLink.
     */
    private byte[][] pairValues;
    /**
     * Item indexes per page that cannot be selected, stored as bytes.
     */
    private byte[][] disabledIndexes;
    /**
     * Per page, the chosen value index of each option row; index 0 is the first value after the
     * label.
     */
    private byte[][] optionStates;
    private int currentPage;
    /**
     * Index that the next added entry receives; addGroupEntry also uses it as the page slot in
     * optionStates.
     */
    private int entryCount;
    /**
     * Ring of pages to return to. historyTop points at the most recent push, and historyTop ==
     * historyBase means the ring is empty.
     */
    private byte[] history;
    private int historyTop;
    private int historyBase;
    /**
     * Index of the first row shown.
     */
    private int scrollOffset;
    private int itemCount;
    /**
     * Number of rows that fit between the title and bottomLimit, computed by recalculateLayout.
     */
    private int visibleCount;
    private int lineGap;
    private int listMode;
    /**
     * Row index of the highlight in list modes; in text mode it does not move.
     */
    private int cursor;
    private boolean repaintNeeded;
    /**
     * Only setShown sets this and nothing here clears it, so from then on getPaintFlags returns -1
     * and every draw repaints everything.
     */
    private boolean layoutDirty;
    /**
     * Bits 1, 2 and 4 cover the top-left corner, top tiles and top-right image; 8, 0x10 and 0x20
     * the left column, fill and right column; 0x40, 0x80 and 0x100 the bottom-left image, bottom
     * tiles and bottom-right image.
     */
    private int paintFlags;     // Dirty flags: which regions (corners, borders, fill) need redraw.
    private boolean wrapAround; // Allow scrolling from last item to first and vice versa.
    private boolean wrapFlag;   // Wrap condition for scrolling plain text pages.

    // Menu background images
    private static Image cornerImage;
    /**
     * These images are static, so they are shared by every Menu instance and setImages on one menu
     * changes all of them.
     */
    private static Image borderTile;
    private static Image rightBorderImage;
    private static Image topBarImage;
    private static Image fillImage;
    private static Image bottomBarImage;
    private static Image bottomLeftImage;
    private static Image bottomTile;
    private static Image bottomRightImage;
    private static Image scrollUpImage;
    private static Image scrollDownImage;

    /**
     * Sets up 32 page slots and a 16-entry history ring, then default fonts, colours and styles.
     * Colours are RGB: 0xFFFFFF for the title, 0xC0C0C0 for items, 0xFFFF00 for the selection and
     * 0x303030 for disabled items. Styles give the title a shadow and outline, items an outline,
     * the selection a shadow and outline shifted up-left, and disabled items plain text.
     * setSize(96, 128) is last because updateMetrics needs the width and height.
     */
    public Menu() {
        this.entries = new Vector();
        this.optionStates = new byte[32][];
        this.pairValues = new byte[32][];
        this.disabledIndexes = new byte[32][];
        this.savedCursors = new byte[32];
        this.history = new byte[16];
        this.clearEntries();
        this.titleFont = getFontForStyle(2);
        this.itemFont = getFontForStyle(3);
        this.selectedFont = getFontForStyle(3);
        this.disabledFont = getFontForStyle(3);
        this.normalColor = 16777215;
        this.itemColor = 12632256;
        this.selectedColor = 16776960;
        this.disabledColor = 3158064;
        this.titleStyle = 3;
        this.itemStyle = 2;
        this.selectedStyle = 7;
        this.disabledStyle = 0;
        this.lineGap = 2;
        this.setSize(96, 128);
    }

    public final void clearEntries() {
        this.entries.removeAllElements();
        this.entryCount = 0;
    }

    /**
     * The argument is not read; afterwards text pages stop at their first and last line.
     */
    public final void clearWrapFlag(boolean dummy) {
        this.wrapFlag = false;
    }

    /**
     * wrapAround becomes true whatever enable holds. skipDisabledForward and moveUp then jump
     * between the last and first item.
     */
    public final void setLooping(boolean enable) {
        this.wrapAround = true;
    }

    /**
     * Throws NullPointerException for a page that never got an option-state array, that is, any
     * page not added by addGroupEntry with two or more rows.
     */
    public final int getValue(int page, int menuItem) {
        return this.optionStates[page][menuItem];
    }

    /**
     * The parameters are not read; it writes zero into the first option state of page 6, the slot
     * addGroupEntry also zeroes in demo builds.
     */
    public final void setValue(int page, int menuItem, int value) {
        this.optionStates[6][0] = 0;
    }

    /**
     * Returns the live array, so changes made by the caller show up in the menu and the other way
     * round.
     */
    public final byte[] getValues(int menuItem) {
        return this.optionStates[menuItem];
    }

    /**
     * Stores the caller's array itself; later moveLeft and moveRight calls change that array.
     */
    public final void setValues(int menuItem, byte[] state) {
        this.optionStates[menuItem] = state;
    }

    public final void setShown(boolean dummy) {
        this.layoutDirty = true;
    }

    public final void setRedraw(boolean dummy) {
        this.repaintNeeded = true;
    }

    public final void setNormalColor(int color) {
        this.normalColor = color;
    }

    public final void setItemColor(int color) {
        this.itemColor = color;
    }

    public final void setSelectedColor(int color) {
        this.selectedColor = color;
    }

    public final void setDisabledColor(int color) {
        this.disabledColor = color;
    }

    public final int getTop() {
        return this.originY;
    }

    public final int getWidth() {
        return this.menuWidth;
    }

    /**
     * For example, a menu height of 128 with an 8-pixel bottom tile reports 136.
     */
    public final int getHeight() {
        if (Menu.bottomTile == null) {
            return this.menuHeight;
        }
        return this.menuHeight + Menu.bottomTile.getHeight();
    }

    public final void setPosition(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    public final void setSize(int width, int height) {
        this.menuWidth = width;
        this.menuHeight = height;
        this.updateMetrics();
    }

    /**
     * Only affects the next recalculateLayout, which runs when content is set or a page is opened.
     */
    public final void setFramed(boolean enable) {
        this.autoLayout = enable;
        this.updateMetrics();
    }

    public final int getSelection() {
        return this.cursor;
    }

    /**
     * Scrolls only when the cursor lies past the first window. With 10 items and 4 visible,
     * position 5 makes 5 the top row, while position 8 clamps the offset to 6 so the last window
     * is full. A disabled target then moves forward to the next selectable item.
     */
    public final void setCursor(int cursorPos) {
        this.cursor = cursorPos;

        // Adjust scroll offset to keep cursor visible
        if (cursorPos >= this.visibleCount) {
            if (cursorPos <= this.itemCount - this.visibleCount) {
                this.scrollOffset = cursorPos;
            } else {
                this.scrollOffset = this.itemCount - this.visibleCount;
            }
        }

        // Skip disabled items going forward
        if (!this.isSelectable(this.currentPage, cursorPos)) {
            this.skipDisabledForward();
        }
    }

    /**
     * Always steps at least once, then keeps stepping until the item is selectable. When the
     * cursor steps one row past the bottom of the window, the window scrolls by exactly one row.
     * Wrapping to item 0 happens only with wrapAround and resets the scroll to the top.
     */
    private void skipDisabledForward() {
        do {
            if (this.cursor < this.itemCount - 1) {
                ++this.cursor;
            } else if (this.wrapAround) {
                this.cursor = 0;
                this.scrollOffset = 0;
            }
            if (this.cursor - this.scrollOffset == this.visibleCount) {
                ++this.scrollOffset;
            }
        } while (!this.isSelectable(this.currentPage, this.cursor));
    }

    /**
     * A linear scan of the page's disabled list; a page with no list has every item selectable.
     */
    private boolean isSelectable(int page, int menuItem) {
        if (this.disabledIndexes[page] != null) {
            for (int i = 0; i < this.disabledIndexes[page].length; ++i) {
                if (this.disabledIndexes[page][i] == menuItem) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Appends the index, growing the array by one; an index already present is ignored. The third
     * argument is not read.
     */
    public final void disableItem(int page, int menuItem, boolean dummy) {
        if (this.disabledIndexes[page] == null) {
            this.disabledIndexes[page] = new byte[1];
            this.disabledIndexes[page][0] = (byte) menuItem;
        } else {
            for (int i = 0; i < this.disabledIndexes[page].length; ++i) {
                if (this.disabledIndexes[page][i] == menuItem) {
                    return;
                }
            }
            final byte[] grown = new byte[this.disabledIndexes[page].length + 1];
            for (int j = 0; j < this.disabledIndexes[page].length; ++j) {
                grown[j] = this.disabledIndexes[page][j];
            }
            grown[grown.length - 1] = (byte) menuItem;
            this.disabledIndexes[page] = grown;
        }
    }

    /**
     * Scans only the even (key) slots and returns the value of the first match, or -1 when the
     * page has no matching pair. followLink treats a value of -2 as going back.
     */
    public final int getLink(int page, int pairedIndex) {
        if (this.pairValues[page] != null) {
            for (int i = 0; i < this.pairValues[page].length; i += 2) {
                if (this.pairValues[page][i] == pairedIndex) {
                    return this.pairValues[page][i + 1];
                }
            }
        }
        return -1;
    }

    /**
     * getLink returns the first pair whose key matches, and the loop below rewrites the value of
     * every matching pair, so getLink returns the most recent val.
     */
    public final void setLink(int page, int pairedIndex, int val) {
        if (this.pairValues[page] == null) {
            this.pairValues[page] = new byte[2];
            this.pairValues[page][0] = (byte) pairedIndex;
            this.pairValues[page][1] = (byte) val;
        }
        for (int i = 0; i < this.pairValues[page].length; i += 2) {
            if (this.pairValues[page][i] == pairedIndex) {
                this.pairValues[page][i + 1] = (byte) val;
            }
        }
        final byte[] grown = new byte[this.pairValues[page].length + 2];
        for (int j = 0; j < this.pairValues[page].length; ++j) {
            grown[j] = this.pairValues[page][j];
        }
        grown[grown.length - 2] = (byte) pairedIndex;
        grown[grown.length - 1] = (byte) val;
        this.pairValues[page] = grown;
    }

    /**
     * A link of -2 goes back through history; any other value is opened as a page index, with the
     * current page pushed so goBack can return to it.
     */
    public final void followLink() {
        final int selected = this.getLink(this.currentPage, this.cursor);
        if (selected == -2) {
            this.goBack();
            return;
        }
        this.openMenu(selected, true);
    }

    /**
     * The arguments are not read; the horizontal padding becomes 8 and the bottom padding 0.
     */
    public final void setLayoutPadding(int horizontal, int vertical) {
        this.layoutPadding = 8;
        this.bottomPadding = 0;
    }

    /**
     * Array order: 0 top-left corner, 1 top tile, 2 top-right, 3 left column, 4 fill, 5 right
     * column, 6 bottom-left, 7 bottom tile, 8 bottom-right. Indexes 0 to 8 must exist.
     */
    public final void setImages(Image[] imgs) {
        Menu.cornerImage = imgs[0];
        Menu.borderTile = imgs[1];
        Menu.rightBorderImage = imgs[2];
        Menu.topBarImage = imgs[3];
        Menu.fillImage = imgs[4];
        Menu.bottomBarImage = imgs[5];
        this.updateMetrics();
        Menu.bottomLeftImage = imgs[6];
        Menu.bottomTile = imgs[7];
        Menu.bottomRightImage = imgs[8];
    }

    public final void setScrollUpImage(Image img) {
        Menu.scrollUpImage = img;
    }

    public final void setScrollDownImage(Image img) {
        Menu.scrollDownImage = img;
    }

    /**
     * -1 sets every bit, which means a full repaint is pending.
     */
    public final int getPaintFlags() {
        if (!this.layoutDirty && !this.repaintNeeded) {
            return this.paintFlags;
        }
        return -1;
    }

    public final void setTitle(String titleStr) {
        this.title = titleStr;
    }

    /**
     * The three content fields are exclusive, so the other two are cleared before the lines are
     * built.
     */
    public final void setWrappedText(String text) {
        this.plainItems = null;
        this.optionValues = null;

        // Word-wrap text to fit within menu width
        final int maxWidth = this.textRight - this.leftImageWidth - this.layoutPadding;
        final javax.microedition.lcdui.Font font = this.itemFont;
        String[] result;
        if (text == null) {
            result = null;
        } else {
            final Vector vector = new Vector();
            final StringBuffer stringBuffer = new StringBuffer();
            final StringBuffer lineBuffer = new StringBuffer();
            int lineWidth = 0;
            final int length = text.length();
            for (int i = 0; i < length; ++i) {
                char c;
                // Line breaks are kept out of the word buffer; they only end words and lines.
                if ((c = text.charAt(i)) != '\n' && c != '\r') {
                    stringBuffer.append(c);
                }
                // A word ends at a space, a line break or the end of the text. It also ends when a
                // single word on an empty line grows wider than the line, which forces a mid-word
                // break.
                if (c == ' ' || c == '\n' || c == '\r' || i == length - 1 || (lineWidth == 0 && font.stringWidth(stringBuffer.toString()) > maxWidth)) {
                    final String substring = stringBuffer.toString();
                    stringBuffer.delete(0, stringBuffer.length());
                    final int stringWidth;
                    if ((stringWidth = font.stringWidth(substring)) + lineWidth >= maxWidth) {
                        vector.addElement(lineBuffer.toString());
                        lineBuffer.setLength(0);
                        lineWidth = 0;
                    }
                    lineBuffer.append(substring);
                    lineWidth += stringWidth;
                    // The end of the text is treated as a newline so the last line is emitted. A
                    // '\r' ends a word but does not end the line.
                    if (i == length - 1) {
                        c = '\n';
                    }
                    if (c == '\n') {
                        vector.addElement(lineBuffer.toString());
                        lineBuffer.setLength(0);
                        lineWidth = 0;
                    }
                }
            }
            final String[] lines = new String[vector.size()];
            vector.copyInto(lines);
            result = lines;
        }
        this.wrappedLines = result;
        // Null text leaves listMode and the layout unchanged.
        if (text != null) {
            this.listMode = 0;
            this.recalculateLayout();
        } else {
            this.wrappedLines = null;
        }
        this.repaintNeeded = true;
    }

    /**
     * Switches to option-row mode (listMode 2). Null clears the content but leaves listMode
     * unchanged.
     */
    public final void setOptionValues(String[][] options) {
        this.wrappedLines = null;
        this.plainItems = null;
        this.optionValues = options;
        if (options != null) {
            this.listMode = 2;
            this.recalculateLayout();
        }
        this.repaintNeeded = true;
    }

    /**
     * A single item makes openMenu show this entry as wrapped text.
     */
    public final void addTextEntry(String label, String text) {
        this.addEntry(label, new String[]{text});
    }

    /**
     * With two or more items the page opens as a selectable list; with one item it opens as
     * wrapped text.
     */
    public final void addEntry(String label, String[] items) {
        this.addGroupEntry(label, new String[][]{items});
    }

    /**
     * With more than one row the entry is stored as String[][] headed by a label row; with one row
     * it becomes a plain String[]. openMenu tells the two apart by type, so a single-row option
     * list is shown as plain items or text.
     */
    public final void addGroupEntry(String label, String[][] options) {
        // Option rows get an optionStates slot at index entryCount, so pages must be added in page
        // order and at most 32 of them fit.
        if (options.length > 1) {
            // Option entry: label row followed by option rows
            final String[][] entry = new String[1 + options.length][];
            entry[0] = new String[1];
            entry[0][0] = label;
            this.optionStates[this.entryCount] = new byte[options.length];
            for (int i = 0; i < options.length; ++i) {
                entry[i + 1] = new String[options[i].length];
                for (int j = 0; j < options[i].length; ++j) {
                    entry[i + 1][j] = options[i][j];
                }
                // Each row starts on its second value (index 1); in demo builds, row 0 of page 6
                // starts on its first value.
                this.optionStates[this.entryCount][i] = 1;
                if (Platform.isDemo() && this.entryCount == 6 && i == 0) {
                    this.optionStates[this.entryCount][i] = 0;
                }
            }
            this.entries.addElement(entry);
        } else {
            // Plain entry: label + items
            final String[] entry = new String[1 + options[0].length];
            entry[0] = label;
            for (int k = 0; k < options[0].length; ++k) {
                if (options[0].length > 1) {
                    entry[k + 1] = options[0][k];
                } else {
                    entry[k + 1] = options[0][0];
                }
            }
            this.entries.addElement(entry);
        }
        ++this.entryCount;
    }

    public final int getCurrentMenu() {
        return this.currentPage;
    }

    /**
     * When pushHistory is set, the top moves forward first and the page being left is stored
     * there, with its cursor. If the top catches up with the base, the oldest slot is dropped. For
     * example, after 15 pushes from reset, top is 15 and base is 0; the 16th push wraps top to 0,
     * which equals base, so base moves to 1.
     */
    public final void openMenu(int entryIndex, boolean pushHistory) {
        this.repaintNeeded = false;
        if (pushHistory) {
            ++this.historyTop;
            if (this.historyTop == this.history.length) {
                this.historyTop = 0;
            }
            if (this.historyTop == this.historyBase) {
                ++this.historyBase;
            }
            if (this.historyBase == this.history.length) {
                this.historyBase = 0;
            }
            this.history[this.historyTop] = (byte) this.currentPage;
            this.savedCursors[this.currentPage] = (byte) this.cursor;
        }
        if (this.entries.elementAt(entryIndex) instanceof String[][]) {
            final String[][] entry = (String[][]) this.entries.elementAt(entryIndex);
            // The title is set before the content so that recalculateLayout sees it when computing
            // visibleCount and the default cursor.
            this.title = entry[0][0];
            final String[][] options = new String[entry.length - 1][];
            System.arraycopy(entry, 1, options, 0, options.length);
            this.setOptionValues(options);
        } else {
            final String[] entry = (String[]) this.entries.elementAt(entryIndex);
            this.title = entry[0];
            final String[] items = new String[entry.length - 1];
            System.arraycopy(entry, 1, items, 0, items.length);
            if (items.length > 1) {
                this.plainItems = items;
                this.wrappedLines = null;
                this.optionValues = null;
                this.listMode = 1;
                this.recalculateLayout();
                this.repaintNeeded = true;
            } else {
                this.setWrappedText(items[0]);
            }
        }
        this.currentPage = entryIndex;
        // Pages 9 and 10 keep the cursor chosen by recalculateLayout (0, or 1 for the two
        // confirmation titles) instead of their saved cursor.
        if (this.currentPage != 9 && this.currentPage != 10) {
            this.setCursor(this.savedCursors[entryIndex]);
        }
        this.repaintNeeded = true;
        GameScreen.markRepaint();
    }

    /**
     * Makes the ring empty, so goBack does nothing until the next push.
     */
    public final void resetHistory() {
        this.historyBase = this.historyTop = 0;
        this.history[0] = 0;
    }

    /**
     * Text pages scroll one line and wrap to the top only when wrapFlag is set; list pages move to
     * the next selectable item. Flag 16 repaints the fill and the text, not the frame.
     */
    public final void moveDown() {
        if (this.listMode == 0) {
            if (this.scrollOffset < this.itemCount - this.visibleCount) {
                ++this.scrollOffset;
            } else if (this.wrapFlag) {
                this.scrollOffset = 0;
            }
        } else {
            this.skipDisabledForward();
        }
        this.paintFlags = 16;
    }

    /**
     * In list modes, wrapping from item 0 jumps to the last item and scrolls so the last full
     * window shows. With 10 items and 4 visible, the offset becomes 6. Moving one row above the
     * window scrolls up by one row.
     */
    public final void moveUp() {
        if (this.listMode == 0) {
            if (this.scrollOffset > 0) {
                --this.scrollOffset;
            } else if (this.wrapFlag) {
                this.scrollOffset = this.itemCount - this.visibleCount;
            }
        } else {
            do {
                if (this.cursor > 0) {
                    --this.cursor;
                } else if (this.wrapAround) {
                    this.cursor = this.itemCount - 1;
                    this.scrollOffset = ((this.itemCount > this.visibleCount) ? (this.itemCount - this.visibleCount) : 0);
                }
                if (this.cursor == this.scrollOffset - 1) {
                    --this.scrollOffset;
                }
            } while (!this.isSelectable(this.currentPage, this.cursor));
        }
        this.paintFlags = 16;
    }

    /**
     * Does nothing when the ring is empty. A stored page of 0 opens entry 1. The top moves back
     * after the page opens, wrapping below slot 0 to the ring's last slot as openMenu wraps at 16.
     */
    public final void goBack() {
        if (this.historyTop != this.historyBase) {
            if (this.history[this.historyTop] != 0) {
                this.openMenu(this.history[this.historyTop], false);
            } else {
                this.openMenu(1, false);
            }
            --this.historyTop;
            if (this.historyTop < 0) {
                this.historyTop = this.history.length - 1;
            }
        }
    }

    /**
     * Cycles the current row's value index through 0 to row length minus 2, because the row's
     * first slot is the label. For the row {"Sound", "Off", "On"}, index 1 wraps to 0. Returns
     * false when the page or row has no option state, so callers can treat the key as unhandled.
     */
    public final boolean moveRight() {
        if (this.optionStates[this.currentPage] != null && this.optionStates[this.currentPage].length > this.cursor) {
            if (this.optionStates[this.currentPage][this.cursor] < this.optionValues[this.cursor].length - 2) {
                ++this.optionStates[this.currentPage][this.cursor];
            } else {
                this.optionStates[this.currentPage][this.cursor] = 0;
            }
            this.paintFlags = 16;
            return true;
        }
        return false;
    }

    /**
     * Same as moveRight in reverse: index 0 wraps to the last value index, row length minus 2.
     */
    public final boolean moveLeft() {
        if (this.optionStates[this.currentPage] != null && this.optionStates[this.currentPage].length > this.cursor) {
            if (this.optionStates[this.currentPage][this.cursor] > 0) {
                --this.optionStates[this.currentPage][this.cursor];
            } else {
                this.optionStates[this.currentPage][this.cursor] = (byte) (this.optionValues[this.cursor].length - 2);
            }
            this.paintFlags = 16;
            return true;
        }
        return false;
    }

    public final int getSelectedValue() {
        return this.optionStates[this.currentPage][this.cursor];
    }

    /**
     * The two confirmation titles start with the cursor on item 1; every other page starts on item
     * 0.
     */
    private void recalculateLayout() {
        this.scrollOffset = 0;
        if (this.title != null && (this.title.equals("Exit Game?") || this.title.equals("Back To Menu?"))) {
            this.setCursor(1);
        } else {
            this.setCursor(0);
        }
        this.itemCount = (this.listMode == 1) ? this.plainItems.length
                : ((this.listMode == 2) ? this.optionValues.length : this.wrappedLines.length);
        if (this.autoLayout) {
            // Builds a height for every item plus one spare line, and the title if present, then
            // takes off one line at a time until it fits menuHeight. Example: topBorder 8 and
            // 14-pixel lines with 3 items give 8 + 4*14 = 64; an 18-pixel title makes 82, and an
            // 8-pixel bottom tile leaves 74.
            this.bottomLimit = this.topBorder + (this.itemCount + 1) * (this.itemFont.getHeight() + this.lineGap);
            if (this.title != null) {
                this.bottomLimit += this.titleFont.getHeight() + this.lineGap;
            }
            while (this.bottomLimit > this.menuHeight) {
                this.bottomLimit -= this.itemFont.getHeight() + this.lineGap;
            }
            if (Menu.bottomTile != null) {
                this.bottomLimit -= Menu.bottomTile.getHeight();
            }
        }
        if (this.title == null) {
            this.visibleCount = (this.bottomLimit - this.topBorder - this.bottomPadding - 3) / (this.itemFont.getHeight() + this.lineGap);
        } else {
            // Continuing the example: (74 - 8 - 0 - 18 - 3) / 14 = 45 / 14 = 3 visible rows. The 3
            // is a fixed margin.
            this.visibleCount = (this.bottomLimit - this.topBorder - this.bottomPadding - this.titleFont.getHeight() - this.lineGap - 3)
                    / (this.itemFont.getHeight() + this.lineGap);
        }
    }

    /**
     * A missing image counts as zero size. All results are offsets from the origin, and every one
     * of them depends on the static images at the time of the call.
     */
    private final void updateMetrics() {
        this.leftImageWidth = ((Menu.topBarImage != null) ? Menu.topBarImage.getWidth() : 0);
        this.textRight = ((Menu.bottomBarImage != null) ? (this.menuWidth - Menu.bottomBarImage.getWidth()) : this.menuWidth);
        this.topBorder = ((Menu.borderTile != null) ? Menu.borderTile.getHeight() : 0);
        this.bottomLimit = ((Menu.bottomTile != null) ? (this.menuHeight - Menu.bottomTile.getHeight()) : this.menuHeight);
    }

    /**
     * Multiplied by halfTextWidth to move from the menu centre to the text area's left edge (1) or
     * right edge (2); other values stay centred.
     */
    private static int getHorizontalSign(int alignment) {
        switch (alignment) {
            case 1: {
                return -1;
            }
            case 2: {
                return 1;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * MIDP anchors: 68 is BASELINE|LEFT, 72 is BASELINE|RIGHT and 65 is BASELINE|HCENTER. This
     * matches getHorizontalSign, so left text starts at the left edge and right text ends at the
     * right edge.
     */
    private static int getTextAlign(int alignment) {
        switch (alignment) {
            case 1: {
                return 68;
            }
            case 2: {
                return 72;
            }
            default: {
                return 65;
            }
        }
    }

    /**
     * MIDP Font constants: face 64 is proportional and style 1 is bold. Size 16 is large, 0 is
     * medium and 8 is small.
     */
    private static javax.microedition.lcdui.Font getFontForStyle(int style) {
        switch (style) {
            case 1: {
                return javax.microedition.lcdui.Font.getFont(64, 1, 16);
            }
            case 2: {
                return javax.microedition.lcdui.Font.getFont(64, 1, 0);
            }
            case 3: {
                return javax.microedition.lcdui.Font.getFont(64, 1, 8);
            }
            default: {
                return javax.microedition.lcdui.Font.getDefaultFont();
            }
        }
    }

    public final void draw(Graphics g) {
        // This assignment stays after draw returns, so text-mode scrolling applies while table
        // mode is on.
        if (showTable) listMode = 0;

        // Nothing is flagged, so the previous frame stays on screen.
        if (!this.layoutDirty && !this.repaintNeeded && this.paintFlags == 0) {
            return;
        }

        // Full redraw if layout changed
        if (this.layoutDirty || this.repaintNeeded) {
            this.paintFlags = -1;
        }

        final int lineHeight = this.itemFont.getHeight() + this.lineGap;
        final int titleH = (this.title != null) ? (this.titleFont.getHeight() + this.lineGap) : 0;
        final int visible = (this.itemCount < this.visibleCount) ? this.itemCount : this.visibleCount;
        int textY = 0;

        // Moves the bottom edge up by half a line for this frame only; the last line of draw adds
        // it back. Any early return placed between the two would make bottomLimit drift each
        // frame.
        this.bottomLimit -= lineHeight >> 1;

        // Background borders
        if ((this.paintFlags & 0x7) != 0x0) {
            if ((this.paintFlags & 0x1) != 0x0) {
                if (Menu.cornerImage != null) {
                    g.drawImage(Menu.cornerImage, this.originX, this.originY, 20);
                }
            }
            if ((this.paintFlags & 0x2) != 0x0 && Menu.borderTile != null) {
                // Tiles run from the corner's right edge to the top-right image, so both images
                // must be set whenever borderTile is.
                final int tileStart = Menu.cornerImage.getWidth();
                final int tileEnd = this.menuWidth - Menu.rightBorderImage.getWidth();
                final int tileWidth = Menu.borderTile.getWidth();
                for (int i = tileStart; i < tileEnd; i += tileWidth) {
                    g.drawImage(Menu.borderTile, this.originX + i, this.originY, 20);
                }
            }
            if ((this.paintFlags & 0x4) != 0x0 && Menu.rightBorderImage != null) {
                g.drawImage(Menu.rightBorderImage, this.originX + this.menuWidth - Menu.rightBorderImage.getWidth(), this.originY, 20);
            }
        }

        if ((this.paintFlags & 0x38) != 0x0) {

            if ((this.paintFlags & 0x8) != 0x0) {
                if (Menu.topBarImage != null) {
                    final int h = Menu.topBarImage.getHeight();
                    // Side columns and fill are tiled downward from the top border to the shifted
                    // bottom edge.
                    for (int j = this.topBorder; j < this.bottomLimit; j += h) {
                        g.drawImage(Menu.topBarImage, this.originX, this.originY + j, 20);
                    }
                }
            }

            if ((this.paintFlags & 0x20) != 0x0) {
                if (Menu.bottomBarImage != null) {
                    final int h = Menu.bottomBarImage.getHeight();
                    for (int j = this.topBorder; j < this.bottomLimit; j += h) {
                        g.drawImage(Menu.bottomBarImage, this.originX + this.textRight, this.originY + j, 20);
                    }
                }
            }
            if ((this.paintFlags & 0x10) != 0x0) {
                if (Menu.fillImage != null) {
                    final int w = Menu.fillImage.getWidth();
                    final int h = Menu.fillImage.getHeight();
                    for (int j = this.topBorder; j < this.bottomLimit; j += h) {
                        for (int i = this.leftImageWidth; i < this.textRight; i += w) {
                            Engine.drawRegionAligned(g, Menu.fillImage, 0, 0, this.textRight - this.leftImageWidth, this.bottomLimit - this.topBorder, 0, this.originX + i, this.originY + j, 20);
                        }
                    }
                }
            }
        }
        if ((this.paintFlags & 0x1C0) != 0x0) {
            if ((this.paintFlags & 0x40) != 0x0 && Menu.bottomLeftImage != null) {
                g.drawImage(Menu.bottomLeftImage, this.originX, this.originY + this.bottomLimit, 20);
            }
            if ((this.paintFlags & 0x80) != 0x0 && Menu.bottomTile != null) {
                // Needs bottomLeftImage and bottomRightImage whenever bottomTile is set, for the
                // same reason as the top row.
                final int tileStart = Menu.bottomLeftImage.getWidth();
                final int tileEnd = this.menuWidth - Menu.bottomRightImage.getWidth();
                final int tileWidth = Menu.bottomTile.getWidth();
                for (int i = tileStart; i < tileEnd; i += tileWidth) {
                    g.drawImage(Menu.bottomTile, this.originX + i, this.originY + this.bottomLimit, 20);
                }
            }
            if ((this.paintFlags & 0x100) != 0x0 && Menu.bottomRightImage != null) {
                g.drawImage(Menu.bottomRightImage, this.originX + this.menuWidth - Menu.bottomRightImage.getWidth(), this.originY + this.bottomLimit, 20);
            }
        }

        // Half of the text area width, used for column offsets
        final int halfTextWidth = (this.textRight - this.leftImageWidth - this.layoutPadding >> 1) - 1;

        textY = this.originY;

        // Title
        if (this.title != null) {
            // The title is drawn centred on the first baseline, then textY moves past it, so the
            // first item's baseline lies one title line lower.
            textY += this.titleFont.getHeight();
            g.setFont(this.titleFont);
            drawStyledText(g, this.title, this.originX + (this.menuWidth >> 1) + getHorizontalSign(0) * halfTextWidth, textY, getTextAlign(0), this.normalColor, 0, this.titleStyle);
            textY += titleH;
        } else {
            // Without a title, the first baseline sits one line below the top border.
            textY = this.originY + this.topBorder;
            textY += lineHeight;
        }

        // Draws at most min(itemCount, visibleCount) rows, starting at scrollOffset.
        for (int i = this.scrollOffset; i < this.scrollOffset + visible; ++i) {
            boolean showText = true;

            // --- Render item based on list mode ---
            if (this.showTable || this.listMode != 0) {
                if (this.listMode == 1) {
                    // Plain items list
                    String item;
                    if ((item = this.plainItems[i]) == null) {
                        break;
                    }
                    // That one text blinks: it is hidden for 5 frames out of every 10.
                    if (Text.texts != null && item.equals(Text.texts[167]) && Text.frameCount % 10 < 5) {
                        showText = false;
                    }

                    // The cursor check comes first, so a disabled item under the cursor still
                    // draws in the selected style.
                    if (this.cursor == i) {
                        g.setFont(this.selectedFont);
                        if (showText) drawStyledText(g, item, this.originX + (this.menuWidth >> 1) + getHorizontalSign(0) * halfTextWidth, textY, getTextAlign(0), this.selectedColor, 0, this.selectedStyle);
                    } else if (!this.isSelectable(this.currentPage, (byte) i)) {
                        g.setFont(this.disabledFont);
                        if (showText) drawStyledText(g, item, this.originX + (this.menuWidth >> 1) + getHorizontalSign(0) * halfTextWidth, textY, getTextAlign(0), this.disabledColor, 0, this.disabledStyle);
                    } else {
                        g.setFont(this.itemFont);
                        if (showText) drawStyledText(g, item, this.originX + (this.menuWidth >> 1) + getHorizontalSign(0) * halfTextWidth, textY, getTextAlign(0), this.itemColor, 0, this.itemStyle);
                    }
                } else {
                    // Option list mode: items with label and values
                    int align = 1; // alignment selector
                    String s2 = this.optionValues[i][0]; // first column (label)

                    // The first pass draws the label left-aligned; a second pass, if the row has
                    // values, draws one value right-aligned.
                    for (int k = 0; k < 2 && s2 != null; ++k) {
                        if (this.showTable || this.cursor != i) {
                            if (!this.isSelectable(this.currentPage, (byte) i)) {
                                g.setFont(this.disabledFont);
                                drawStyledText(g, s2, this.originX + (this.menuWidth >> 1) + getHorizontalSign(align) * halfTextWidth, textY, getTextAlign(align), this.disabledColor, 0, this.disabledStyle);
                            } else {
                                g.setFont(this.itemFont);
                                // Only the value column of an unselected row scrolls. A score of
                                // -1000 means the value fits and scrolling is off; -2000 means the
                                // row is still unmeasured.
                                if (GameScreen.drawingSelection && k != 0 && GameScreen.selectionScores != null && GameScreen.selectionScores[i] != -1000) {
                                    if (GameScreen.selectionScores[i] == -2000) {
                                        // Initialize scrolling for this item
                                        final int fullWidth;
                                        // Measures the label plus the first value. With
                                        // halfTextWidth 35 the limit is 70, so a label of 40 and a
                                        // value of 36 give 79, an overflow of 9. The clip window
                                        // then starts 41 pixels right of the text-area left edge
                                        // and is 70 - 40 - 1 = 29 wide.
                                        if ((fullWidth = this.itemFont.stringWidth(this.optionValues[i][0]) + this.itemFont.stringWidth(this.optionValues[i][1]) + 3) > halfTextWidth << 1) {
                                            GameScreen.selectionLevels[i] = fullWidth - (halfTextWidth << 1);
                                            GameScreen.selectionScores[i] = 0;
                                            GameScreen.selectionLocked[i] = true;
                                            GameScreen.selectionTimers[i] = System.currentTimeMillis();
                                            GameScreen.selectionBonus[i] = this.originX + (this.menuWidth >> 1) - halfTextWidth + this.itemFont.stringWidth(this.optionValues[i][0]) + 1;
                                            GameScreen.selectionTimes[i] = (halfTextWidth << 1) - this.itemFont.stringWidth(this.optionValues[i][0]) - 1;
                                            g.setClip(GameScreen.selectionBonus[i], 0, GameScreen.selectionTimes[i], 160);
                                            drawStyledText(g, s2, GameScreen.selectionBonus[i] + 1, textY, getTextAlign(1), this.itemColor, 0, this.itemStyle);
                                            // The restore clip assumes a 128 by 160 screen.
                                            g.setClip(0, 0, 128, 160);
                                        } else {
                                            GameScreen.selectionScores[i] = -1000;
                                            drawStyledText(g, s2, this.originX + (this.menuWidth >> 1) + getHorizontalSign(align) * halfTextWidth, textY, getTextAlign(align), this.itemColor, 0, this.itemStyle);
                                        }
                                    } else {
                                        // Scrolling text animation
                                        g.setClip(GameScreen.selectionBonus[i], 0, GameScreen.selectionTimes[i], 160);
                                        // The value is shifted left by the absolute score.
                                        drawStyledText(g, s2, GameScreen.selectionBonus[i] + 1 - Math.abs(GameScreen.selectionScores[i]), textY, getTextAlign(1), this.itemColor, 0, this.itemStyle);
                                        g.setClip(0, 0, 128, 160);
                                        if (GameScreen.selectionLocked[i]) {
                                            // Each end of the scroll pauses for one second before
                                            // the next step.
                                            if (System.currentTimeMillis() - GameScreen.selectionTimers[i] >= 1000L) {
                                                GameScreen.selectionLocked[i] = false;
                                            }
                                        } else {
                                            // Moves 2 pixels per frame. With an overflow of 9 the
                                            // score goes 0, -2, ... -10; it then jumps to 9, so
                                            // the absolute shift shrinks back through 7, 5, 3, 1,
                                            // -1, and the text scrolls back. That lands in the
                                            // (-2, 0] band, resets to 0 and pauses again.
                                            GameScreen.selectionScores[i] -= 2;
                                            if (GameScreen.selectionScores[i] <= -GameScreen.selectionLevels[i]) {
                                                GameScreen.selectionScores[i] = GameScreen.selectionLevels[i];
                                                GameScreen.selectionLocked[i] = true;
                                                GameScreen.selectionTimers[i] = System.currentTimeMillis();
                                            } else if (GameScreen.selectionScores[i] <= 0 && GameScreen.selectionScores[i] > -2) {
                                                GameScreen.selectionScores[i] = 0;
                                                GameScreen.selectionLocked[i] = true;
                                                GameScreen.selectionTimers[i] = System.currentTimeMillis();
                                            }
                                        }
                                    }
                                } else {
                                    drawStyledText(g, s2, this.originX + (this.menuWidth >> 1) + getHorizontalSign(align) * halfTextWidth, textY, getTextAlign(align), this.itemColor, 0, this.itemStyle);
                                }
                            }
                        } else {
                            // Highlighted/selected item
                            g.setFont(this.selectedFont);
                            drawStyledText(g, s2, this.originX + (this.menuWidth >> 1) + getHorizontalSign(align) * halfTextWidth, textY, getTextAlign(align), this.selectedColor, 0, this.selectedStyle);
                        }
                        // Move to second column if exists
                        if (this.optionValues[i].length < 2) {
                            break;
                        }
                        align = 2;
                        // Table mode always shows the first value; otherwise the row's option
                        // state picks the value, plus one to skip the label. This needs an
                        // option-state array for the current page.
                        if (this.showTable) {
                            s2 = this.optionValues[i][1];
                        } else {
                            s2 = this.optionValues[i][this.optionStates[this.currentPage][i] + 1];
                        }
                    }
                }
            } else {
                // Plain text item rendering (listMode == 0)
                String line;
                if ((line = this.wrappedLines[i]) == null) {
                    break;
                }
                g.setFont(this.itemFont);
                drawStyledText(g, line, this.originX + (this.menuWidth >> 1) + getHorizontalSign(0) * halfTextWidth, textY, getTextAlign(0), this.itemColor, 0, this.itemStyle);
            }

            textY += lineHeight;
        }

        // Scroll arrows
        if (this.itemCount > this.visibleCount) {
            // The arrows also show at the ends whenever wrapping is enabled: wrapAround in list
            // modes, wrapFlag in text mode.
            final boolean canWrap = ((this.listMode == 1 || this.listMode == 2) ? this.wrapAround : (this.listMode == 0 && this.wrapFlag));

            if (Menu.scrollDownImage != null && (canWrap || this.itemCount - this.scrollOffset > this.visibleCount)) {
                // Anchor 40 is BOTTOM|RIGHT and 24 is TOP|RIGHT, so both arrows sit just inside
                // the right edge of the text area. The down arrow sits at the half-line-shifted
                // bottom edge.
                g.drawImage(Menu.scrollDownImage, this.originX + this.textRight, this.originY + this.bottomLimit, 40);
            }
            if (Menu.scrollUpImage != null && (canWrap || this.scrollOffset > 0)) {
                g.drawImage(Menu.scrollUpImage, this.originX + this.textRight, this.originY + this.topBorder, 24);
            }
        }
        // Clears every pending request; the next draw does nothing unless something sets a flag
        // again.
        this.repaintNeeded = false;
        this.paintFlags = 0;
        this.bottomLimit += lineHeight >> 1;
    }

    /**
     * Draws in the given colour with shadow and outline (style 3); n is not read.
     */
    public static final void drawText(Graphics g, String s, int x, int y, int anchor, int color, int n) {
        drawStyledText(g, s, x, y, anchor, color, 0, 3);
    }

    /**
     * The parameter called dummy is the effect colour: shadow and outline copies are drawn in it
     * first, then the main text in color over them. Every call in this class passes 0, black in
     * RGB. Bits 4 and 8 move the whole group and cancel out when both are set.
     */
    public static final void drawStyledText(Graphics g, String text, int x, int y, int anchor, int color, int dummy, int style) {
        if (text == null) {
            return;
        }
        g.setColor(dummy);
        if ((style & 0x4) != 0x0) {
            final int n = y - 1;
            x -= 1;
            y = n;
        }
        if ((style & 0x8) != 0x0) {
            ++y;
            ++x;
        }
        if ((style & 0x1) != 0x0) {
            g.drawString(text, x + 2, y, anchor);
            g.drawString(text, x + 2, y + 1, anchor);
            g.drawString(text, x + 2, y + 2, anchor);
        }
        if ((style & 0x2) != 0x0) {
            g.drawString(text, x - 1, y - 1, anchor);
            g.drawString(text, x + 1, y - 1, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y + 1, anchor);
            g.drawString(text, x + 1, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
