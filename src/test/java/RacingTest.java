/*
 * Checks driving, collision, tile walls, the challenge result, car select, paint and replays
 * through the game's own classes. Poses are read with exportFrame into 12 floats. The first nine
 * are a rotation, as the identity pose in the replay test shows, and indices 9, 10 and 11 hold x,
 * y and z. Timing cases sleep so that real time passes between frames, and each case builds its
 * own Game or world.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.Test;

import app.collision.BoxBoundary;
import app.collision.Constraint;
import app.collision.Kart;
import app.collision.ParticleGroup;
import app.collision.ParticleSystem;
import app.collision.RandomPicker;
import app.collision.TileMap;
import app.collision.Walker;
import engine.SceneNode;

/** Driving, the stage-1 challenge, the car paint and the recorded replays. */
public class RacingTest {
	/**
	 * Its pairs 45056,40960 and 28672,28672 are the spots where the stage-1 test places the car.
	 */
	private static final int[] CHECKPOINTS = { 6, 45056, 40960, 0, 28672, 28672 };

	/** Free ride as StageLoader builds it, on the city of CourseFactory, a car facing -x. */
	private Kart freeRide() throws Exception {
		new Game();
		StageLoader.setupStage((short) 0, (short) 0, null, BackgroundScene.textures, BackgroundScene.textures[1], BackgroundScene.gameState, new int[3]);
		// playerCar is a static field, so each call replaces the previous call's car.
		return StageLoader.playerCar;
	}

	/** Steps as RaceScreen does, 50 ms each, holding the keys the code names. */
	private float[] drive(Kart car, int steps, boolean left, boolean right) {
		for (int i = 0; i < steps; i++) {
			if (left) {
				car.steerLeft(50L);
			}
			if (right) {
				car.steerRight(50L);
			}
			// Steering comes before accelerate, update and the world step, and the pose is read
			// only after all the steps.
			car.accelerate(50L);
			car.update(50L);
			StageLoader.world.step(50L);
		}
		return car.exportFrame(new float[12]);
	}

	@Test
	public void theCarDrivesForwardWhenAcceleratedAndTurnsWhenSteered() throws Exception {
		Kart car = freeRide();
		float[] start = car.exportFrame(new float[12]);
		float[] ahead = drive(car, 40, false, false);
		// 40 steps of 50 ms make two seconds: x must fall by more than 300 while z stays within
		// 30.
		assertTrue("moved along -x", ahead[9] < start[9] - 300);
		assertEquals(start[11], ahead[11], 30);

		float[] left = drive(freeRide(), 20, true, false);
		float[] right = drive(freeRide(), 20, false, true);
		// Each car starts fresh from freeRide, so the sign of rotation element 8 tells the
		// direction of the turn.
		assertTrue("heading turned towards +z", left[8] > 0.1f);
		assertTrue("heading turned towards -z", right[8] < -0.1f);
	}

	/** Whether the next frame of the current screen changes the pose it reads. */
	private static boolean stepsOn(Game game, Supplier<float[]> pose, int keys) {
		float[] before = pose.get();
		game.engine.dispatch(keys);
		// A change to any of the 12 floats counts as a step.
		return !Arrays.equals(before, pose.get());
	}

	@Test
	public void afterASlowFrameTheRaceAndTheCutsceneCatchUpInSteps() throws Exception {
		Game game = new Game();
		RaceScreen race = (RaceScreen) game.view("race");
		race.setStage((short) 0);
		race.setCarSlot((short) 0, new CarPaint("/data/all_cars.bmp").toTexture());
		game.engine.setState(race);
		// The 800 ms pause makes the first frame a slow one; each of the five frames after it must
		// still move the car.
		Thread.sleep(800);
		game.engine.dispatch(Game.UP);
		for (int i = 0; i < 5; i++) {
			assertTrue("free ride, frame " + i, stepsOn(game, () -> StageLoader.playerCar.exportFrame(new float[12]), Game.UP));
		}

		Cutscene scene = (Cutscene) game.view("cutscene");
		scene.setMode(1, true);
		game.engine.setState(scene);
		Thread.sleep(800);
		game.engine.dispatch(0);
		// Reaches the first car of the cutscene's first stage through private fields.
		Walker van = ((Walker[]) Game.field(((Object[]) Game.field(scene, "stages"))[0], "cars"))[0];
		for (int i = 0; i < 5; i++) {
			assertTrue("the stage-1 cutscene, frame " + i, stepsOn(game, () -> van.exportFrame(new float[12]), 0));
		}
	}

	@Test
	public void aNewCarHasNoneOfTheLastCarsNitro() throws Exception {
		Kart last = freeRide();
		last.setBoostCharges(3);
		last.activateBoost();
		Kart car = freeRide();
		// A fresh car has no charges, and one step of it still runs after the previous car's boost
		// was started.
		assertEquals(0, car.getBoostCharges());
		drive(car, 1, false, false);
	}

