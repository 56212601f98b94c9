/*
 * Scrolls a list of items that each span one or more wrapped lines and highlights the selected
 * item. firstLine is the top line of the visible window and lineOffset is the row of the selected
 * item within it; scrollBy keeps the whole selected item inside the window and updates the arrow
 * flags. paint draws the list from firstLine and then redraws the selected item's lines over a
 * highlight box.
 */
package com.al.ANTM9.commonUI;

import com.al.ANTM9.GameCanvas;
import com.al.ANTM9.PopupPanel;
import com.al.bpgamedev.util.MenuEntry;

import javax.microedition.lcdui.Graphics;

public final class TextScroller {
    private String[] lines;
    private String[] titles;
    /**
     * Index in lines of the first line drawn.
     */
    private int firstLine;
    private MenuEntry[] items;
    private int selected;
    /**
     * Rows between the window top and the selected item's first line.
     */
    private int lineOffset;
    /**
     * Number of wrapped lines each item occupies, in item order.
     */
    private int[] itemLineCounts;
    private int visibleLines;
    /**
     * [0] is the up arrow flag, [1] the down arrow flag.
     */
    private boolean[] arrowVisible;
    /**
     * bounds[0] sets the highlight width and bounds[1] the height used to count visible rows.
     */
    private int[] bounds;

    private int getVisibleLineCount() {
        return PopupPanel.rowsFitting(bounds[1]);
    }

    /**
     * Down moves the offset past the current item and selects the next one. If that item overflows
     * the window, the window scrolls by the overflow and the item is pinned to the bottom: 5 rows,
     * offset 3, next item 3 lines gives overflow 1, firstLine+1 and offset 2. Up selects the
     * previous item and scrolls the window up when its offset turns negative.
     */
    private void scrollBy(int direction) {
        int visibleLine = getVisibleLineCount();
        int i;
        if (direction > 0 && selected < itemLineCounts.length - 1) {
            lineOffset += itemLineCounts[selected];
            selected++;
            if (lines.length > visibleLine && (i = lineOffset + itemLineCounts[selected] - visibleLine) > 0) {
                firstLine += i;
                lineOffset = visibleLine - itemLineCounts[selected];
            }
        } else if (direction < 0 && selected > 0) {
            selected--;
            lineOffset -= itemLineCounts[selected];
            if (lines.length > visibleLine && lineOffset < 0) {
                firstLine += lineOffset;
                lineOffset = 0;
            }
        }
        // Arrow flags are compared against the visibleLines field. The up arrow hides only at
        // firstLine 0 with the offset inside the window; the down arrow hides once the window
        // reaches the last line.
        if (lines.length > visibleLines) {
            if (firstLine == 0 && lineOffset < visibleLines) {
                arrowVisible[0] = false;
            } else {
                arrowVisible[0] = true;
            }
            if (firstLine == lines.length - visibleLines) {
                arrowVisible[1] = false;
            } else {
                arrowVisible[1] = true;
            }
        }
    }

    public final void onKey(int keyCode, long time) {
        if (keyCode == -1) {
            scrollBy(-1);
        } else if (keyCode == -2) {
            scrollBy(1);
        }
    }

    public final MenuEntry getSelectedItem() {
        return items[selected];
    }

    /**
     * The highlight starts rowHeight*lineOffset+2 below the panel top and is bounds[0]-12 wide;
     * the selected lines are redrawn 5 px in from the panel's left edge.
     */
    public final void paint(Graphics g) {
        GameCanvas.getTextBox().drawTitle(g, titles[0]);
        int x = PopupPanel.bounds[0];
        int y = PopupPanel.bounds[1] + (PopupPanel.rowHeight * lineOffset) + 2;
        PopupPanel.drawScrollList(g, lines, firstLine, new int[]{PopupPanel.bounds[0], PopupPanel.bounds[1]}, new int[]{PopupPanel.bounds[2], PopupPanel.bounds[3]}, true);
        g.setColor(PopupPanel.colorPopup);
        g.fillRoundRect(x, y, (bounds[0] - 5) - 5 - 2, itemLineCounts[selected] * PopupPanel.rowHeight, 3, 3);
        GameCanvas.getFont().setColor(GameCanvas.progressColors[0]);
        int i = 0;
        while (i < itemLineCounts[selected]) {
            GameCanvas.getFont().drawString(g, lines[lineOffset + firstLine + i], x + 5, y + 1 + (i * PopupPanel.rowHeight), 20);
            i++;
        }
    }

    public final void release() {
        titles = null;
        lines = null;
        itemLineCounts = null;
        items = null;
    }
}
