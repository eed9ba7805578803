/*
 * Scales layouts and images drawn for a 176x220 screen to the real one. setScreenSize must run
 * first; until then both factors are 0, so scaleX and scaleY return 0. loadImage nearest-neighbour
 * resamples an image whenever the screen differs from the base, and readResource fills a buffer
 * from a bundled resource.
 */
package engine;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ScreenUtil {

    static private float scaleX;
    static private float scaleY;
    static private int screenWidth;
    static private int screenHeight;

    static public void setScreenSize(int width, int height) {

        screenWidth  = width;
        screenHeight = height;

        // Scale relative to the 176x220 base resolution
        scaleX = (float)screenWidth / 176.0f;
        scaleY = (float)screenHeight / 220.0f;
    }

    /**
     * Truncates the result: on a 240x320 screen, scaleX(100) gives 136 and scaleY(100) gives 145.
     */
    public static int scaleX(int x) {
        return (int)(scaleX * x);
    }

    public static int scaleY(int y) {
        return (int)(scaleY * y);
    }

    /**
     * Reads exactly buf.length bytes. Any exception, such as a missing resource or one too short
     * to fill buf, makes it return null.
     */
    public byte[] readResource(byte[] buf, String name) {

        DataInputStream s;

        try {
            InputStream rs = getClass().getResourceAsStream(name);
            s = new DataInputStream(rs);

            int len = buf.length;
            s.readFully(buf, 0, len);
            s.close();
            return buf;

        } catch (Exception e) {
        }

        return null;
    }

    static public Image loadImage(String filename) {

        Image image = null;

        try {

            // If createImage fails, null is returned. If scaling fails afterwards, the exception
            // is printed and the unscaled image is returned.
            image = Image.createImage(filename);

            // Scale the image
            if (screenWidth != 176 || screenHeight != 220) {

                float scale_x = (float)screenWidth / 176.0f;
                float scale_y = (float)screenHeight / 220.0f;

                int w = image.getWidth();
                int h = image.getHeight();
                int[] src = new int[w * h];
                // A 40x20 image on a 240x320 screen becomes 54x29, since 40 x 1.36 and 20 x 1.45
                // are truncated.
                int[] dst = new int[(int)(w * scale_x) * (int)(h * scale_y)];
                image.getRGB(src, 0, w, 0, 0, w, h);
                src = resampleImage(src, dst, w, (int)(w * scale_x));
                image = Image.createRGBImage(src, (int)(w * scale_x), (int)(h * scale_y), true);
                src = null;
                dst = null;
                System.gc();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    // Nearest-neighbour resize of src into dst
    static public int[] resampleImage(int[] src, int[] dst, int inW, int outW) {

        int inH = src.length / inW;
        int outH = dst.length / outW;

        for (int x = 0; x < outW; x++) {
            for (int y = 0; y < outH; y++) {
                // The arithmetic is integer, so floor changes nothing. The first and last output
                // columns map to the first and last input ones, and Math.max stops a divide by
                // zero for a one-pixel output.
                int x2 = (int)Math.floor(x * (inW - 1) / Math.max(outW - 1, 1));
                int y2 = (int)Math.floor(y * (inH - 1) / Math.max(outH - 1, 1));
                dst[(x + y * outW)] = src[(x2 + y2 * inW)];
            }
        }

        return dst;
    }
}
