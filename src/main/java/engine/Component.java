package engine;

/**
 * Driven once per update with the key state bitmask. load and release manage its resources, and
 * isLoaded reports which state it is in.
 */
public abstract class Component {

    // Bits of the key states update() gets: GameCanvas's, and those GameScreen adds for the
    // soft keys, the keys 0, 1 and 3, and the back (-11) and clear (-8) keys.
    public static final int UP_PRESSED = 2;
    public static final int DOWN_PRESSED = 64;
    public static final int LEFT_PRESSED = 4;
    public static final int RIGHT_PRESSED = 32;
    public static final int FIRE_PRESSED = 256;
    public static final int NUM0_PRESSED = 131072;
    public static final int NUM1_PRESSED = 32768;
    public static final int NUM3_PRESSED = 65536;
    public static final int GAME_A_PRESSED = 512;
    public static final int GAME_B_PRESSED = 1024;
    public static final int GAME_D_PRESSED = 4096;
    public static final int GAME_C_PRESSED = 2048;
    public static final int RIGHT_SOFT_PRESSED = 8192;
    public static final int LEFT_SOFT_PRESSED = 16384;
    public static final int BACK_PRESSED = 262144;
    public static final int CLEAR_PRESSED = 524288;

    /**
     * Several bits can be set at once, so test each key with a bitwise AND.
     */
    public abstract void update(int keyStates);

    public abstract void load();

    public abstract void release();

    public abstract boolean isLoaded();
}
