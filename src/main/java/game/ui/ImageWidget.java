/*
 * Loads an image from a resource path once, at construction, takes its size as the widget's size
 * and paints it with its top-left corner at the given place.
 */
package game.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image at a fixed place. */
public class ImageWidget extends Widget {
    private Graphics graphics;
    private Image image;

    public ImageWidget(Graphics graphics, String png, int x, int y) {
        this.graphics = graphics;
        this.x = x;
        this.y = y;
        try {
            image = Image.createImage(png);
            width = image.getWidth();
            height = image.getHeight();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * There is nothing to lay out or register.
     */
    public void init(MenuPage page) {
    }

    public void draw() {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
