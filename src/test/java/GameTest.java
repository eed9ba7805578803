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
		assertTrue(game.engine.getState() instanceof HudView);
		Thread.sleep(3000);
		game.engine.dispatch(0);
		assertSame(game.view("trackView"), game.engine.getState());
		assertTrue(game.engine.getState().isLoaded());
	}

	@Test
	public void exitSavesAndTheNextStartReadsSettingsTimesProgressCarPaintAndLanguageBack() throws Exception {
		Game game = new Game();
		game.engine.setState((CarSelectScreen) game.view("trackView"));
		GameSave.vibrationEnabled = false;
		GameSave.highScores[0] = 61234;
		GameSave.progress = 2;
		GameSave.coins = 1;
		GameSave.bestTime = 7;
		GameSave.lapCount = 85;
		GameSave.gameState.select(4);
		for (int i = 0; i < 4; i++) {
			game.press(Game.DOWN);
		}
		game.press(Game.FIRE);
		assertTrue(Emulator.left);
		GameSave.vibrationEnabled = true;
		GameSave.highScores[0] = 0;
		GameSave.progress = 0;
		GameSave.coins = 0;
		GameSave.bestTime = 0;
		GameSave.lapCount = 0;
		GameSave.stage = 1;

		new Game();
		assertEquals(false, GameSave.vibrationEnabled);
		assertEquals(61234, GameSave.highScores[0]);
		assertEquals(2, GameSave.progress);
		assertEquals(1, GameSave.coins);
		assertEquals(7, GameSave.bestTime);
		assertEquals(85, GameSave.lapCount);
		assertEquals("Jugar", GameSave.gameState.getText(0));
	}
}
