package game.ui;

import javax.microedition.lcdui.Graphics;

/** A soft-key icon: pressing its soft key (slot 0 left, 2 right) runs its command. */
public class IconWidget extends ImageWidget {
    private short slot;
    private Action command;

    public IconWidget(Graphics graphics, String png, int x, int y, short slot, Action command) {
        super(graphics, png, x, y);
        this.slot = slot;
        this.command = command;
    }

    public void init(MenuPage page) {
        if (page != null) {
            // slot must be 0 to 2 to fit the page's array; Menu presses only 0 and 2.
            page.setSoftKey(slot, this);
        }
    }

    void trigger() {
        if (command.isEnabled()) {
            command.execute();
        }
    }
}
