package game.ui;

import java.util.Vector;

/**
 * A menu: a list of pages, one of them shown. Keys arrive as bits held every frame, so an
 * action runs once per press, when its key is let go; update() ends a frame. The network
 * thread switches pages too, so the methods are synchronized against a frame being drawn.
 */
public class Menu {
    private static final int FIRE = 1;
    private static final int UP = 2;
    private static final int DOWN = 4;
    private static final int SOFT = 8;

    private Vector pages = new Vector();
    private int current;
    private int held;
    private int heldBefore;

    public synchronized void addItem(MenuPage page) {
        pages.addElement(page);
    }

    public synchronized void enterFirst() {
        setCurrent(0);
    }

    /**
     * page must be an index already added; enter() re-initializes its widgets every time.
     */
    public synchronized void setCurrent(int page) {
        current = page;
        ((MenuPage) pages.elementAt(page)).enter();
    }

    public synchronized int getCurrent() {
        return current;
    }

    private MenuPage page() {
        return (MenuPage) pages.elementAt(current);
    }

    /** Runs what a key let go since the last frame asks for, then paints the page. */
    public synchronized void update() {
        // Bits held last frame but not reported this frame: a key held over frames 1 to 3 fires
        // once, at the update of frame 4.
        int released = heldBefore & ~held;
        heldBefore = held;
        // Key calls must repeat every frame while the key is down, because held starts empty each
        // frame.
        held = 0;
        if ((released & FIRE) != 0) {
            // page() is looked up anew each time, so if FIRE switches the page, the other keys of
            // the same frame go to the new page.
            page().activate();
        }
        if ((released & UP) != 0) {
            page().moveFocus(-1);
        }
        if ((released & DOWN) != 0) {
            page().moveFocus(1);
        }
        // Slot 0 is bit 8 and slot 2 is bit 32.
        for (short slot = 0; slot <= 2; slot += 2) {
            if ((released & SOFT << slot) != 0) {
                page().press(slot);
            }
        }
        // Drawn after the actions, so the frame shows their result.
        page().draw();
    }

    public synchronized void activate() {
        held |= FIRE;
    }

    public synchronized void focusPrev() {
        held |= UP;
    }

    public synchronized void focusNext() {
        held |= DOWN;
    }

    public synchronized void press(short slot) {
        held |= SOFT << slot;
    }
}
