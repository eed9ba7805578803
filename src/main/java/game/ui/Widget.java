package game.ui;

/** Something draw() paints on a menu page. */
public abstract class Widget {
    protected int x;
    protected int y;
    /**
     * Most widgets set width and height in init, which ButtonRow runs before reading them.
     */
    protected int width;
    protected int height;

    public abstract void draw();

    /** Runs each time the widget's page is entered (page is null for a widget used on its own). */
    public abstract void init(MenuPage page);

    /**
     * An invisible widget is neither drawn by its page or row nor laid out in a row.
     */
    public boolean isVisible() {
        return true;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    /** Rows hold children; other widgets have none. */
    public void addChild(Widget child) {
    }
}
