/*
 * Wraps one text from a TextSource into lines that fit its width minus the padding, and paints
 * them on a filled box. init rebuilds the lines from the source each time, so the text follows the
 * current table; draw relies on init having run.
 */
package game.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A box of word-wrapped text in the colours fg on bg. */
public class HeaderLabel extends Widget {
    protected static final int PADDING = 3;
    protected Graphics graphics;
    private TextSource source;
    private int id;
    protected int fg;
    protected int bg;
    protected Vector lines = new Vector();

    public HeaderLabel(Graphics graphics, TextSource source, int id, int x, int y, int width, int height, int fg, int bg) {
        this.graphics = graphics;
        this.source = source;
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.fg = fg;
        this.bg = bg;
    }

    /** Wraps the text to the box's width; the box is as high as its lines, whatever height it was given. */
    public void init(MenuPage page) {
        Font font = graphics.getFont();
        lines.removeAllElements();
        String text = source.getText(id);
        int start = 0;
        // Each pass takes whole words while they fit, and the first word always goes in even if
        // too wide, so every line holds at least one word. For "ab cd ef" where only "ab cd" fits,
        // the lines are "ab cd" then "ef", the space after each break being skipped.
        while (start < text.length()) {
            int end = start;
            while (end < text.length()) {
                int wordEnd = text.indexOf(' ', end + 1);
                if (wordEnd < 0) {
                    wordEnd = text.length();
                }
                if (end > start && font.substringWidth(text, start, wordEnd - start) > width - 2 * PADDING) {
                    break;
                }
                end = wordEnd;
            }
            lines.addElement(text.substring(start, end).trim());
            start = end + 1;
        }
        // Empty text gives no lines and a height of just the two paddings.
        height = lines.size() * font.getHeight() + 2 * PADDING;
    }

    public void draw() {
        graphics.setColor(bg);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(fg);
        drawLines(y + PADDING);
    }

    protected void drawLines(int top) {
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString((String) lines.elementAt(i), x + PADDING, top + i * graphics.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
