/*
 * Cuts an image into equal frames of columns by rows and draws one by number: frame n sits at
 * column n % columns, row n / columns. The frame sizes use integer division, so pixels left over
 * at the right or bottom are never drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into a grid of equal frames, numbered row by row.
 */
final class Sprite {

    final Image image;
    final int columns;
    final int frameWidth;
    final int frameHeight;

    Sprite(final Image image, final int columns, final int rows) {
        this.image = image;
        this.columns = columns;
        this.frameWidth = image.getWidth() / columns;
        this.frameHeight = image.getHeight() / rows;
    }

    void drawFrame(final Graphics g, final int x, final int y, final int frame, final int anchor) {
        // Example: with 4 columns of 16 px, frame 6 comes from x 32 in the second row.
        g.drawRegion(this.image, frame % this.columns * this.frameWidth, frame / this.columns * this.frameHeight, this.frameWidth, this.frameHeight, 0, x, y, anchor);
    }

    int getFrameWidth() {
        return this.frameWidth;
    }

    int getFrameHeight() {
        return this.frameHeight;
    }
}
