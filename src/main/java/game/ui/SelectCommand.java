/*
 * An always-enabled action that switches a menu to a fixed page.
 */
package game.ui;

/** Opens another page of a menu. */
public class SelectCommand implements Action {
    private Menu menu;
    private int page;

    public SelectCommand(Menu menu, int page) {
        this.menu = menu;
        this.page = page;
    }

    public void execute() {
        // setCurrent re-enters the page, so its layout and focus start afresh.
        menu.setCurrent(page);
    }

    public boolean isEnabled() {
        return true;
    }
}
