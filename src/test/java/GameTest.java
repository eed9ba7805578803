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
		assertTrue(game.engine.getState().isEnabled());
	}

	@Test
	public void aKeyHeldWhileTheScreenChangesIsTheNextScreensOnlyOnceLetGo() throws Exception {
		Game game = new Game();
		((CarSelectScene) game.view("carView")).setMode(1, true);
		game.engine.setState((CarSelectScene) game.view("carView"));
		game.screen.keyPressed(-6);
		game.screen.updateKeys();
		game.screen.render();
		assertSame("back from the cutscene to car select", game.view("cameraView"), game.engine.getState());
		game.screen.updateKeys();
		game.screen.render();
		assertSame(game.view("cameraView"), game.engine.getState());
		game.screen.keyReleased(-6);
		game.screen.updateKeys();
		game.screen.keyPressed(-6);
		game.screen.updateKeys();
		game.screen.render();
		assertSame(game.view("trackView"), game.engine.getState());
	}

	@Test
	public void savedProgressSettingsAndPlayerSurviveARestart() throws Exception {
		Emulator.start();
		GameSave.playerName = "rider";
		GameSave.vibrationEnabled = false;
		GameSave.highScores[0] = 61234;
		GameSave.progress = 2;
		GameSave.coins = 1;
		GameSave.stage = 4;
		GameSave.saveGame();
		GameSave.playerName = "";
		GameSave.vibrationEnabled = true;
		GameSave.highScores[0] = 0;
		GameSave.progress = 0;
		GameSave.coins = 0;
		GameSave.stage = 1;

		GameSave.loadGame();
		assertEquals("rider", GameSave.playerName);
		assertEquals(false, GameSave.vibrationEnabled);
		assertEquals(61234, GameSave.highScores[0]);
		assertEquals(2, GameSave.progress);
		assertEquals(1, GameSave.coins);
		assertEquals(4, GameSave.stage);
	}
}
