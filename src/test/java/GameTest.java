/*
 * Builds games through Game and checks that the splash hands over after its wait and that a save
 * made on exit comes back on the next start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start and save: the screens GameScreen wires together, and the record store. */
public class GameTest {
	@Test
	public void splashHandsOverToTheMainMenuAfterThreeSeconds() throws Exception {
		Game game = new Game();
		game.engine.dispatch(0);
		assertTrue(game.engine.getState() instanceof SplashScreen);
		// The sleep runs past the splash's three seconds, so the next frame hands over.
		Thread.sleep(3000);
		game.engine.dispatch(0);
		assertSame(game.view("mainMenu"), game.engine.getState());
		assertTrue(game.engine.getState().isLoaded());
	}

	@Test
	public void exitSavesAndTheNextStartReadsSettingsTimesProgressCarPaintAndLanguageBack() throws Exception {
		Game game = new Game();
		// Enters the main menu directly, without the splash.
		game.engine.setState((MainMenu) game.view("mainMenu"));
		GameSave.musicEnabled = false;
		GameSave.highScores[0] = 61234;
		GameSave.progress = 2;
		GameSave.car = 1;
		GameSave.paintHue = 7;
		GameSave.paintBrightness = 85;
		GameSave.texts.select(4);
		for (int i = 0; i < 4; i++) {
			// Four steps down reach the item whose FIRE saves and leaves, which Emulator notes in
			// left.
			game.press(Game.DOWN);
		}
		game.press(Game.FIRE);
		assertTrue(Emulator.left);
		// Every saved value is overwritten here, so the checks below pass only if the new Game
		// reads them back from the record store.
		GameSave.musicEnabled = true;
		GameSave.highScores[0] = 0;
		GameSave.progress = 0;
		GameSave.car = 0;
		GameSave.paintHue = 0;
		GameSave.paintBrightness = 0;
		GameSave.language = 1;

		new Game();
		assertEquals(false, GameSave.musicEnabled);
		assertEquals(61234, GameSave.highScores[0]);
		assertEquals(2, GameSave.progress);
		assertEquals(1, GameSave.car);
		assertEquals(7, GameSave.paintHue);
		assertEquals(85, GameSave.paintBrightness);
		assertEquals("Jugar", GameSave.texts.getText(0));
	}
}
