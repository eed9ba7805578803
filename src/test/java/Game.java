import java.lang.reflect.Field;

import engine.StateMachine;

/** The game as CCMIDlet builds it, driven frame by frame as GameScreen.render drives it. */
final class Game {
	/**
	 * Bit masks of the keys held in a frame, as engine.dispatch takes them.
	 */
	static final int UP = 2, LEFT = 4, RIGHT = 32, DOWN = 64, FIRE = 256, RIGHT_SOFT = 0x2000, LEFT_SOFT = 0x4000;
	final GameScreen screen;
	final StateMachine engine;

	Game() throws Exception {
		Emulator.start();
		// The emulator is shared, so whatever an earlier Game noted is cleared first.
		Emulator.request = null;
		Emulator.left = false;
		screen = (GameScreen) field(new CCMIDlet(), "screen");
		engine = (StateMachine) field(screen, "screenManager");
	}

	/** One of GameScreen's screens, e.g. "mainMenu". */
	Object view(String name) throws Exception {
		return field(screen, name);
	}

	/** A frame with the keys held, then two without them: the menu acts once a key is let go. */
	void press(int keys) {
		engine.dispatch(keys);
		engine.dispatch(0);
		engine.dispatch(0);
	}

	/**
	 * This looks only in owner's own class, so a field inherited from a superclass throws
	 * NoSuchFieldException.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static void setField(Object owner, String name, Object value) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}
}
