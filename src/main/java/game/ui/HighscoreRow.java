/*
 * A focusable row of the highscore list that shows either a plain text with its detail or, once
 * setTime gives it a player, three columns of rank, name and time. The shared font and lock icon
 * are static and must be set before rows are laid out and drawn. setText turns a row back into
 * plain text.
 */
package game.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row of the online highscore list: a plain text, or once an entry is set, its rank, player
 * name and time in columns. A disabled row shows the lock and cannot be triggered.
 */
public class HighscoreRow extends FocusableWidget {
    private static Image icon;
    private static Font font;

    public String roomId;
    public String carName;
    public String playerName;
    public String time;

    private String text;
    private String detail = "";
    private String rank;
    private Graphics graphics;
    private boolean visible = true;
    private boolean selectable = true;
    private boolean enabled = true;

    public HighscoreRow(String text, Graphics graphics, Action command) {
        super(command);
        this.text = text;
        this.graphics = graphics;
    }

    public static void setIcon(Image image) {
        icon = image;
    }

    public static void setFont(Font f) {
        font = f;
    }

    public void setText(String text, String detail) {
        this.text = text;
        this.detail = detail;
        // Clearing the entry fields makes init and draw use the plain-text layout again.
        rank = null;
        roomId = null;
        playerName = null;
        time = null;
    }

    /** The rank shown and the id of the entry's replay. */
    public void setRank(String rank, String id) {
        this.rank = rank;
        roomId = id;
    }

    /** The entry's player and time; the row becomes visible. */
    public void setTime(String user, String time) {
        playerName = user;
        this.time = time;
        visible = true;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        // Both the row's own flag and its command must allow it.
        return enabled && super.isEnabled();
    }

    public void init(MenuPage page) {
        int column = font.charWidth('0');
        // Entry rows take a fixed width of 23 digit widths so the columns line up from row to row;
        // plain rows are as wide as their text.
        width = playerName == null ? font.stringWidth(text + detail) : 23 * column;
        height = font.getHeight();
        // Rows that are not selectable are laid out but never join the page's focus order.
        if (selectable) {
            super.init(page);
        }
    }

    public void draw() {
        graphics.setFont(font);
        graphics.setColor(focused ? 0xF5C501 : 0xFFFFFF);
        // A disabled row puts the lock icon 10 pixels to its left and is grey even when focused.
        if (!enabled) {
            graphics.drawImage(icon, x - 10, y + 2, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xAAAAAA);
        }
        if (playerName == null) {
            graphics.drawString(text + detail, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            int column = font.charWidth('0');
            // Columns start at 0, 5 and 16 digit widths: with a 6-pixel digit, the name is at x+30
            // and the time at x+96.
            graphics.drawString(rank + ".", x, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(playerName, x + 5 * column, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(time, x + 16 * column, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
