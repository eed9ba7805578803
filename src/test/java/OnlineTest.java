import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import app.net.client.NetworkClient;
import game.ui.FontHolder;
import game.ui.ItemGroup;
import game.ui.Navigator;
import server.OnlineServer;

/** The online flows, through RaceClient and RouterClient, against the stand-in service on localhost. */
public class OnlineTest {
	private static final String BOARD = "hts://motoraver-mp4";
	private static HttpServer service;
	private RaceClient client;

	@BeforeClass
	public static void startService() throws Exception {
		Emulator.start();
		GameSave.gameState = new GameStateHolder();
		GameSave.gameState.select(1);
		service = new OnlineServer().start(0);
	}

	@AfterClass
	public static void stopService() {
		service.stop(0);
	}

	@Before
	public void newClient() {
		client = new RaceClient(new MIDlet() {
			protected void startApp() {
			}

			protected void pauseApp() {
			}

			protected void destroyApp(boolean unconditional) {
			}
		}, null);
		client.client.setRouterUrl("http://localhost:" + service.getAddress().getPort() + "/router/");
	}

	@Test
	public void registeredPlayerLogsInAgainAfterAWrongPassword() throws Exception {
		client.connectHost("rider", "secret");
		await();
		assertTrue(client.isConnected());
		client.disconnect();
		await();

		client.connectTo("rider", "wrong");
		await();
		assertTrue((client.flags & RaceClient.flagRetry) != 0);
		assertEquals(GameSave.gameState.getText(35), client.resultText);

		client.connectTo("rider", "secret");
		await();
		assertTrue(client.isConnected());
	}

	@Test
	public void uploadedTimeIsListedAndItsReplayDownloads() throws Exception {
		client.connectHost("racer", "pw");
		await();
		byte[] replay = { 7, 1, 2, 3 };
		client.sendMessageTo(61234, replay, BOARD);
		await();

		FontHolder[] rows = new FontHolder[10];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new FontHolder("", null, null);
		}
		ItemGroup menu = new ItemGroup();
		for (int i = 0; i < 3; i++) {
			menu.addItem(new Navigator());
		}
		assertTrue(client.startGame(BOARD, rows, menu));
		await();
		FontHolder top = rows[rows.length - 1];
		assertArrayEquals(new String[] { top.roomId, "1", "racer", "61234" }, client.results);

		client.joinRoom(top.roomId, BOARD);
		await();
		assertArrayEquals(replay, client.getResponseData());
	}

	/** Runs the client's queue, as the lobby's frames do, until every answer is in. */
	private void await() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (client.hasPending()) {
			assertTrue("no answer from the service", System.currentTimeMillis() < end);
			NetworkClient.processQueue();
			Thread.sleep(10);
		}
	}
}
