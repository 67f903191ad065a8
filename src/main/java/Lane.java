/*
 * Cycles a sprite-sheet frame on a timer. update adds elapsed times pace to an accumulator and
 * moves on one frame for each 32768 it holds, wrapping from last back to first. paint draws
 * whatever frame is current.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A looping animation through frames first to last of a SpriteSheet: the twinkles of the menu
 * screens. Each frame lasts 32768 / pace of the 16.16 time that update is given.
 */
final class Lane {

    final int first;
    final int last;
    final int pace;
    final SpriteSheet sheet;
    int frame;
    int time;

    Lane(final int first, final int last, final int start, final int pace, final SpriteSheet sheet) {
        this.first = first;
        this.last = last;
        this.frame = start;
        this.pace = pace;
        this.sheet = sheet;
    }

    void update(final int elapsed) {
        this.time += elapsed * this.pace;

        // Example: with pace 4, an elapsed of 16384 adds 65536, so the frame advances twice and
        // time returns to 0. The remainder carries into the next update.
        while (this.time >= 32768) {
            this.time -= 32768;
            // A start frame beyond last jumps to first on its first step.
            this.frame = this.frame >= this.last ? this.first : this.frame + 1;
        }
    }

    void paint(final Graphics g, final int x, final int y) {
        this.sheet.drawFrame(g, this.frame, x, y);
    }
}
