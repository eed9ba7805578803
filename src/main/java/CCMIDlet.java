/*
 * Serves as the MIDlet entry point and runs one game loop thread. The constructor builds the
 * screen and the thread, and the first startApp starts it. Each pass renders, sleeps out the rest
 * of a 50 ms frame, then polls keys. destroyApp sets a flag that stops both calls, then saves and
 * exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.collision.Kart;
import engine.Application;

public class CCMIDlet extends MIDlet implements Runnable, Application {
	private GameScreen screen;
	private Display display;
	private boolean started = false;
	private boolean destroyed = false;
	private Thread thread;

	public CCMIDlet() {
		display = Display.getDisplay(this);
		screen = new GameScreen(this);
		thread = new Thread(this);
		Kart.display = Display.getDisplay(this);
	}

	public void startApp() {
		display.setCurrent(screen);
		// startApp can run again after a pause, and a Thread can be started only once, so the flag
		// guards the start.
		if (!started) {
			thread.start();
			started = true;
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		destroyed = true;
		screen.saveAndExit();
		notifyDestroyed();
	}

	public void run() {
		while (true) {
			long frameStart = System.currentTimeMillis();
			if (!destroyed) screen.render();
			try {
				// a frame lasts the 50 ms step the physics take, and key delays count in frames
				Thread.sleep(Math.max(2, frameStart + 50 - System.currentTimeMillis()));
			} catch (InterruptedException ie) {
			}
			if (!destroyed) screen.updateKeys();
		}
	}

	public void exit() {
		destroyApp(false);
	}
}
