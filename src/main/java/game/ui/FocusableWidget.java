package game.ui;

/** A widget that takes the focus and triggers its command. */
public abstract class FocusableWidget extends Widget {
    /** Has the focus. */
    protected boolean focused;
    protected Action command;

    public FocusableWidget(Action command) {
        this.command = command;
    }

    /** Paints nothing of its own: subclasses draw themselves in their focus colour. */
    public void draw() {
    }

    public void init(MenuPage page) {
        // Focus is cleared on each entry; MenuPage.enter focuses the first registered widget
        // afterwards.
        focused = false;
        if (page != null) {
            // Registration order is the focus order.
            page.addFocusable(this);
        }
    }

    public boolean isEnabled() {
        return command.isEnabled();
    }

    /** Runs the command; a disabled item cannot be triggered. */
    public void trigger() {
        if (isEnabled()) {
            command.execute();
        }
    }
}
