import java.awt.Graphics2D;
import java.util.Hashtable;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** An offscreen 176x220 canvas that notes where and in which colour each text was drawn last. */
class Screen extends J2SEDisplayGraphics {
	private final Hashtable texts = new Hashtable();

	Screen() {
		this(new J2SEMutableImage(176, 220));
	}

	private Screen(J2SEMutableImage image) {
		super((Graphics2D) image.getImage().getGraphics(), image);
	}

	public void drawString(String text, int x, int y, int anchor) {
		// Only the last draw of a text counts: a text drawn twice keeps the colour and y of the
		// second draw.
		texts.put(text, new int[] { getColor(), y });
		super.drawString(text, x, y, anchor);
	}

	/** MicroEmulator's offscreen graphics hold no clip to set; this canvas draws unclipped. */
	public void setClip(int x, int y, int width, int height) {
	}

	/** Forgets the texts drawn so far. */
	void clear() {
		texts.clear();
	}

	boolean shows(String text) {
		return texts.containsKey(text);
	}

	int colorOf(String text) {
		// A text not drawn since clear gives a NullPointerException here.
		return ((int[]) texts.get(text))[0];
	}

	int yOf(String text) {
		return ((int[]) texts.get(text))[1];
	}
}
