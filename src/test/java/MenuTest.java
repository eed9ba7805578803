/*
 * Drives the main menu with Game's key frames, with a recording Screen as its graphics, and judges
 * focus, order, pages and settings by what the next frame draws. Texts are looked up through the
 * same TextTable the menu uses, so the checks hold in any language.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import game.ui.Menu;
import game.ui.TextBox;

/** The main menu (MainMenu) with the phone's keys, drawn on a canvas that notes its texts. */
public class MenuTest {
	private static final int FOCUS = 0xF5C501;
	private Game game;
	private MainMenu menu;
	private TextTable texts;
	private Screen screen;

	@Before
	public void openMainMenu() throws Exception {
		game = new Game();
		texts = GameSave.texts;
		// GameSave is static and shared by every test in the JVM, so its language, progress and
		// vibration are reset before each test.
		texts.select(1);
		GameSave.progress = 1;
		GameSave.vibrationEnabled = true;
		screen = new Screen();
		menu = (MainMenu) game.view("mainMenu");
		// With this field set, the menu draws on the recording canvas instead of the device.
		Game.setField(menu, "graphics", screen);
		game.engine.setState(menu);
	}

	/** The texts the next frame draws, after the keys are pressed and let go. */
	private Screen after(int keys) {
		game.press(keys);
		// The canvas is cleared after the press's frames, so it holds only what the next frame
		// draws.
		screen.clear();
		game.engine.dispatch(0);
		return screen;
	}

	@Test
	public void downStepsOnceAFireOpensOptionsAndTheLeftSoftKeyGoesBack() {
		assertEquals(FOCUS, after(0).colorOf(texts.getText(0)));
		game.engine.dispatch(Game.DOWN);
		game.engine.dispatch(Game.DOWN);
		// These two frames plus the first frame of the press make three with DOWN held, yet the
		// focus moves only from text 0 to text 1.
		assertEquals("held for three frames, one step", FOCUS, after(Game.DOWN).colorOf(texts.getText(1)));
		game.press(Game.DOWN);
		assertTrue(after(Game.FIRE).shows(texts.getText(17)));
		assertFalse(after(Game.LEFT_SOFT).shows(texts.getText(17)));
		// Reads the canvas of the last after call: back on the main page, the focus is on the
		// first item again.
		assertEquals(FOCUS, screen.colorOf(texts.getText(0)));
	}

	@Test
	public void theLastItemAddedIsOnTop() {
		Screen shown = after(0);
		assertTrue(shown.yOf(texts.getText(0)) < shown.yOf(texts.getText(1)));
		assertTrue(shown.yOf(texts.getText(3)) < shown.yOf(texts.getText(4)));
	}

	@Test
	public void aLockedStageCannotBeStartedButAnOpenOneCan() throws Exception {
		game.press(Game.FIRE);
		game.press(Game.DOWN);
		// DOWN reaches a locked stage; FIRE leaves the focus on it and the state unchanged.
		assertEquals(FOCUS, after(Game.FIRE).colorOf(texts.getText(6)));
		assertSame(menu, game.engine.getState());

		game.press(Game.UP);
		game.press(Game.FIRE);
		assertSame(game.view("garage"), game.engine.getState());
		assertEquals(1, ((RaceScreen) game.view("race")).getStage());
	}

	@Test
	public void helpOpensItsTopicsAndTheFullVersionPageHandsTheWebsiteToThePhoneAndLeaves() throws Exception {
		Menu pages = (Menu) Game.field(menu, "menuManager");
		game.press(Game.DOWN);
		game.press(Game.DOWN);
		game.press(Game.DOWN);
		game.press(Game.FIRE);
		// Pages are counted by index: the fourth item opens page 4 and its first entry opens page
		// 9; four steps down from there reach page 11.
		assertEquals(4, pages.getCurrent());
		game.press(Game.FIRE);
		assertEquals("the first topic", 9, pages.getCurrent());
		game.press(Game.LEFT_SOFT);
		for (int i = 0; i < 4; i++) {
			game.press(Game.DOWN);
		}
		game.press(Game.FIRE);
		assertEquals("the full version, text 104", 11, pages.getCurrent());
		assertFalse(Emulator.left);
		game.press(Game.RIGHT_SOFT);
		assertEquals("http://wap.vendor.example/redirect/motoraver-None-/", Emulator.request);
		assertTrue(Emulator.left);
	}

	@Test
	public void aHelpTextBoxShownOnItsOwnKeepsItsSizeAndDrawsItsText() {
		// The box is used alone with a null page; the asserted string matches only if it was drawn
		// in one drawString call, so it must be a whole wrapped line.
		TextBox box = new TextBox(screen, texts, 19, 0, 0, 171, 160, 0xFFFFFF, 0x961C19);
		box.init(null);
		box.draw();
		assertEquals(160, box.getHeight());
		assertTrue(screen.shows("Accelerate: Up, 2 or 1. Brake:"));
	}

	@Test
	public void theVibrationToggleSwitchesItsSettingAndLabel() {
		game.press(Game.DOWN);
		game.press(Game.DOWN);
		game.press(Game.FIRE);
		game.press(Game.DOWN);
		Screen shown = after(Game.FIRE);
		assertFalse(GameSave.vibrationEnabled);
		// The toggle swapped its label from text 96 to text 97 while the setting went off.
		assertTrue(shown.shows(texts.getText(97)));
		assertFalse(shown.shows(texts.getText(96)));
	}

	@Test
	public void choosingDeutschSwitchesEveryTextAndIsSaved() {
		String english = texts.getText(17);
		game.press(Game.DOWN);
		game.press(Game.DOWN);
		game.press(Game.FIRE);
		game.press(Game.UP);
		game.press(Game.FIRE);
		game.press(Game.FIRE);
		assertEquals(0, GameSave.language);
		assertEquals("Spielen", texts.getText(0));
		assertTrue(after(Game.LEFT_SOFT).shows(texts.getText(17)));
		// The English text captured before the switch must no longer be drawn.
		assertFalse(screen.shows(english));
	}
}
