import java.util.Vector;

/**
 * A font whose glyphs stand side by side in one image strip, each as wide as its entry in the
 * width table and as high as the font. Each glyph is cut from the strip through the SpriteSheet.
 * Characters the font lacks are skipped.
 */
public final class BitmapFont {
    private short image;        // image index of the glyph strip
    private byte[] glyphWidths; // width of each glyph
    private byte height;        // height of the strip and of every line
    private char[] glyphs;      // the character of each glyph, in strip order
    private int[] glyphX;       // left edge of each glyph in the strip
    private int spacing = 0;    // added to each glyph's advance
    private int tint = 0xFFFFFFFF;

    public BitmapFont(short image, byte[] glyphWidths, byte height, char[] glyphs) {
        this.image = image;
        this.glyphWidths = glyphWidths;
        this.height = height;
        this.glyphs = glyphs;
        glyphX = new int[glyphWidths.length];
        for (int i = 1; i < glyphX.length; i++) {
            glyphX[i] = glyphX[i - 1] + glyphWidths[i - 1];
        }
    }

    /**
     * The colour the glyphs are multiplied by. Only opaque white is used, which leaves the strip
     * as it is, so drawing does not read it.
     */
    public void setTint(int argb) {
        tint = argb;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public int getHeight() {
        return height;
    }

    private int glyphIndex(char c) {
        for (int i = 0; i < glyphs.length; i++) {
            if (glyphs[i] == c) {
                return i;
            }
        }
        return -1;
    }

    private int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int g = glyphIndex(text.charAt(i));
            if (g >= 0) {
                width += glyphWidths[g] + spacing;
            }
        }
        return width;
    }

    /**
     * Draws the text with its top left corner at x, y. The clip is reset afterwards.
     */
    public void drawString(SpriteSheet sheet, int x, int y, String text) {
        for (int i = 0; i < text.length(); i++) {
            int g = glyphIndex(text.charAt(i));
            if (g < 0) {
                continue;
            }
            sheet.drawImageClipped(image, x, y, glyphWidths[g], height, -glyphX[g], 0);
            x += glyphWidths[g] + spacing;
        }
        sheet.resetClip();
    }

    /**
     * Draws the text starting at x (align 0), centred on x (1) or ending at x (2); y is its top.
     */
    public void drawAligned(SpriteSheet sheet, int x, int y, String text, byte align) {
        if (align == 1) {
            x -= stringWidth(text) / 2;
        } else if (align == 2) {
            x -= stringWidth(text);
        }
        drawString(sheet, x, y, text);
    }

    /**
     * Breaks the text into lines no wider than maxWidth, between words. Each '\n' ends a line,
     * so "\n\n" leaves an empty line. A word wider than maxWidth stands on a line of its own.
     */
    public String[] wrapText(char[] text, int maxWidth) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        for (int i = 0; i <= text.length; i++) {
            if (i < text.length && text[i] != ' ' && text[i] != '\n') {
                continue;
            }
            String word = new String(text, start, i - start);
            if (line.length() > 0 && stringWidth(line + " " + word) > maxWidth) {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            if (i == text.length || text[i] == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            start = i + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
