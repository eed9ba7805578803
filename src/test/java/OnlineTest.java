/*
 * Runs the lobby and its RaceClient against an OnlineServer on the JDK's HttpServer, bound to a
 * free local port. The server starts once for the class, and before each test its root handler is
 * swapped for a new OnlineServer holding one news item. phone builds a Game whose client points at
 * that port. register and openBuddyDuel drive the lobby's keys and dialog. await and settle wait
 * until the client has nothing pending, failing after five seconds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import app.net.client.NetworkClient;
import game.ui.HighscoreRow;
import game.ui.Menu;
import game.ui.MenuPage;
import server.OnlineServer;

/** The OnlineLobby and its RaceClient, against the stand-in service on localhost. */
public class OnlineTest {
	/**
	 * A board id that the rank test hands to startGame directly, bypassing the lobby's list.
	 */
	private static final String BUDDY_DUEL = "hts://motoraver-mp1";
	private static final String NEWS = "Night race at the harbour";
	private static HttpServer service;

	@BeforeClass
	public static void startService() throws Exception {
		// Port 0 lets the system pick a free port, which phone reads back.
		service = new OnlineServer().start(0);
	}

	/** A new service on the same address, so that a ping still on its way finds an answer. */
	@Before
	public void newService() {
		OnlineServer online = new OnlineServer();
		online.news.add(NEWS);
		service.removeContext("/");
		service.createContext("/", online);
	}

	@AfterClass
	public static void stopService() {
		service.stop(0);
	}

	/** A phone with the game, its client pointed at this test's service. */
	private Game phone() throws Exception {
		Game game = new Game();
		// Every phone built in one test reaches the same handler, so what one phone uploads
		// another can read.
		lobby(game).session.client.setRouterUrl("http://localhost:" + service.getAddress().getPort() + "/router/");
		return game;
	}

	private static OnlineLobby lobby(Game game) throws Exception {
		return (OnlineLobby) game.view("lobby");
	}

	/** Registers through the lobby's form, which shows the saved name, and waits for the board list. */
	private OnlineLobby register(Game game, String name) throws Exception {
		GameSave.playerName = name;
		GameSave.playerCode = "secret";
		OnlineLobby lobby = lobby(game);
		lobby.setState(0);
		game.engine.setState(lobby);
		game.press(Game.DOWN);
		game.press(Game.FIRE);
		// Invokes the dialog's OK command directly, since nothing is typed here; the form already
		// holds the name and code stored in GameSave above.
		lobby.dialog.commandAction((Command) Game.field(lobby.dialog, "okCommand"), lobby.dialog);
		settle(game, lobby.session);
		return lobby;
	}

	/** Registers and opens the highscores of Buddy Duel, the first board. */
	private OnlineLobby openBuddyDuel(Game game, String name) throws Exception {
		OnlineLobby lobby = register(game, name);
		game.press(Game.FIRE);
		settle(game, lobby.session);
		return lobby;
	}

	@Test
	public void refusedRegisterAndWrongPasswordShowTheirTextsAndTheRightPasswordLogsIn() throws Exception {
		RaceClient client = lobby(phone()).session;
		client.register("bad name", "secret");
		await(client);
		assertTrue((client.flags & RaceClient.flagRetry) != 0);
		// A refused registration sets the retry bit in flags and leaves text 38 as resultText; the
		// wrong password below leaves text 35 instead.
		assertEquals(GameSave.texts.getText(38), client.resultText);

		client.register("rider", "secret");
		await(client);
		assertTrue(client.isConnected());
		// A disconnect is answered through the queue too, so it is awaited before the next login.
		client.disconnect();
		await(client);

		client.login("rider", "wrong");
		await(client);
		assertTrue((client.flags & RaceClient.flagRetry) != 0);
		assertEquals(GameSave.texts.getText(35), client.resultText);

		client.login("rider", "secret");
		await(client);
		assertTrue(client.isConnected());
	}

