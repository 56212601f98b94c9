/*
 * Draws the popup interface: a 220 px title strip built from a two-frame sprite, beveled text and
 * label panels, scrolling text lists with a proportional scroll bar, segmented progress bars and
 * buttons. Most methods are static and share the font, rowHeight and sprite set by the
 * constructor, so a PopupPanel must be built before any of them is called. drawTwoPanels combines
 * a text panel with a list placed inside it, below the panel's title band. Colors come either as
 * fixed values or as five-entry schemes passed in by the caller.
 */
package com.al.ANTM9;

import com.al.bpgamedev.util.Layout;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PopupPanel {
    private static Sprite popupSprite;

    public static int barFillLight = 0x17A8DD;

    public static int barFill = 0xC9CD8;
    public static int barFillDark = 0x67AA;

    public static int colorPopup = 0xFFFFA5;
    /**
     * Takes colorPopup's value when the class loads; later changes to colorPopup do not reach it.
     */
    public static final int scrollColor = colorPopup; // Color for scrollbars.

    public static int linePadding = 4 - 1; // Vertical offset for text and icons.
    /**
     * After one construction rowHeight is 3 plus the font height, e.g. 15 for a 12 px font.
     */
    public static int rowHeight = linePadding; // Line spacing; the font height is added in the constructor.

	
    public static final int[] popupOrigin = { 11, 50 }; // Absolute upper left X, Y position of popup on screen.
    public static final int[] bounds = { 18, 86, 207, 180 };

    public static int textOffsetY = 15; // Vertical offset for title text.
    public static int colorTitle = 0x212121;

    public static final int[] colorScheme = {
        0xD5D5D5,
        0x000000,
		0x878787,
        0xD5D5D5,
		0x000000,
	};

    private static Layout font;

    /**
     * Each construction adds the font height to rowHeight again and replaces the shared sprite.
     */
    public PopupPanel() {
	    font = GameCanvas.getFont();
	    rowHeight += font.getHeight();

        try {
            final Image popupImg = Image.createImage("/popup.png");

            // Create popup sprite.
            popupSprite = new Sprite(popupImg, popupImg.getWidth() / 2, popupImg.getHeight());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final void drawTitle(final Graphics g, final String title) {
        // Draw top left corner.
        popupSprite.setFrame(0);
        // The transform is reset here because the previous call left the sprite mirrored.
        popupSprite.setTransform(Sprite.TRANS_NONE);
        popupSprite.setPosition(popupOrigin[0], popupOrigin[1]);

        popupSprite.paint(g);

        popupSprite.setFrame(1);

	    // Draw top center pieces.
	    for (int i = 0; i < 220 / popupSprite.getWidth() - 2; i++) {
		    popupSprite.setPosition(popupOrigin[0] + popupSprite.getWidth() * (i + 1), popupOrigin[1]);

		    popupSprite.paint(g);
        }

	    // Draw top right corner.
	    popupSprite.setFrame(0);
        // setPosition comes after setTransform because a Sprite transform moves the sprite around
        // its reference pixel.
        popupSprite.setTransform(Sprite.TRANS_MIRROR);

	    popupSprite.setPosition(popupOrigin[0] + popupSprite.getWidth() * (220 / popupSprite.getWidth() - 1), popupOrigin[1]);

	    popupSprite.paint(g);


        // Draw popup title.
        if (title != null) {
            font.setColor(GameCanvas.progressColors[0]);
            // The title is centered in the 220 px strip, textOffsetY below its top.
            font.drawString(g, title, popupOrigin[0] + (220 - font.stringWidth(title)) / 2, popupOrigin[1] + textOffsetY, 20);
        }
    }
	
    public static final void drawTwoPanels(final Graphics g, final String[] topText, final String[] bottomText, final int[] topBoxDim, final int[] bottomBoxDim, final int panelMargin, final int currentPage) {
        // topBoxDim is the outer panel's origin, bottomBoxDim its size and panelMargin its title
        // band. The list sits 4 px inside, below that band, and starts at item currentPage.
        drawTextPanel(g, topText, topBoxDim, bottomBoxDim, panelMargin);
        drawScrollListOn(g, bottomText, currentPage, new int[] { topBoxDim[0] + 4, topBoxDim[1] + panelMargin + 4 }, new int[] { bottomBoxDim[0] - 8, bottomBoxDim[1] - 8 - panelMargin });
    }

    public static final void drawTextPanel(final Graphics g, final String[] text, final int[] origin, final int[] size, final int titleHeight) {
        g.setColor(0xB6B6B6);
        g.fillRoundRect(origin[0], origin[1], size[0], size[1], 6, 6);

        g.setColor(0x000000);
        g.drawRoundRect(origin[0], origin[1], size[0], size[1], 6, 6);

        g.setColor(0x878787);
        g.drawRoundRect(origin[0] + 1, origin[1] + 1, size[0] - 2, size[1] - 2, 6, 6);

        g.setColor(0xD5D5D5);
        g.drawRoundRect(origin[0] + 2, origin[1] + 2, size[0] - 4, size[1] - 4, 6, 6);

        g.setColor(0x000000);
        g.drawRoundRect(origin[0] + 3, origin[1] + 3, size[0] - 6, size[1] - 6, 6, 6);

        g.setColor(0xD5D5D5);
        // The inner light area starts below the titleHeight band, which keeps the darker outer
        // fill.
        g.fillRoundRect(origin[0] + 4, origin[1] + titleHeight + 4, size[0] - 8, size[1] - titleHeight - 8, 6, 6);

        g.setColor(0x000000);
	    g.drawRoundRect(origin[0] + 4, origin[1] + titleHeight + 4, size[0] - 8, size[1] - titleHeight - 8, 6, 6);

        // Draw panel text.
	    if (text != null) {
            font.setColor(GameCanvas.progressColors[0]);

            for (int y = 0; y < text.length; y++) {
                int textX = origin[0] + 5 + (size[0] - 10 - font.stringWidth(text[y])) / 2;
                // Center text vertically.
				int textY = origin[1] + 5 + (titleHeight - text.length * rowHeight) / 2 + y * rowHeight;

                font.drawString(g, text[y], textX, textY, 20);
            }
        }
    }

    public static final void drawLabelPanel(final Graphics g, final String panelText, final int[] panelOrigin, final int[] panelSize, final int panelHeight) {
        g.setColor(0xD5D5D5);
        g.fillRoundRect(panelOrigin[0], panelOrigin[1], panelSize[0], panelSize[1], 6, 6);

        g.setColor(0x000000);
        g.drawRoundRect(panelOrigin[0], panelOrigin[1], panelSize[0], panelSize[1], 6, 6);

        g.setColor(0x878787);
        g.drawRoundRect(panelOrigin[0] + 1, panelOrigin[1] + 1, panelSize[0] - 2, panelSize[1] - 2, 6, 6);

        g.setColor(0xD5D5D5);
        g.drawRoundRect(panelOrigin[0] + 2, panelOrigin[1] + 2, panelSize[0] - 4, panelSize[1] - 4, 6, 6);

        g.setColor(0x000000);
        g.drawRoundRect(panelOrigin[0] + 3, panelOrigin[1] + 3, panelSize[0] - 6, panelSize[1] - 6, 6, 6);

        font.setColor(GameCanvas.progressColors[0]);
        if (panelText != null) {
		    // Centered across panelSize[0] - 9 after a 5 px inset, and vertically within
		    // panelHeight below a 10 px offset.
		    font.drawString(g, panelText, panelOrigin[0] + 5 + (panelSize[0] - 9 - font.stringWidth(panelText)) / 2, panelOrigin[1] + 10 + (panelHeight - font.getHeight()) / 2, 20);
        }
    }

    public static final void drawScrollList(final Graphics g, final String[] items, final int currentItem, final int[] origin, final int[] size, final boolean isScrollable) {
        drawScrollListWithImages(g, items, null, currentItem, origin, size, isScrollable);
    }

    public static final void drawScrollListOn(final Graphics g, final String[] items, final int currentItem, final int[] origin, final int[] size) {
        drawScrollListWithImages(g, items, null, currentItem, origin, size, true);
    }

    public static final void drawScrollListWithImages(final Graphics g, final String[] items, final Image[] bullets, final int currentItem, final int[] origin, final int[] size, final boolean isScrollable) {
        // Rows start at currentItem, so currentItem plus the rows drawn must not pass
        // items.length, nor bullets.length when bullets are given. A height of 100 with rowHeight
        // 15 gives 6 rows.
        final int visibleRows = rowsFitting(size[1]);

        font.setColor(GameCanvas.progressColors[0]);

        final int maxHeight = size[1] - 6;

        // Draw list items.
        if (items != null) {
		    for (int i = 0; i < Math.min(visibleRows, items.length); i++) {
			    // A bullet shifts its row's text right by the bullet's width plus 2 * linePadding.
			    final int textX = origin[0] + 5 + (bullets == null ? 0 : bullets[currentItem + i].getWidth() + 2 * linePadding);
                final int textY = origin[1] + linePadding + i * rowHeight;

                font.drawString(g, items[currentItem + i], textX, textY, 20);
		    }

		    // Determine if we can draw the scroll bar.
		    if (visibleRows < items.length && isScrollable) {
                final int ySize = maxHeight - 2;
			    // Thumb position and length are proportional: with maxHeight 94 (ySize 92), 20
			    // items, 6 visible and currentItem 5, barY = 23 and barSize = 27.
			    final int barY = ySize * currentItem / items.length;
			    final int barSize = ySize * visibleRows / items.length;

                // Draw scroll bar.
                g.setColor(0x000000);
                
			    // A 5 px black track sits 10 px left of the right edge; the 3 px thumb is inset 1
			    // px within it.
			    g.fillRect(size[0] + origin[0] - 5 - 5, origin[1] + 3, 5, maxHeight);

			    // Draw scroll bar color.
			    g.setColor(scrollColor);
			    g.fillRect(size[0] + origin[0] - 5 - 5 + 1, origin[1] + 3 + barY + 1, 3, barSize);
		    }
	    }
    }

    /**
     * fillLength, the filled length, is clamped to trackLength, the track length. colorScheme
     * needs five entries: outline and end caps, unfilled part, then three shades of the filled
     * part.
     */
    public final void drawBar(final Graphics g, final int x, final int y, final int trackLength, final int fillLength, final int[] colorScheme) {
        // The bar spans rows y - 4 to y + 1, with pointed caps at both ends. trackLength 50 with
        // fillLength 70 gives width 50, so the unfilled part is skipped.
        final int width = (fillLength > trackLength ? trackLength : fillLength);

        g.setColor(colorScheme[0]);
        g.drawLine(x + 2, y - 4, x, y - 2);
        g.drawLine(x, y - 1, x + 2, y + 1);

        g.drawLine(x + 3, y - 4, x + trackLength, y - 4);

        g.drawLine(x + 3, y + 1, x + trackLength, y + 1);

        g.drawLine(x + trackLength + 1, y - 4, x + trackLength + 3, y - 2);
        g.drawLine(x + trackLength + 3, y - 1, x + trackLength + 1, y + 1);

        if (width != trackLength) {
            g.setColor(colorScheme[1]);
            g.drawLine(x + 2 + width, y, x + trackLength + 1, y);
            g.drawLine(x + 1 + width, y - 1, x + trackLength + 2, y - 1);
            g.drawLine(x + 1 + width, y - 2, x + trackLength + 2, y - 2);
            g.drawLine(x + 2 + width, y - 3, x + trackLength + 1, y - 3);
        }

        // A fill of 0 draws only the outline and the unfilled part.
        if (width > 0) {
            g.setColor(colorScheme[2]);
            g.drawLine(x + 2, y - 3, x + width + 1, y - 3);
            g.drawLine(x + 1, y - 2, x + width + 2, y - 2);

            g.setColor(colorScheme[3]);
            g.drawLine(x + 1, y - 1, x + width + 2, y - 1);

            g.setColor(colorScheme[4]);
            g.drawLine(x + 2, y, x + width + 1, y);

            g.setColor(colorScheme[0]);
            g.drawLine(x + width + 2, y - 1, x + width + 1, y);
            g.drawLine(x + width + 2, y - 2, x + width + 1, y - 3);
        }
    }

    public static final int rowsFitting(final int height) {
        // Integer division drops partial rows: 100 / 15 = 6.
        return height / rowHeight;
    }

    /**
     * Draws a fill, an outline and an inner outline, then an inset face with its own outline.
     * colorScheme needs five entries, as in the static colorScheme.
     */
    public static final void drawButton(final Graphics g, final int[] colorScheme, final int x, final int y, final int width, final int height) {
        g.setColor(colorScheme[0]);
        g.fillRoundRect(x, y, width, height, 6, 6);

        g.setColor(colorScheme[1]);
	    g.drawRoundRect(x, y, width, height, 6, 6);

        g.setColor(colorScheme[2]);
        g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 6, 6);

        g.setColor(colorScheme[3]);
        g.fillRoundRect(x + 3, y + 3, width - 6, height - 6, 6, 6);

        g.setColor(colorScheme[4]);
        g.drawRoundRect(x + 3, y + 3, width - 6, height - 6, 6, 6);
    }
}