	/** Two cars nose to tail, their centres 450 apart: the front of the one behind touches the back of the other. */
	@Test
	public void carsCollideWithTheirWholeBody() {
		ParticleSystem world = new ParticleSystem();
		Kart behind = new Kart(193.424f, 129.696f, 481.445f, 0, 0, 0, new engine.RootNode(), null);
		Kart ahead = new Kart(193.424f, 129.696f, 481.445f, 0, 0, 0, new engine.RootNode(), null);
		behind.attachTo(world);
		ahead.attachTo(world);
		world.reset();
		// place takes x, y, z and an angle, as the stage-1 test uses it with the checkpoint spots;
		// here the cars sit 450 apart along z.
		behind.place(0, 1000, 0, 0);
		ahead.place(0, 1000, 450, 0);
		float back = ahead.exportFrame(new float[12])[11];
		world.step(50L);
		// After one 50 ms step, the car ahead must have moved more than 10 along z.
		assertTrue("pushed forward", ahead.exportFrame(new float[12])[11] > back + 10);
	}

	/** A map of 3 columns and 2 rows of bare particles (no car bodies); its last tile is walled. */
	@Test
	public void aMapOfMoreColumnsThanRowsUsesEachTileWhereItLies() {
		SceneNode[] floors = new SceneNode[6];
		for (int i = 0; i < floors.length; i++) {
			floors[i] = new engine.RootNode();
		}
		int[] path = { 2, 0, 0, 0, 2048, 0, 0 };
		TileMap map = new TileMap(floors, new SceneNode[6], new int[] { 0, 0, 0, 0, 0, 1 },
				new Constraint[][] { {}, { new BoxBoundary(-1000, 1000, -1000, 1000) } },
				new RandomPicker[] { new RandomPicker(null, null, null, null), new RandomPicker(new int[][] { path }, null, null, null) }, 3, 2, 1);
		// Tiles are 4096 apart and numbered row by row, so floors[3] is column 0 of row 1, at x 0
		// and z 4096. Tile 5, column 2 of row 1, has type 1, so getTileData(2, 1, 0) returns the
		// path of picker 1.
		assertEquals(0, floors[3].getX());
		assertEquals(4096, floors[3].getZ());
		assertSame(path, map.getTileData(2, 1, (short) 0));

		ParticleSystem world = new ParticleSystem();
		world.setTileMap(map);
		ParticleGroup particle = new ParticleGroup(new float[] { 1, 0, 0, 0, 8692, 0, 4296, 8692, 0, 4296 }, 0.5f, null);
		world.addGroup(particle);
		world.step(50L);
		// Tile 5's origin is x 8192, z 4096, so its box spans x 7192 to 9192. The particle at x
		// 8692, z 4296 is 500 from the +x edge and 800 from the nearest z edge, so it leaves at x
		// 9192.
		assertEquals("pushed out of the walled tile", 9192, particle.positions[4], 1);
	}

	@Test
	public void theChallengeIsLostWhenTheTimeRunsOutOrThePoliceCatchUp() throws Exception {
		new Game();
		SceneNode police = new engine.RootNode();
		police.setTranslation(0, 0, 0);
		CheckpointRun late = new CheckpointRun(80000L, CHECKPOINTS, null, police);
		late.update(1000, 32768, 8192);
		late.update(40000, 45056, 40960);
		// The car reaches the first spot at 40000 ms but the second only at 81050, after the 80000
		// ms limit, so the run ends timed out.
		late.update(81000, 20000, 20000);
		late.update(81050, 28672, 28672);
		assertEquals(StageGoal.RESULT_TIMED_OUT, late.getResult());

		CheckpointRun caught = new CheckpointRun(80000L, CHECKPOINTS, null, police);
		caught.update(1000, 32768, 8192);
		// Standing close to the police node at the origin, the car is caught.
		caught.update(2000, 200, -300);
		assertEquals(StageGoal.RESULT_HIT, caught.getResult());
	}

	/** A frame of car select with the keys held, once its 200 ms between two actions are up. */
	private void hold(Game game, int keys) throws InterruptedException {
		// 210 ms is past the 200 ms gap, so each hold makes exactly one action.
		Thread.sleep(210);
		game.engine.dispatch(keys);
	}

