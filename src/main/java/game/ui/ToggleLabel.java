package game.ui;

import javax.microedition.lcdui.Graphics;

/** A menu item that swaps between two texts each time it is triggered. */
public class ToggleLabel extends TextLabel {
    private int otherId;

    public ToggleLabel(TextSource source, int id, int otherId, Graphics graphics, Action command) {
        super(source, id, graphics, command);
        this.otherId = otherId;
    }

    public void trigger() {
        super.trigger();
        // The swap follows the command, which still sees the old id. The width changes but x stays
        // until the page is entered again.
        int shown = id;
        id = otherId;
        otherId = shown;
        text = source.getText(id);
        width = graphics.getFont().stringWidth(text);
    }
}
