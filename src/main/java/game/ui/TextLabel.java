/*
 * A focusable menu item showing either a fixed string or a text fetched by id from a TextSource,
 * sized to the current font.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;

/** A menu item showing one text. */
public class TextLabel extends FocusableWidget {
    protected TextSource source;
    protected int id;
    protected String text;
    protected Graphics graphics;

    public TextLabel(TextSource source, int id, Graphics graphics, Action command) {
        super(command);
        this.source = source;
        this.id = id;
        this.graphics = graphics;
    }

    public TextLabel(String text, Graphics graphics, Action command) {
        this(null, 0, graphics, command);
        this.text = text;
    }

    public void init(MenuPage page) {
        // Fetching again on each init makes a language switch show on the next page entry.
        if (source != null) {
            text = source.getText(id);
        }
        width = graphics.getFont().stringWidth(text);
        height = graphics.getFont().getHeight();
        super.init(page);
    }

    public void draw() {
        // Focus outranks the disabled grey, so a focused disabled item still looks focused.
        if (focused) {
            graphics.setColor(0xF5C501);
        } else if (isEnabled()) {
            graphics.setColor(0xFFFFFF);
        } else {
            graphics.setColor(0xAAAAAA);
        }
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