	@Test
	public void carSelectCyclesTheCarsLocksThoseBeyondTheProgressAndStoresCarAndPaint() throws Exception {
		Game game = new Game();
		GameSave.progress = 5;
		GameSave.car = 0;
		GameSave.paintHue = 0;
		GameSave.paintBrightness = 100;
		game.engine.setState((MainMenu) game.view("mainMenu"));
		game.press(Game.FIRE);
		// From the main menu, FIRE, UP and FIRE pick free ride, the last item, and lead into car
		// select.
		game.press(Game.UP);
		game.press(Game.FIRE);
		GarageScreen carSelect = (GarageScreen) game.view("garage");
		assertSame("free ride, the last item", carSelect, game.engine.getState());
		for (int i = 0; i < 3; i++) {
			hold(game, Game.FIRE);
		}
		hold(game, Game.RIGHT_SOFT);
		// Three FIREs step to the van, which stays locked with progress 5, so RIGHT_SOFT does not
		// leave.
		assertSame("the van needs more progress", carSelect, game.engine.getState());
		hold(game, Game.FIRE);
		hold(game, Game.FIRE);
		hold(game, Game.LEFT);
		hold(game, Game.LEFT);
		hold(game, Game.RIGHT);
		hold(game, Game.DOWN);
		hold(game, Game.DOWN);
		hold(game, Game.UP);
		// The net of these steps leaves the second car, hue 1 and brightness 94, which are stored
		// when RIGHT_SOFT leaves for the cutscene.
		hold(game, Game.RIGHT_SOFT);
		assertSame(game.view("cutscene"), game.engine.getState());
		assertEquals("the second car", 1, GameSave.car);
		assertEquals(1, GameSave.paintHue);
		assertEquals(94, GameSave.paintBrightness);
	}

	@Test
	public void paintHueWrapsAroundAndBrightnessStopsAtItsBounds() throws Exception {
		Emulator.start();
		CarPaint paint = new CarPaint("/data/all_cars.bmp");
		paint.stepBackward();
		// A step back from offset 0 wraps to the last offset, and a full cycle of steps forward
		// comes back to it.
		assertEquals(CarPaint.CYCLE_LENGTH - 1, paint.getOffset());
		for (int i = 0; i < CarPaint.CYCLE_LENGTH; i++) {
			paint.stepForward();
		}
		assertEquals(CarPaint.CYCLE_LENGTH - 1, paint.getOffset());

		assertFalse("already as bright as it gets", paint.brighten());
		while (paint.darken()) {
			// Each darker step stays above 90% of MIN_BRIGHTNESS, and the last one ends at or just
			// below it.
			assertTrue(paint.getBrightness() > CarPaint.MIN_BRIGHTNESS * 0.9f);
		}
		assertTrue(paint.getBrightness() <= CarPaint.MIN_BRIGHTNESS);
		assertTrue(paint.brighten());
	}

	@Test
	public void winningStageOneStoresTheBestTimeAndRaisesProgress() throws Exception {
		Game game = new Game();
		GameSave.progress = 1;
		GameSave.highScores[0] = 0;
		RaceScreen race = (RaceScreen) game.view("race");
		race.setStage((short) 1);
		race.setCarSlot((short) 0, new CarPaint("/data/all_cars.bmp").toTexture());
		game.engine.setState(race);
		game.engine.dispatch(Game.FIRE);
		// 4100 ms pass before the car is moved, yet the stored time must lie between 100 and
		// 10000.
		Thread.sleep(4100);
		game.engine.dispatch(0);
		game.engine.dispatch(0);
		// Placing the car on the challenge's two spots in turn, with frames after each, clears the
		// stage.
		StageLoader.playerCar.place(45056, 50, 40960, 0);
		game.engine.dispatch(0);
		Thread.sleep(100);
		game.engine.dispatch(0);
		StageLoader.playerCar.place(28672, 50, 28672, 0);
		game.engine.dispatch(0);
		game.engine.dispatch(0);

		assertEquals(StageGoal.RESULT_CLEARED, StageLoader.currentScene.getResult());
		assertEquals(2, GameSave.progress);
		assertTrue("the time taken, not the time left", GameSave.highScores[0] >= 100 && GameSave.highScores[0] < 10000);
	}

	@Test
	public void aRecordedDriveReplaysItsKeyframes() {
		PoseRecorder recorder = new PoseRecorder(20, 600);
		recorder.writeHeader(2, 13, 80);
		float[] pose = { 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 50, 0 };
		for (int i = 1; i <= 45; i++) {
			pose[9] = 10 * i;
			recorder.recordFrame(pose);
		}
		recorder.writeFrameMarker(pose);

		PoseRecorder ghost = new PoseRecorder(20, 600);
		ghost.loadData(recorder.getData());
		int[] header = ghost.readHeader(new int[3]);
		assertEquals(2, header[0]);
		assertEquals(13, header[1]);
		assertEquals(80, header[2]);
		float[] frame = ghost.interpolateFrame(new float[12]);
		// The first keyframe is frame 20, at x 200; twenty further interpolations reach the next
		// keyframe, frame 40, at x 400.
		assertEquals("the first keyframe, not a blend from nothing", 200, frame[9], 0.01f);
		assertEquals(50, frame[10], 0.01f);
		assertEquals(1, frame[0], 0.01f);
		for (int i = 0; i < 20; i++) {
			frame = ghost.interpolateFrame(frame);
		}
		assertEquals(400, frame[9], 0.01f);

		recorder.rewind();
		// Once rewound, the recorder itself replays from that same first keyframe.
		assertEquals("the replay of the race starts at its first keyframe too", 200, recorder.interpolateFrame(frame)[9], 0.01f);
	}
}
