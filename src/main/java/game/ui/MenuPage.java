package game.ui;

import java.util.Vector;

/**
 * One menu page: paints its widgets, keeps the focus order and the soft-key slots (0 left,
 * 2 right) and routes the keys. On a page that shows a TextBox, Up and Down scroll the text.
 */
public class MenuPage {
    private Vector widgets = new Vector();
    private Vector focusables = new Vector();
    private IconWidget[] softKeys = new IconWidget[3];
    private TextBox scroller;
    private int focus;

    /** Adds a widget to the page. */
    public void setRoot(Widget widget) {
        widgets.addElement(widget);
    }

    void enter() {
        // Cleared before init so the widgets re-register without duplicates from an earlier entry.
        focusables.removeAllElements();
        softKeys = new IconWidget[3];
        scroller = null;
        for (int i = 0; i < widgets.size(); i++) {
            ((Widget) widgets.elementAt(i)).init(this);
        }
        // ButtonRow inits its children last first, so the focus order runs top to bottom.
        focus = 0;
        if (focusables.size() > 0) {
            ((FocusableWidget) focusables.elementAt(0)).focused = true;
        }
    }

    void addFocusable(FocusableWidget widget) {
        focusables.addElement(widget);
    }

    void setSoftKey(short slot, IconWidget icon) {
        softKeys[slot] = icon;
    }

    void setScroller(TextBox box) {
        scroller = box;
    }

    void draw() {
        for (int i = 0; i < widgets.size(); i++) {
            Widget widget = (Widget) widgets.elementAt(i);
            if (widget.isVisible()) {
                widget.draw();
            }
        }
    }

    void moveFocus(int step) {
        // On a page with a TextBox, the focus never moves.
        if (scroller != null) {
            scroller.scroll(step);
        } else if (focusables.size() > 0) {
            ((FocusableWidget) focusables.elementAt(focus)).focused = false;
            // Wraps both ways: with 3 focusables, step -1 from 0 gives (0 - 1 + 3) % 3 = 2. This
            // holds for steps no larger than the count.
            focus = (focus + step + focusables.size()) % focusables.size();
            ((FocusableWidget) focusables.elementAt(focus)).focused = true;
        }
    }

    void activate() {
        if (focusables.size() > 0) {
            ((FocusableWidget) focusables.elementAt(focus)).trigger();
        }
    }

    void press(short slot) {
        // slot must be 0 to 2.
        if (softKeys[slot] != null) {
            softKeys[slot].trigger();
        }
    }
}
