/*
 * Shows a splash image centred on white until 3 seconds after construction, then switches the
 * state machine to the scene given by setNextScene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.Component;
import engine.ScreenUtil;
import engine.StateMachine;

public class SplashScreen extends Component {
	private StateMachine sceneManager;
	private Component nextScene;
	private Graphics graphics;
	private Image unusedImage;
	private Image splashImage;
	private int width;
	private int height;
	private boolean loaded;

	private long startTime;

	public SplashScreen(StateMachine sceneManager, Graphics graphics, int width,
				   int height) {
		this.sceneManager = sceneManager;
		nextScene = null;
		this.graphics = graphics;
		this.width = width;
		this.height = height;
		unusedImage = null;
		splashImage = null;
		// Timing starts here, not in load, so time spent loading counts towards the 3 seconds.
		startTime = System.currentTimeMillis();
	}

	public void setNextScene(Component nextScene) {
		this.nextScene = nextScene;
	}

	public void load() {
		try {
			splashImage = ScreenUtil.loadImage("/data/FS_preloader.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		loaded = true;
	}

	public void release() {
		unusedImage = null;
		splashImage = null;
		loaded = false;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void update(int bits) {
		// Each call within 3000 ms redraws the whole screen; the first later call hands over to
		// nextScene.
		if (System.currentTimeMillis() - startTime < 3000) {
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, width, height);
			graphics.drawImage(splashImage,
				(width - splashImage.getWidth()) / 2,
				(height - splashImage.getHeight()) / 2,
				Graphics.TOP | Graphics.LEFT);
		} else {
			sceneManager.setState(nextScene);
		}
	}
}