	@Test
	public void theNewsReachTheTickerOnceLoggedIn() throws Exception {
		Game game = phone();
		Screen screen = new Screen();
		Game.setField(lobby(game), "graphics", screen);
		register(game, "reader");
		game.engine.dispatch(0);
		assertTrue(screen.shows("+++ " + NEWS + " +++"));
	}

	@Test
	public void onAnEmptyBoardLonelyBattleStartsStageNineWithoutAGhostThroughCarSelect() throws Exception {
		Game game = phone();
		openBuddyDuel(game, "solo");
		// With no time on the board, FIRE goes through car select to a race of stage 9 that has no
		// replay for a ghost.
		game.press(Game.FIRE);
		assertSame(game.view("garage"), game.engine.getState());
		RaceScreen race = (RaceScreen) game.view("race");
		assertEquals(9, race.getStage());
		assertNull(race.replayData);
		game.engine.dispatch(Game.RIGHT_SOFT);
		assertSame(race, game.engine.getState());
	}

	@Test
	public void aWonTimeIsUploadedToTheBoardPlayedAndAnotherPhoneRacesItsGhost() throws Exception {
		Game first = phone();
		OnlineLobby lobby = openBuddyDuel(first, "racer");
		first.press(Game.FIRE);
		byte[] replay = { 7, 1, 2, 3 };
		// as RaceScreen hands a won online race back to the lobby
		lobby.setReplay(61234, replay);
		// Lobby state 32 is the one whose RIGHT_SOFT uploads the time 61234 and the replay set
		// just above; settle then waits for the answer.
		lobby.setState(32);
		first.engine.setState(lobby);
		first.engine.dispatch(Game.RIGHT_SOFT);
		settle(first, lobby.session);

		Game second = phone();
		openBuddyDuel(second, "rival");
		second.press(Game.FIRE);
		settle(second, lobby(second).session);
		assertSame(second.view("garage"), second.engine.getState());
		// The second phone receives the uploaded replay back, byte for byte, as its ghost.
		assertArrayEquals(replay, ((RaceScreen) second.view("race")).replayData);
	}

	@Test
	public void aPlayerBelowTheFirstTenSeesRankOneOnTopAndHimselfBelow() throws Exception {
		RaceClient client = lobby(phone()).session;
		HighscoreRow[] rows = new HighscoreRow[10];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new HighscoreRow("", null, null);
		}
		Menu menu = new Menu();
		for (int i = 0; i < 3; i++) {
			menu.addItem(new MenuPage());
		}
		// Eleven accounts each upload one time of 60000 plus their number, so rider1 has the
		// lowest time, 60001, and rider11 the highest, 60011.
		for (int i = 1; i <= 11; i++) {
			client.register("rider" + i, "secret");
			await(client);
			client.startGame(BUDDY_DUEL, rows, menu);
			await(client);
			client.sendMessage(60000 + i, new byte[] { (byte) i });
			await(client);
			// The last account stays logged in, so the startGame below asks as rider11.
			if (i < 11) {
				client.disconnect();
				await(client);
			}
		}
		client.startGame(BUDDY_DUEL, rows, menu);
		await(client);
		assertEquals("rider1", rows[9].playerName);
		assertEquals("rider10", rows[3].playerName);
		assertEquals("rider11", rows[2].playerName);
	}

	/** Runs the client's queue until every answer is in. */
	private void await(RaceClient client) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (client.hasPending()) {
			assertTrue("no answer from the service", System.currentTimeMillis() < end);
			// No frame runs in await, so this loop is what runs the client's queue.
			NetworkClient.processQueue();
			Thread.sleep(10);
		}
	}

	/** Runs the lobby's frames, which poll the queue, until every answer is in, and one more. */
	private void settle(Game game, RaceClient client) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		do {
			assertTrue("no answer from the service", System.currentTimeMillis() < end);
			game.engine.dispatch(0);
			Thread.sleep(5);
		} while (client.hasPending());
		// One more frame lets the lobby act on the last answer before the test reads its state.
		game.engine.dispatch(0);
	}
}
