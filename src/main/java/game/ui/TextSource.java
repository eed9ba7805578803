package game.ui;

/** The localized texts the widgets show, looked up by number. */
public interface TextSource {
    /**
     * Labels call this at each page entry, not on every draw.
     */
    String getText(int id);

    /** Switches every text to another language. */
    void select(int language);
}
