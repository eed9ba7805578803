/*
 * Shows the car selection screen, with one of four car models under an orbiting camera while the
 * player tunes the paint and picks a car. load reads the race stage label, images, the paint
 * restored to its saved hue and brightness, and the models. update then runs each frame: it moves
 * the camera, draws, and turns key flags into actions gated by a 200 ms timer. Each paint or car
 * change rebuilds the paint texture on the selected model. Leaving saves the choice to GameSave
 * and hands the car and texture to the race and cutscene screens.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.Camera;
import engine.OrbitCamera;
import engine.Component;
import engine.SceneNode;
import engine.StateMachine;
import engine.TexturedFigure;
import game.ui.TextSource;

public class GarageScreen extends Component {
	private StateMachine sceneManager;
	private Graphics3D renderer3D;
	private Graphics canvasGraphics;
	private int width;
	private int height;
	private long now;
	private long lastTime;
	private long elapsed;
	private Component race;
	private Component mainMenu;
	private Component cutscene;
	private Component lobby;
	private boolean fromMenu;
	private Image spectrumImage;
	private Image brightnessImage;
	private Image menuIcon = null;
	private Image playIcon = null;
	private Image carIcon = null;
	private Image lockImage = null;

	private String label = " ";
	private TextSource strings;
	private static final int LABEL_INDEX_START = 7;
	private static final int ROW_HEIGHT = 94;
	private static final int CAR_COUNT = 7;

	/**
	 * Pixel length of both panel tracks; each cursor runs from 0 to this value.
	 */
	private static final int SPECTRUM_RANGE = 80;
	private int spectrumX;
	private int spectrumY;
	private static final int PANEL_HEIGHT = 40;
	private int brightnessX;
	private int brightnessY;
	private static final int NO_ACTION = 0;
	private float spectrumCursor;
	private float brightnessCursor;
	private static final int HUE_FORWARD = 1;
	private static final int HUE_BACKWARD = 2;
	private static final int BRIGHTEN = 3;
	private static final int DARKEN = 4;
	private static final int NEXT_CAR = 5;
	private static final int PREVIOUS_CAR = 6;

	private boolean loaded;
	private Effect3D effect;
	private Camera camera;
	private SceneNode[] actors;
	private Figure[] figures;
	private Texture[] textures;
	private CarPaint carPaint;
	private int selected = 0;
	private static final int FRAME_MS = 200;
	private int frameTimer = 0;
	/**
	 * canAct goes false on each action and true again once frameTimer reaches FRAME_MS, so a held
	 * key acts at most every 200 ms.
	 */
	private boolean canAct = true;

	public GarageScreen(StateMachine sceneManager,
					   Graphics3D renderer3D,
					   Graphics canvasGraphics,
					   int width,
					   int height) {
		this.sceneManager = sceneManager;
		this.renderer3D = renderer3D;
		this.canvasGraphics = canvasGraphics;
		this.width = width;
		this.height = height;

		loaded = false;
		elapsed = 0;
		lastTime = 0;
		now = 0;
		effect = null;
		fromMenu = false;
	}

	public void release() {
		spectrumImage = null;
		brightnessImage = null;
		menuIcon = null;
		playIcon = null;
		carIcon = null;
		lockImage = null;
		effect = null;
		camera = null;
		actors = null;

		if (figures != null) {
			for (int i = 0; i < figures.length; ++i) {
				figures[i].dispose();
				figures[i] = null;
			}
		}
		figures = null;
		carPaint = null;
		if (textures != null) {
			for (int i = 0; i < textures.length; ++i) {
				textures[i].dispose();
				textures[i] = null;
			}
		}
		textures = null;
		loaded = false;
		System.gc();
	}

	public void setScenes(Component race, Component cutscene,
						  Component mainMenu, Component lobby,
						  TextSource strings) {
		this.race = race;
		this.cutscene = cutscene;
		this.mainMenu = mainMenu;
		this.lobby = lobby;
		this.strings = strings;
	}

	public void setFromMenu(boolean flag) {
		fromMenu = flag;
	}

	public void load() {
		try {
			now = lastTime = System.currentTimeMillis();
			effect = new Effect3D(null, 0, true, null);
			// Stage 0 uses text 13, stages 1 to 8 use texts 5 to 12, and stages 9 to 12 reuse
			// texts 6, 8, 10 and 12. Any other stage keeps the previous label.
			switch (((RaceScreen) race).getStage()) {
				case 0:
					label = strings.getText(13);
					break;
				case 1:
					label = strings.getText(5);
					break;
				case 2:
					label = strings.getText(6);
					break;
				case 3:
					label = strings.getText(7);
					break;
				case 4:
					label = strings.getText(8);
					break;
				case 5:
					label = strings.getText(9);
					break;
				case 6:
					label = strings.getText(10);
					break;
				case 7:
					label = strings.getText(11);
					break;
				case 8:
					label = strings.getText(12);
					break;
				case 9:
					label = strings.getText(6);
					break;
				case 10:
					label = strings.getText(8);
					break;
				case 11:
					label = strings.getText(10);
					break;
				case 12:
					label = strings.getText(12);
					break;
			}
			spectrumImage = Image.createImage("/data/spectrum.png");
			brightnessImage = Image.createImage("/data/brightness.png");
			menuIcon = Image.createImage("/data/soft_menu.png");
			playIcon = Image.createImage("/data/soft_play.png");
			carIcon = Image.createImage("/data/soft_car.png");
			lockImage = Image.createImage("/data/schloss.png");
			brightnessX = 7;
			// Each panel image is an 80 px track with a 7 px inset. The brightness panel is
			// centred vertically at the left, and the spectrum panel centred horizontally near the
			// top.
			brightnessY = height / 2 - SPECTRUM_RANGE / 2 - 7;
			spectrumX = (width / 2) - SPECTRUM_RANGE / 2 - 7;
			spectrumY = height / 7;
			carPaint = new CarPaint("/data/all_cars.bmp");
			// Replays the saved hue steps and brightness onto the freshly loaded paint, then
			// places both cursors to match.
			carPaint.adjustCycle(GameSave.paintHue, GameSave.paintBrightness);
			selected = GameSave.car;
			updateBrightnessCursor(true, true);
			updateSpectrumCursor(true);
			textures = new Texture[2];
			// Slot 0 holds a fixed texture and slot 1 the player's paint, which handleAction
			// replaces.
			textures[0] = new Texture("/data/ki_cars.bmp", true);
			textures[1] = carPaint.toTexture();
			figures = new Figure[4];
			figures[0] = new Figure("/data/CHALLENGER.mbac");
			figures[1] = new Figure("/data/CHARGER.mbac");
			figures[2] = new Figure("/data/CORVETTE.mbac");
			figures[3] = new Figure("/data/DRIVE_VAN.mbac");
			actors = new TexturedFigure[4];
			for (int i = 0; i < actors.length; ++i) {
				actors[i] =
					new TexturedFigure(figures[i],
						1000);
				((TexturedFigure) actors[i]).setTextures(textures);
				// All models share one spot, so the camera following actors[0] frames whichever
				// one is selected.
				actors[i].setTranslation(0xe000, 0, 0xa000);
			}
			camera = new OrbitCamera(width, height);
			((OrbitCamera) camera).setFollow(actors[0]);
			((OrbitCamera) camera).setPosition(0xe000, 200, 0xa3e8);
			((OrbitCamera) camera).setLocalTarget(new Vector3D(89, 140, 208));
			camera.setFov(512);
		} catch (Exception e) {
		}

		System.gc();
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	private void updateSpectrumCursor(boolean turningLeft) {
		// Maps offset to the track in reverse, shifted by half its length, then wraps. Offset 3
		// gives 27 × 80/30 + 40 = 112, wrapped to 32. Offset 15 gives 80, which wraps to 0 and
		// then back to 80.
		spectrumCursor = CarPaint.CYCLE_LENGTH - carPaint.getOffset();
		spectrumCursor *= SPECTRUM_RANGE / (float) CarPaint.CYCLE_LENGTH;
		spectrumCursor += SPECTRUM_RANGE / 2;
		if ((int) spectrumCursor >= SPECTRUM_RANGE) {
			spectrumCursor -= SPECTRUM_RANGE;
		}
		if ((int) spectrumCursor <= 0) {
			spectrumCursor += SPECTRUM_RANGE;
		}
	}

	private void updateBrightnessCursor(boolean success, boolean maximum) {
		// Brightness 100 maps to 0 and 60 maps to 80, at 2 px per percent. A refused brighten or
		// darken pins the cursor to the end it was pushing towards.
		brightnessCursor =
			SPECTRUM_RANGE /
				(float) (100 - CarPaint.MIN_BRIGHTNESS) *
				(float) (100 - carPaint.getBrightness());
		brightnessCursor = Math.max(0, Math.min(SPECTRUM_RANGE, brightnessCursor));
		if (!success) brightnessCursor = maximum ? 0 : SPECTRUM_RANGE;
	}

	private void handleAction(int action) {
		// Cleared first, so any later key in the same update call is skipped until the timer frees
		// it.
		canAct = false;
		switch (action) {
			case HUE_FORWARD:
				carPaint.stepForward();
				updateSpectrumCursor(false);
				break;
			case HUE_BACKWARD:
				carPaint.stepBackward();
				updateSpectrumCursor(true);
				break;
			case BRIGHTEN:
				updateBrightnessCursor(carPaint.brighten(), true);
				break;
			case DARKEN:
				updateBrightnessCursor(carPaint.darken(), false);
				break;
			case NEXT_CAR:
				// The post-increment compares the old index, so 3 wraps to 0; PREVIOUS_CAR
				// likewise takes 0 to 3.
				if (selected++ >= actors.length - 1) {
					selected = 0;
				}
				break;
			case PREVIOUS_CAR:
				if (selected-- <= 0) {
					selected = actors.length - 1;
				}
				break;
		}
		// Runs after every action, so a newly selected car also gets the current paint.
		textures[1] = carPaint.toTexture();
		((TexturedFigure) actors[selected]).setTextures(textures);
	}

	public void update(int flags) {
		lastTime = now;
		now = System.currentTimeMillis();
		elapsed = now - lastTime;
		// The timer resets to zero rather than dropping 200, so leftover time is lost.
		frameTimer += elapsed;
		if (frameTimer >= FRAME_MS) {
			canAct = true;
			frameTimer = 0;
		}
		((OrbitCamera) camera).setPosition(0xe059 -
			Util3D.sin(((int) now) >> 2) / 6, 160 +
			(Util3D.sin(((int) now) / 11) >> 5), 0xa0d0 -
			Util3D.cos(((int) now) >> 2) / 6);
		// The camera above circles the car and bobs with sine and cosine of the clock. Drawing
		// comes before input, so an action taken now shows on the next frame.
		render();
		if ((flags & LEFT_PRESSED) != 0) {
			if (canAct) {
				handleAction(HUE_FORWARD);
			}
		}
		if ((flags & RIGHT_PRESSED) != 0) {
			if (canAct) {
				handleAction(HUE_BACKWARD);
			}
		}
		if ((flags & UP_PRESSED) != 0) {
			if (canAct) {
				handleAction(BRIGHTEN);
			}
		}
		if ((flags & DOWN_PRESSED) != 0) {
			if (canAct) {
				handleAction(DARKEN);
			}
		}
		if ((flags & LEFT_SOFT_PRESSED) != 0) {
			if (canAct) {
				// fromMenu chooses between the lobby, set to its state 4, and the main menu.
				if (fromMenu) {
					((OnlineLobby) lobby).setState(4);
					sceneManager.setState(lobby);
				} else {
					sceneManager.setState(mainMenu);
				}
				return;
			}
		}
		if ((flags & RIGHT_SOFT_PRESSED) != 0) {
			if (canAct && canPlay()) {
				// The car index, paint texture, hue offset and brightness go to the race screen,
				// the Cutscene statics and GameSave before the save is written.
				if (race != null) {
					((RaceScreen) race).setCarSlot((short) selected,
						carPaint.toTexture());
					Cutscene.carType = selected;
					Cutscene.sharedTextures[1] = carPaint.toTexture();
					GameSave.paintHue = carPaint.getOffset();
					GameSave.paintBrightness = carPaint.getBrightnessInt();
					GameSave.car = selected;
					GameSave.saveGame();
					// With fromMenu set the race starts directly; otherwise the cutscene comes
					// first.
					if (fromMenu) {
						sceneManager.setState(race);
					} else {
						sceneManager.setState(cutscene);
					}
					return;
				}
			}
		}
		if ((flags & FIRE_PRESSED) != 0) {
			if (canAct) {
				handleAction(NEXT_CAR);
			}
		}
	}

	private boolean canPlay() {
		// A car is unlocked when its index is below (stage + 1) / 2, or (saved progress + 1) / 2
		// at stage 0. For example, progress 3 unlocks cars 0 and 1.
		if (((RaceScreen) race).getStage() == 0) {
			return selected < (GameSave.progress + 1) / 2;
		} else {
			return selected < (((RaceScreen) race).getStage() + 1) / 2;
		}
	}

	private void render() {
		try {
			canvasGraphics.setColor(0, 0, 0);
			canvasGraphics.fillRect(0, 0, width, height);
			renderer3D.bind(canvasGraphics);
			camera.update(elapsed);
			BackgroundScene.renderScene(camera, renderer3D, effect);
			renderer3D.flush();
			actors[selected].update(elapsed);
			actors[selected].render(camera, renderer3D, effect);
			renderer3D.flush();
			renderer3D.release(canvasGraphics);
			canvasGraphics.setColor(0x961c19);
			canvasGraphics.fillRect(0, 0, width, 20);
			canvasGraphics.fillRect(0, height - 20, width, 20);
			canvasGraphics.setColor(0xf5c501);
			canvasGraphics.drawLine(0, 20, width, 20);
			canvasGraphics.drawLine(0, height - 20, width, height - 20);
			canvasGraphics.drawString(label, 10, 4,
				0);
			canvasGraphics.drawImage(menuIcon, 10, height - 18,
				0);
			canvasGraphics.drawImage(carIcon, (width >> 1) - 11, height - 19,
				0);
			if (canPlay()) {
				canvasGraphics.drawImage(playIcon, width - 20, height - 18,
					0);
			}
			if (!canPlay()) {
				canvasGraphics.drawImage(lockImage, (width >> 1) - 13,
					(height >> 1) - 10,
					0);
			}
		} catch (Exception e) {
			// The 3D binding is still released on failure so the 2D calls below can draw.
			renderer3D.release(canvasGraphics);
			e.printStackTrace();
		}
		// Panels and cursors are drawn outside the try, so they show even when the 3D pass fails.
		// Each cursor is offset 7 px into its image.
		canvasGraphics.setColor(255, 226, 15);
		canvasGraphics.drawImage(spectrumImage, spectrumX, spectrumY,
			0);
		canvasGraphics.drawRect(spectrumX + 7 + (int) spectrumCursor - 2,
			spectrumY - 1, 3, 8);
		canvasGraphics.drawImage(brightnessImage, brightnessX, brightnessY,
			0);
		canvasGraphics.drawRect(brightnessX - 1, brightnessY + 7 +
			(int) brightnessCursor - 1, 8, 3);
	}
}
