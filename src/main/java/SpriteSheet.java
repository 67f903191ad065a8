/*
 * Reads a table of frame rectangles for one atlas image and draws a frame by index, so frames can
 * differ in size. Frame n's x, y, width and height sit at frames[4n] to frames[4n + 3]. Lane draws
 * its animation frames through drawFrame, and frameWidth and frameHeight give a frame's size
 * before it is drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of any size in one image. The data file holds the frame count, then x, y, width and
 * height of each frame, all as shorts.
 */
final class SpriteSheet {

    final Image image;
    final short[] frames;

    /**
     * The boolean is false at every call and is not used.
     */
    SpriteSheet(final Image image, final String dataPath, final boolean unused) throws IOException {
        this.image = image;

        final DataInputStream data = new DataInputStream(this.getClass().getResourceAsStream(dataPath));

        // The leading count is multiplied by four shorts per frame; a count of 0 leaves an empty
        // table, on which every drawFrame throws.
        this.frames = new short[data.readShort() * 4];

        for (int i = 0; i < this.frames.length; i++) {
            this.frames[i] = data.readShort();
        }

        data.close();
    }

    /**
     * Draws the frame centred on x with its top at y.
     */
    void drawFrame(final Graphics g, final int frame, final int x, final int y) {
        // The source rectangle comes straight from the table, and no transform is applied.
        g.drawRegion(this.image, this.frames[frame * 4], this.frames[frame * 4 + 1], this.frameWidth(frame), this.frameHeight(frame), 0, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    int frameWidth(final int frame) {
        return this.frames[frame * 4 + 2];
    }

    int frameHeight(final int frame) {
        return this.frames[frame * 4 + 3];
    }
}
