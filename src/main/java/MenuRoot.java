/*
 * Moves a cursor, current, through a MenuItem tree, and paints the menu that holds the cursor.
 * navigate changes current within its row list or one level up or down. paint reads current.parent
 * for the title and the rows. Both dereference current.parent, so current must be set to a
 * descendant of root before either is called. Text and the pointer image come from the GameCanvas
 * passed in.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A menu tree and its marked item. The menu on screen is current's parent: its label is the
 * title and its children are the rows.
 */
final class MenuRoot {

    final GameCanvas canvas;
    final MenuItem root = new MenuItem(0, 1, "", null);
    /**
     * current is null until it is set from outside and must never be root, which has no parent.
     */
    MenuItem current;

    MenuRoot(final GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * 0 marks the next row and 1 the one before, wrapping around, and return 0. 2 chooses current
     * and returns its action, after opening its submenu (1) or going back up (-1).
     */
    int navigate(final int direction) {
        final Vector rows = this.current.parent.children;
        final int row = rows.indexOf(this.current);

        switch (direction) {
            case 0:
                // Example: with four rows, row 3 wraps to (3 + 1) % 4 = 0.
                this.current = (MenuItem) rows.elementAt((row + 1) % rows.size());
                return 0;
            case 1:
                // Adding the size first keeps the operand positive: from row 0 of four, (0 + 4 -
                // 1) % 4 = 3, where Java's (0 - 1) % 4 would give -1.
                this.current = (MenuItem) rows.elementAt((row + rows.size() - 1) % rows.size());
                return 0;
            default:
                final int action = this.current.action;

                if (action == 1) {
                    // Opening a submenu marks its first child, so an item with action 1 needs at
                    // least one child or elementAt throws.
                    this.current = (MenuItem) this.current.children.elementAt(0);
                } else if (action == -1) {
                    // Marking the parent shows the menu one level up, with the item that opened
                    // the submenu marked.
                    this.current = this.current.parent;
                }

                return action;
        }
    }

    /**
     * Draws the title at the top and the rows in 16 px steps, the marked one behind the pointer.
     * With fullScreen the rows follow the title; otherwise they are centred between the bars that
     * the main menu draws around them.
     */
    void paint(final Graphics g, final boolean fullScreen) {
        final MenuItem menu = this.current.parent;
        // Example: five rows, not full screen, start at 110 - 40 = 70 and fill 70 to 150, which is
        // centred on 110, half of the 220 px height.
        int y = fullScreen ? 36 : 110 - menu.children.size() * 8;

        // The clip is reset to the whole 176x220 screen, so a clip left by earlier drawing cannot
        // cut off the menu.
        g.setClip(0, 0, 176, 220);
        this.canvas.drawTextLine(g, menu.label, 88, 12, Graphics.TOP | Graphics.HCENTER);

        for (int i = 0; i < menu.children.size(); i++, y += 16) {
            final MenuItem item = (MenuItem) menu.children.elementAt(i);

            this.canvas.drawTextLine(g, item.label, 88, y, Graphics.TOP | Graphics.HCENTER);

            if (item == this.current && this.canvas.pointerImage != null) {
                // The label is centred on x 88, so 84 minus half its measured width puts the
                // pointer's right edge 4 px before the text; y + 8 is the middle of the 16 px row.
                g.drawImage(this.canvas.pointerImage, 84 - (this.canvas.measureText(item.label) >> 1), y + 8, Graphics.RIGHT | Graphics.VCENTER);
            }
        }
    }
}
