/*
 * Stacks its visible children in a vertical column inside its band, each centred across the band's
 * width and 3 pixels below the one before. It paints them in the order they were added. Layout
 * happens in init, which also passes the page on so that focusable children register with it.
 */
package game.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Lays its children out one below the other, centred in its band; the last child added is on
 * top. Invisible children are skipped.
 */
public class ButtonRow extends Widget {
    private static final int GAP = 3;
    protected Vector children = new Vector();
    protected Graphics graphics;

    public ButtonRow(int width, int height, int x, int y, Graphics graphics) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        this.graphics = graphics;
    }

    public void addChild(Widget child) {
        children.addElement(child);
    }

    public void init(MenuPage page) {
        int top = y;
        // Walking backwards puts the last child added at the top, and children that register with
        // the page do so in this same top-down order.
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget child = (Widget) children.elementAt(i);
            if (child.isVisible()) {
                child.init(page);
                child.setX(x + (width - child.getWidth()) / 2);
                child.setY(top);
                top += child.getHeight() + GAP;
            }
        }
    }

    public void draw() {
        for (int i = 0; i < children.size(); i++) {
            Widget child = (Widget) children.elementAt(i);
            if (child.isVisible()) {
                child.draw();
            }
        }
    }
}
