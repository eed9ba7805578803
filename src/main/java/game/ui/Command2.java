package game.ui;

/** What a menu item or soft key does when triggered. */
public interface Command2 {
    void execute();

    boolean isEnabled();
}
