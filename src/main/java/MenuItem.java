/*
 * Builds a menu tree. Each item keeps its parent and an ordered Vector of children: addChild
 * appends a child that points back to this item, and getChild looks one up by id among the direct
 * children only.
 */
import java.util.Vector;

/**
 * One entry of a menu tree. action is what choosing it does: 1 opens its children, -1 goes back to
 * its parent, any other value is handed to the caller.
 */
final class MenuItem {

    final int id;
    final int action;
    /**
     * label is the only field that can change, and MenuRoot reads it again on every paint.
     */
    String label;
    final MenuItem parent;
    final Vector children = new Vector();

    MenuItem(final int id, final int action, final String label, final MenuItem parent) {
        this.id = id;
        this.action = action;
        this.label = label;
        this.parent = parent;
    }

    void addChild(final int id, final int action, final String label) {
        this.children.addElement(new MenuItem(id, action, label, this));
    }

    MenuItem getChild(final int id) {
        for (int i = 0; i < this.children.size(); i++) {
            final MenuItem child = (MenuItem) this.children.elementAt(i);

            // The first child with a matching id wins, so of two children with the same id only
            // the earlier is ever found; null means no direct child matches.
            if (child.id == id) {
                return child;
            }
        }

        return null;
    }
}
