package game.ui;

/** What a menu item or soft key does when triggered. */
public interface Action {
    void execute();

    /**
     * When false, FocusableWidget and IconWidget triggers skip execute().
     */
    boolean isEnabled();
}
