package game.ui;

import javax.microedition.lcdui.Graphics;

/** The row layout of the online highscore list. */
public class HighscoreList extends ButtonRow {
    /**
     * Lays its rows out as ButtonRow does: last added on top, centred.
     */
    public HighscoreList(int width, int height, int x, int y, Graphics graphics) {
        super(width, height, x, y, graphics);
    }
}
