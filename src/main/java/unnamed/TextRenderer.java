package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap fonts. Row f of table 4 names the strip image of font f and a table of the widths of its
 * characters, from character 32 on; each glyph stands in the strip right after the one before it.
 */
public final class TextRenderer {
    private static final int FONT_TABLE = 4;
    private static final int FIRST_CHAR = 32;

    private static Image[] images;
    private static byte[][] widths;
    // x of each glyph in its strip
    private static int[][] offsets;

    public static final void init(int count) {
        images = new Image[count];
        widths = new byte[count][];
        offsets = new int[count][];
        // Fonts past the table's rows stay null.
        int fonts = Math.min(count, ResourceLoader.getHeight(FONT_TABLE));
        for (int f = 0; f < fonts; f++) {
            images[f] = ResourceLoader.getImage(ResourceLoader.getTableValue(FONT_TABLE, f, 0));
            byte[] glyphWidths = widths[f] = ResourceLoader.getByteArray(ResourceLoader.getTableValue(FONT_TABLE, f, 1));
            // Each glyph's x is the sum of the widths before it: widths 3 and 5 give offsets 0 and
            // 3.
            int[] x = offsets[f] = new int[glyphWidths.length];
            for (int c = 1; c < glyphWidths.length; c++) {
                // Widths are read unsigned, so a glyph can be up to 255 wide.
                x[c] = x[c - 1] + (glyphWidths[c - 1] & 0xFF);
            }
        }
    }

    public static final int getFontHeight(int font) {
        return images[font].getHeight();
    }

    // Characters the font does not hold have no width and are not drawn.
    public static final int charWidth(int font, char c) {
        int glyph = c - FIRST_CHAR;
        if (glyph < 0 || glyph >= widths[font].length) {
            return 0;
        }
        return widths[font][glyph] & 0xFF;
    }

    public static final int substringWidth(int font, String s, int offset, int length) {
        int width = 0;
        // offset + length must stay within s, or charAt throws.
        for (int i = offset; i < offset + length; i++) {
            width += charWidth(font, s.charAt(i));
        }
        return width;
    }

    public static final int stringWidth(int font, String s) {
        return substringWidth(font, s, 0, s.length());
    }

    public static final void drawString(Graphics g, int font, String s, int x, int y, int anchor) {
        Image image = images[font];
        int height = image.getHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            // A string 21 wide moves 10 to the left.
            x -= stringWidth(font, s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(font, s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            // BASELINE is treated as the bottom of the strip, as BOTTOM is.
            y -= height;
        }
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            int width = charWidth(font, c);
            // Zero width also keeps c - FIRST_CHAR inside the offsets before it is used as an
            // index.
            if (width > 0) {
                // Transform 0 draws the region as it is.
                g.drawRegion(image, offsets[font][c - FIRST_CHAR], 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
                x += width;
            }
        }
    }
}
