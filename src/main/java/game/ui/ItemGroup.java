package game.ui;

import java.util.Vector;

/**
 * A menu: a list of pages, one of them shown. Keys arrive as bits held every frame, so each
 * action runs once per press; update() marks the end of a frame. The network thread switches
 * pages too, so the methods are synchronized against a frame being drawn.
 */
public class ItemGroup {
    private static final int FIRE = 1;
    private static final int UP = 2;
    private static final int DOWN = 4;
    private static final int SOFT = 8;

    private Vector pages = new Vector();
    private int current;
    private int held;
    private int heldBefore;

    public synchronized void addItem(Navigator page) {
        pages.addElement(page);
    }

    public synchronized void enterFirst() {
        setCurrent(0);
    }

    public synchronized void setCurrent(int page) {
        current = page;
        ((Navigator) pages.elementAt(page)).enter();
    }

    public synchronized int getCurrent() {
        return current;
    }

    private Navigator page() {
        return (Navigator) pages.elementAt(current);
    }

    /** True on the first frame a key is held. */
    private boolean pressed(int key) {
        held |= key;
        return (heldBefore & key) == 0;
    }

    public synchronized void update() {
        page().paint();
        heldBefore = held;
        held = 0;
    }

    public synchronized void activate() {
        if (pressed(FIRE)) {
            page().activate();
        }
    }

    public synchronized void focusPrev() {
        if (pressed(UP)) {
            page().moveFocus(-1);
        }
    }

    public synchronized void focusNext() {
        if (pressed(DOWN)) {
            page().moveFocus(1);
        }
    }

    public synchronized void press(short slot) {
        if (pressed(SOFT << slot)) {
            page().press(slot);
        }
    }
}
