/*
 * Draws text from one horizontal strip of glyph images. The constructor reads one width byte per
 * charset character and sums the widths into each glyph's left edge in the strip. stringWidth and
 * drawString both look a character up in the charset with indexOf and both add spacing between
 * characters, so the measured width matches the extent that is drawn. drawString shifts the origin
 * for the anchor using stringWidth and the image height, then copies each glyph region in turn.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A proportional bitmap font. The image holds the charset's glyphs side by side in charset order,
 * as high as the image; the data file gives each glyph's width, one byte each, in the same order.
 * A character outside the charset advances like a space.
 */
final class BitmapFont {

    /**
     * The image height is the line height: every glyph is drawn at full height, and the BOTTOM and
     * VCENTER anchors are worked out from it.
     */
    final Image glyphs;
    final String charset;
    final int spaceWidth;
    /**
     * Running sum of the widths before each glyph; for example, widths 3, 5 and 4 give left edges
     * 0, 3 and 8.
     */
    final int[] glyphX;
    final int[] glyphWidth;

    BitmapFont(final Image glyphs, final String dataPath, final String charset, final byte spaceWidth) throws IOException {
        this.glyphs = glyphs;
        this.charset = charset;
        this.spaceWidth = spaceWidth;
        this.glyphX = new int[charset.length()];
        this.glyphWidth = new int[charset.length()];

        // Exactly charset.length() bytes are read, and a data file shorter than that makes
        // readUnsignedByte throw, which the constructor passes on.
        final DataInputStream data = new DataInputStream(this.getClass().getResourceAsStream(dataPath));
        int x = 0;

        for (int i = 0; i < charset.length(); i++) {
            this.glyphX[i] = x;
            this.glyphWidth[i] = data.readUnsignedByte();
            x += this.glyphWidth[i];
        }

        data.close();
    }

    /**
     * The width that drawString covers: the glyphs with spacing between them.
     */
    int stringWidth(final String s, final int spacing) {
        int width = 0;

        for (int i = 0; i < s.length(); i++) {
            // indexOf returns the first match, so a character listed twice in the charset always
            // uses its first glyph; -1 means the character is not in the charset.
            final int glyph = this.charset.indexOf(s.charAt(i));

            // Example: for "ab" with widths 3 and 5 and spacing 1, the width is 3 + (5 + 1) = 9,
            // with no spacing after the last glyph.
            width += (glyph < 0 ? this.spaceWidth : this.glyphWidth[glyph]) + (i > 0 ? spacing : 0);
        }

        return width;
    }

    /**
     * Draws s at the Graphics anchor (0 is TOP|LEFT). The last argument is 0 at every call and
     * is not used.
     */
    void drawString(final Graphics g, final String s, int x, int y, final int anchor, final int spacing, final byte unused) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.stringWidth(s, spacing);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            // The shift halves and rounds down, so a 9 px string with anchor HCENTER at x 50
            // starts at x 46.
            x -= this.stringWidth(s, spacing) >> 1;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            // Any vertical bit other than BOTTOM or VCENTER leaves y as the top edge.
            y -= this.glyphs.getHeight();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.glyphs.getHeight() >> 1;
        }

        for (int i = 0; i < s.length(); i++) {
            final int glyph = this.charset.indexOf(s.charAt(i));

            if (glyph < 0) {
                // An unknown character draws nothing but advances the same amount that stringWidth
                // counts for it.
                x += this.spaceWidth + spacing;
            } else {
                // The region is drawn untransformed and always anchored TOP|LEFT, because x and y
                // already hold the caller's anchor.
                g.drawRegion(this.glyphs, this.glyphX[glyph], 0, this.glyphWidth[glyph], this.glyphs.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
                x += this.glyphWidth[glyph] + spacing;
            }
        }
    }
}
