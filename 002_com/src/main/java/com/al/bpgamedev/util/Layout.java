package com.al.bpgamedev.util;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The game's font with its colour: measures, wraps and draws text. */
public final class Layout {
    private Font font = Font.getDefaultFont();
    private int color;

    /** The phone's fonts need nothing from the texts. */
    public Layout(TextResources texts) {
    }

    public void setFont(Font font) {
        this.font = font;
    }

    /** 3 is the plain style; other numbers are style bits as Font has them: 1 bold, 2 italic. */
    public void setStyle(int style) {
        this.font = Font.getFont(this.font.getFace(), style == 3 ? Font.STYLE_PLAIN : style, this.font.getSize());
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int stringWidth(String text) {
        return this.font.stringWidth(text);
    }

    public int getHeight() {
        return this.font.getHeight();
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(this.font);
        g.setColor(this.color);
        g.drawString(text, x, y, anchor);
    }

    /** Breaks the text at its newlines and, within width, at spaces (or inside a longer word). */
    public String[] wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                space = -1;
                continue;
            }
            if (text.charAt(i) == ' ') {
                space = i;
            }
            if (i > start && this.font.substringWidth(text, start, i - start + 1) > width) {
                int end = space > start ? space : i;
                lines.addElement(text.substring(start, end));
                start = space > start ? space + 1 : i;
                space = -1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
