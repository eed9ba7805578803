/*
 * Wraps its text like a header label but keeps the height it was built with. It shows a window of
 * the lines, shifted by a scroll offset that the page changes on Up and Down.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;

/** A help text in a box of fixed size that scrolls line by line with Up and Down. */
public class TextBox extends HeaderLabel {
    private int boxHeight;
    private int scrolled;

    public TextBox(Graphics graphics, TextSource source, int id, int x, int y, int width, int height, int fg, int bg) {
        super(graphics, source, id, x, y, width, height, fg, bg);
        boxHeight = height;
    }

    public void init(MenuPage page) {
        super.init(page);
        height = boxHeight;
        scrolled = 0;
        if (page != null) {
            page.setScroller(this);
        }
    }

    void scroll(int step) {
        int visible = (height - 2 * PADDING) / graphics.getFont().getHeight();
        // With a 50-pixel box and an 11-pixel font, 4 lines show; 10 lines allow offsets 0 to 6,
        // and fewer lines than fit pin the offset at 0.
        scrolled = Math.max(0, Math.min(scrolled + step, lines.size() - visible));
    }

    public void draw() {
        graphics.setColor(bg);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(fg);
        graphics.setClip(x, y + PADDING, width, height - 2 * PADDING);
        drawLines(y + PADDING - scrolled * graphics.getFont().getHeight());
        graphics.setClip(0, 0, 4096, 4096);
    }
}
