/*
 * Plays a short 3D cut-scene made of stages, each showing a message box and an optional portrait
 * over an animated scene of cars seen through a camera. load() picks the stage list from the
 * difficulty and the race/non-race mode and builds each CarShowcase with its camera, figures and
 * path data. update() is then called once per frame with the pressed-key bits: it renders the
 * current stage, draws the soft-key bar, and either advances or switches screens through the
 * StateMachine. load() calls into the garage screen, and outside race mode into the race screen,
 * so setScreens() must come first or loading stops in its catch block. The outer timing fields are
 * shared with CarShowcase.render(), which turns elapsed time into fixed 50 ms simulation steps,
 * and release() disposes textures and figures and marks the scene unloaded.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import app.collision.ParticleSystem;
import app.collision.Walker;
import engine.Camera;
import engine.OrbitCamera;
import engine.ChaseCamera;
import engine.Component;
import engine.CompositeFigure;
import engine.FreeCamera;
import engine.SceneNode;
import engine.StateMachine;
import engine.TexturedFigure;
import game.ui.HeaderLabel;
import game.ui.TextSource;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 3D cut-scene that shows a sequence of texts with portraits before or after a stage.
 */
public class Cutscene extends Component {

    /**
     * Target of the Back key in race mode; load() casts it to GarageScreen.
     */
    private Component garage;
    /**
     * Exit after the last stage or on Skip in race mode; outside race mode load() casts it to
     * RaceScreen to set the stage.
     */
    private Component race;
    /**
     * Exit for every other case; update() casts it to MainMenu when a restart must be requested.
     */
    private Component failScreen;
    /**
     * Game state information
     */
    private StateMachine sceneManager;
    /**
     * Bound to graphics only for the span of renderCurrent().
     */
    private Graphics3D renderer3D;
    /**
     * 2D target for clearing, bars, soft-key images, portraits and message boxes; load() sets its
     * font.
     */
    private Graphics graphics;
    /**
     * Handed to each stage's HeaderLabel.
     */
    private TextSource texts;
    private int screenWidth;
    private int screenHeight;
    private boolean loaded;
    /**
     * nowTime and prevTime are millisecond clock readings; frameDelta is their difference for the
     * current frame, and frameAccumulator is the time left over or owed by the 50 ms simulation
     * steps in CarShowcase.render().
     */
    private long nowTime, prevTime, frameDelta, frameAccumulator;
    /**
     * Chooses both the stage tables in load() and the exit screens in update().
     */
    private boolean isRaceMode = true;
    /**
     * Soft-key images loaded in load() and dropped in release().
     */
    private Image backImage = null;
    private Image menuImage = null;
    private Image playImage = null;
    private Image skipImage = null;
    /**
     * Textures created by load() and owned by this scene; every stage receives this same array.
     */
    private Texture[] textures = null;
    /**
     * Static, so its contents stay across scene loads; load() fills slot 0, and release() clears
     * slot 1 only outside race mode.
     */
    public static Texture[] sharedTextures = new Texture[2];
    /**
     * Static choice of the player's body, read while stages are built in load(); values 0 to 3 are
     * handled.
     */
    public static int carType;
    /**
     * Null when the level has no cut-scene; otherwise indexed by stageIndex, which update() keeps
     * below its length.
     */
    private CarShowcase[] stages;
    /**
     * The currently displayed stage number
     */
    private int stageIndex;
    /**
     * Level number read by load(); values 0 to 9 have cases, and update() compares it with 8 when
     * leaving outside race mode.
     */
    private int difficulty = 0;
    /**
     * Frames left before Fire or Skip is accepted on the current stage.
     */
    private int countdown = 10;
    private static final int defaultCountdown = 10;
    /**
     * Created in load() and passed to every 3D draw call of every stage.
     */
    private Effect3D effect = null;

    /**
     * Basic constructor
     */
    public Cutscene(StateMachine sceneManager, Graphics3D renderer3D, Graphics graphics,
            int screenWidth, int screenHeight, TextSource texts) {
        // The scene starts unloaded with no stages; update() does nothing until load() has
        // succeeded.
        stages = null;
        stageIndex = 0;
        this.sceneManager = sceneManager;
        this.renderer3D = renderer3D;
        this.graphics = graphics;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.loaded = false;
        this.texts = texts;
    }

    /**
     * Sets the screens to switch to when the scene is left
     */
    public void setScreens(Component garage, Component race, Component failScreen) {
        // Stored only; load() and update() later cast these screens and hand them to the
        // StateMachine.
        this.garage = garage;
        this.race = race;
        this.failScreen = failScreen;
    }

    /**
     * Both values are read only by load(), so a change takes effect on the next load.
     */
    public void setMode(int difficulty, boolean isRaceMode) {
        this.difficulty = difficulty;
        this.isRaceMode = isRaceMode;
    }

    /**
     * Dispose any other objects and reset all object references from memory
     */
    public void release() {
        // load() sets nowTime again before the next frame, so these zeros only matter until then.
        frameDelta = 0;
        prevTime = 0;
        nowTime = 0;
        effect = null;

        // Disposes the two textures built by load(); slot 0 is the same object that load() placed
        // in sharedTextures[0].
        if (textures != null) {
            for (int i = 0; i < textures.length; i++) {
                textures[i].dispose();
            }
        }
        textures = null;
        if (stages != null) {
            for (int i = 0; i < stages.length; i++) {
                stages[i].dispose();
            }
        }
        // Outside race mode the second shared texture is also disposed and the slot cleared; in
        // race mode it is left untouched.
        if (!isRaceMode) {
            if (sharedTextures[1] != null) {
                sharedTextures[1].dispose();
            }
            sharedTextures[1] = null;
        }
        stages = null;
        backImage = null;
        menuImage = null;
        playImage = null;
        skipImage = null;
        // With loaded false, update() returns at once until load() succeeds again.
        loaded = false;

        System.gc();
    }

    /**
     * Loads images and textures and builds the stages for the current level
     */
    public void load() {
        try {
            // Seeding nowTime here makes the first frameDelta in update() the time since loading
            // rather than a huge value.
            nowTime = System.currentTimeMillis();
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // Resets the input delay, so the first stage cannot be confirmed before countdown
            // drops below zero.
            countdown = defaultCountdown;

            backImage = Image.createImage("/data/soft_back.png");
            menuImage = Image.createImage("/data/soft_menu.png");
            playImage = Image.createImage("/data/soft_play.png");
            skipImage = Image.createImage("/data/soft_skip.png");

            // A second texture is built from this image after adjustCycle; each stage receives the
            // pair [loaded texture, adjusted texture].
            CarPaint tl = new CarPaint("/data/all_cars.bmp");
            tl.adjustCycle(13, 100);

            textures = new Texture[2];
            textures[0] = new Texture("/data/ki_cars.bmp", true);
            textures[1] = tl.toTexture();
            // Slot 0 is also published in the static array that the player's body uses when stages
            // are built.
            sharedTextures[0] = textures[0];

            // Each load starts at the first stage.
            stageIndex = 0;
            // Each CarShowcase gets a number passed to HeaderLabel as fontStyle, a delay in ms
            // before its text shows, a scene array with its kind first, model ids, one flat list
            // of int triples per model, the shared textures and a portrait id; the fontStyle
            // numbers rise by one from 58 to 95 across all stages of both modes.
            if (isRaceMode) {
                // Difficulty 0 and 9 build no stages, so update() hands over on its first frame; a
                // difficulty without a case leaves stages as it was before load().
                switch (difficulty) {
                    case 0:
                    case 9:
                        stages = null;
                        break;

                    case 1: {
                        stages = new CarShowcase[4];
                        // Scene array {1, three position values}: an orbit camera placed there and
                        // following the first car of this stage.
                        stages[0] = new CarShowcase(58, 5000,
                                new int[]{1, 33453, 130, 8238},
                                new int[]{CarShowcase.MODEL_DRIVE_VAN},
                                new int[][]{{28672, 0, 12288, 28672, 0, 8192, 32026, 0, 8192, 33297, 0, 8516}},
                                textures, CarShowcase.PORTRAIT_TANKWART);
                        // Scene array {0, three position values, two rotation values}: a posed
                        // free camera, which render() moves slowly while frameBudget lasts.
                        stages[1] = new CarShowcase(59, 3000,
                                new int[]{0, 44440, 266, 32248, -159, -4569},
                                new int[]{CarShowcase.MODEL_GRANADA},
                                new int[][]{{40960, 0, 30720, 41560, 0, 32168, 43008, 0, 32768, 44456, 0, 33368, 45056, 0, 34816, 45056, 0, 38912}},
                                textures, CarShowcase.PORTRAIT_TANKWART);
                        stages[2] = new CarShowcase(60, 3000,
                                new int[]{0, 27916, 358, 29839, -172, -2525},
                                new int[]{CarShowcase.MODEL_VAN},
                                new int[][]{{28672, 0, 24576, 28672, 0, 28672, 36864, 0, 28672}},
                                textures, CarShowcase.PORTRAIT_TANKWART);
                        // Scene array {2} selects the chase camera, which reads no further values
                        // and is aimed only through the first model.
                        stages[3] = new CarShowcase(61, 3000,
                                new int[]{2},
                                new int[]{CarShowcase.MODEL_POLICE},
                                new int[][]{{28672, 0, 28672, 40960, 0, 28672, 40960, 0, 30720, 41560, 0, 32168, 43008, 0, 32768, 44456, 0, 33368, 45056, 0, 34816, 45056, 0, 43008}},
                                textures, CarShowcase.PORTRAIT_TANKWART);
                        break;
                    }
                    case 2: {
                        stages = new CarShowcase[2];
                        // With two models, the camera follows the first; each car runs on its own
                        // triple list from vertices.
                        stages[0] = new CarShowcase(62, 8000,
                                new int[]{1, 27147, 191, 28122},
                                new int[]{CarShowcase.MODEL_DRIVE_VAN, CarShowcase.MODEL_CHARGER},
                                new int[][]{{24576, 0, 28672, 27765, 0, 28964}, {18432, 0, 28672, 27765, 0, 28640}},
                                textures, CarShowcase.PORTRAIT_KUMPEL);
                        // Stages with null models and vertices show only the background scene;
                        // every such stage in these tables uses the posed camera, since targeting
                        // needs a first model.
                        stages[1] = new CarShowcase(63, 3000,
                                new int[]{0, 36450, 694, 11785, 45, -2744},
                                null,
                                null,
                                textures, CarShowcase.PORTRAIT_KUMPEL);
                        break;
                    }

                    case 3: {
                        stages = new CarShowcase[5];
                        stages[0] = new CarShowcase(64, 3000,
                                new int[]{0, 36165, 585, 12138, 56, -2644},
                                new int[]{CarShowcase.MODEL_DRIVE_VAN, CarShowcase.MODEL_GRANADA},
                                new int[][]{{36692, 0, 11365}, {37091, 0, 11365}},
                                textures, CarShowcase.PORTRAIT_HELGE);
                        stages[1] = new CarShowcase(65, 3000,
                                new int[]{0, 36211, 557, 10977, 198, -3449},
                                new int[]{CarShowcase.MODEL_DRIVE_VAN, CarShowcase.MODEL_GRANADA},
                                new int[][]{{36692, 0, 11365}, {37091, 0, 11365}},
                                textures, CarShowcase.PORTRAIT_HELGE);
                        stages[2] = new CarShowcase(66, 3000,
                                new int[]{0, 29277, 375, 21099, -81, -1551},
                                new int[]{CarShowcase.MODEL_VAN},
                                new int[][]{{24779, 0, 20480, 27910, 0, 20386, 28394, 0, 19859, 28701, 0, 15828}},
                                textures, CarShowcase.PORTRAIT_HELGE);
                        stages[3] = new CarShowcase(67, 3000,
                                new int[]{0, 20615, 411, 44602, -27, -450},
                                new int[]{CarShowcase.MODEL_POLICE},
                                new int[][]{{16384, 0, 45056, 19936, 0, 45056, 20377, 0, 45917, 20377, 0, 50253}},
                                textures, CarShowcase.PORTRAIT_HELGE);
                        stages[4] = new CarShowcase(68, 3000,
                                new int[]{0, 57917, 757, 42299, 9, 1429},
                                null,
                                null,
                                textures, CarShowcase.PORTRAIT_HELGE);
                        break;
                    }

                    case 4: {
                        stages = new CarShowcase[3];
                        // Several stages repeat the camera and path values of other stages; each
                        // is its own array literal, so changing one copy leaves the others
                        // unchanged.
                        stages[0] = new CarShowcase(69, 3000,
                                new int[]{0, 57917, 757, 42299, 9, 1429},
                                new int[]{CarShowcase.MODEL_VAN},
                                new int[][]{{58614, 0, 41245}},
                                textures, CarShowcase.PORTRAIT_JOE);
                        stages[1] = new CarShowcase(70, 3000,
                                new int[]{0, 44440, 266, 32248, -159, -4569},
                                new int[]{CarShowcase.MODEL_GRANADA},
                                new int[][]{{40960, 0, 30720, 41560, 0, 32168, 43008, 0, 32768, 44456, 0, 33368, 45056, 0, 34816, 45056, 0, 38912}},
                                textures, CarShowcase.PORTRAIT_JOE);
                        stages[2] = new CarShowcase(71, 3000,
                                new int[]{0, 46289, 487, 20741, 30, -423},
                                new int[]{CarShowcase.MODEL_GRANADA, CarShowcase.MODEL_DRIVE_VAN, CarShowcase.MODEL_VAN},
                                new int[][]{{45596, 0, 21571}, {45190, 0, 21571}, {44729, 0, 21571}},
                                textures, CarShowcase.PORTRAIT_JOE);
                        break;
                    }
                    case 5: {
                        stages = new CarShowcase[4];
                        stages[0] = new CarShowcase(72, 3000,
                                new int[]{0, 57917, 757, 42299, 9, 1429},
                                new int[]{CarShowcase.MODEL_VAN},
                                new int[][]{{58614, 0, 41245}},
                                textures, CarShowcase.PORTRAIT_JOE);
                        stages[1] = new CarShowcase(73, 3000,
                                new int[]{0, 61425, 415, 18395, 30, -2048},
                                new int[]{CarShowcase.MODEL_DRIVE_VAN},
                                new int[][]{{61632, 0, 20477, 61632, 0, 10126, 61185, 0, 8832, 60182, 0, 8145, 58521, 0, 8012, 55151, 0, 8012}},
                                textures, CarShowcase.PORTRAIT_JOE);
                        stages[2] = new CarShowcase(74, 2500,
                                new int[]{0, 33206, 284, 8275, -20, -628},
                                null,
                                null,
                                textures, CarShowcase.PORTRAIT_JOE);
                        stages[3] = new CarShowcase(75, 3000,
                                new int[]{0, 57917, 757, 42299, 9, 1429},
                                new int[]{CarShowcase.MODEL_VAN},
                                new int[][]{{58614, 0, 41245}},
                                textures, CarShowcase.PORTRAIT_JOE);
                        break;
                    }

                    case 6: {
                        stages = new CarShowcase[3];
                        stages[0] = new CarShowcase(76, 3000,
                                new int[]{0, 57917, 757, 42299, 9, 1429},
                                new int[]{CarShowcase.MODEL_VAN},
                                new int[][]{{58614, 0, 41245}},
                                textures, CarShowcase.PORTRAIT_JOE);
                        // Three cars, each with a two-triple list, follow parallel paths that
                        // differ only in their third values.
                        stages[1] = new CarShowcase(77, 2500,
                                new int[]{0, 33547, 288, 7639, -193, -573},
                                new int[]{CarShowcase.MODEL_DRIVE_VAN, CarShowcase.MODEL_CHARGER, CarShowcase.MODEL_CORVETTE},
                                new int[][]{{35751, 0, 8459, 32608, 0, 8459}, {35751, 0, 8183, 32608, 0, 8183}, {35751, 0, 7854, 32608, 0, 7854}},
                                textures, CarShowcase.PORTRAIT_JOE);
                        stages[2] = new CarShowcase(78, 2500,
                                new int[]{0, 36450, 694, 11785, 45, -2744},
                                null,
                                null,
                                textures, CarShowcase.PORTRAIT_JOE);
                        break;
                    }

                    case 7: {
                        stages = new CarShowcase[6];
                        stages[0] = new CarShowcase(79, 2000,
                                new int[]{0, 36165, 585, 12138, 56, -2644},
                                new int[]{CarShowcase.MODEL_DRIVE_VAN, CarShowcase.MODEL_GRANADA},
                                new int[][]{{36692, 0, 11365}, {37091, 0, 11365}},
                                textures, CarShowcase.PORTRAIT_HELGE);
                        stages[1] = new CarShowcase(80, 2000,
                                new int[]{0, 29277, 375, 21099, -81, -1551},
                                new int[]{CarShowcase.MODEL_VAN},
                                new int[][]{{24779, 0, 20480, 27910, 0, 20386, 28394, 0, 19859, 28701, 0, 15828}},
                                textures, CarShowcase.PORTRAIT_HELGE);
                        stages[2] = new CarShowcase(81, 2000,
                                new int[]{0, 20615, 411, 44602, -27, -450},
                                new int[]{CarShowcase.MODEL_POLICE},
                                new int[][]{{16384, 0, 45056, 19936, 0, 45056, 20377, 0, 45917, 20377, 0, 50253}},
                                textures, CarShowcase.PORTRAIT_HELGE);
                        stages[3] = new CarShowcase(82, 2000,
                                new int[]{0, 32514, 451, 36149, -48, -546},
                                null,
                                null,
                                textures, CarShowcase.PORTRAIT_HELGE);
                        stages[4] = new CarShowcase(83, 2000,
                                new int[]{0, 44440, 266, 32248, -159, -4569},
                                new int[]{CarShowcase.MODEL_GRANADA},
                                new int[][]{{40960, 0, 30720, 41560, 0, 32168, 43008, 0, 32768, 44456, 0, 33368, 45056, 0, 34816, 45056, 0, 38912}},
                                textures, CarShowcase.PORTRAIT_HELGE);
                        stages[5] = new CarShowcase(84, 3000,
                                new int[]{0, 46289, 487, 20741, 30, -423},
                                new int[]{CarShowcase.MODEL_GRANADA, CarShowcase.MODEL_DRIVE_VAN, CarShowcase.MODEL_VAN},
                                new int[][]{{45596, 0, 21571}, {45190, 0, 21571}, {44729, 0, 21571}},
                                textures, CarShowcase.PORTRAIT_HELGE);
                        break;
                    }

                    case 8: {
                        stages = new CarShowcase[3];
                        stages[0] = new CarShowcase(85, 2500,
                                new int[]{0, 46289, 487, 20741, 30, -423},
                                new int[]{CarShowcase.MODEL_GRANADA, CarShowcase.MODEL_DRIVE_VAN, CarShowcase.MODEL_VAN},
                                new int[][]{{45596, 0, 21571}, {45190, 0, 21571}, {44729, 0, 21571}},
                                textures, CarShowcase.PORTRAIT_HELGE);
                        // Four cars, each with a single triple, so each list holds one point.
                        stages[1] = new CarShowcase(86, 2500,
                                new int[]{0, 11872, 338, 22122, -168, -2184},
                                new int[]{CarShowcase.MODEL_DRIVE_VAN, CarShowcase.MODEL_CHARGER, CarShowcase.MODEL_GRANADA, CarShowcase.MODEL_CORVETTE},
                                new int[][]{{12086, 0, 20480}, {12495, 0, 20480}, {12086, 0, 21327}, {12495, 0, 21327}},
                                textures, CarShowcase.PORTRAIT_HELGE);
                        stages[2] = new CarShowcase(87, 2500,
                                new int[]{0, 57917, 757, 42299, 9, 1429},
                                new int[]{CarShowcase.MODEL_VAN},
                                new int[][]{{58614, 0, 41245}},
                                textures, CarShowcase.PORTRAIT_HELGE);
                        break;
                    }
                }
            } else {
                // Outside race mode each difficulty from 1 to 8 builds a single closing stage, and
                // after the switch the race screen is given difficulty + 1, for example 3 for
                // difficulty 2.
                switch (difficulty) {
                    case 0:
                    case 9:
                        stages = null;
                        break;

                    case 1:
                        stages = new CarShowcase[1];
                        stages[0] = new CarShowcase(88, 2500,
                                new int[]{0, 29775, 472, 29237, -11, -2521},
                                new int[]{CarShowcase.MODEL_DRIVE_VAN},
                                new int[][]{{34816, 0, 28672, 30304, 0, 28472}},
                                textures, CarShowcase.PORTRAIT_TANKWART);
                        break;

                    case 2:
                        stages = new CarShowcase[1];
                        stages[0] = new CarShowcase(89, 2500,
                                new int[]{0, 36836, 533, 12531, 17, -2343},
                                new int[]{CarShowcase.MODEL_DRIVE_VAN, CarShowcase.MODEL_CHARGER},
                                new int[][]{{37199, 0, 11800}, {36864, 0, 11800}},
                                textures, CarShowcase.PORTRAIT_KUMPEL);
                        break;

                    case 3:
                        stages = new CarShowcase[1];
                        stages[0] = new CarShowcase(90, 2500,
                                new int[]{0, 57789, 346, 42454, -99, -2475},
                                new int[]{CarShowcase.MODEL_DRIVE_VAN},
                                new int[][]{{56448, 0, 41347, 57436, 0, 42072, 58209, 0, 41834, 58593, 0, 41076}},
                                textures, CarShowcase.PORTRAIT_JOE);
                        break;

                    case 4:
                        stages = new CarShowcase[1];
                        stages[0] = new CarShowcase(91, 2500,
                                new int[]{0, 46289, 487, 20741, 30, -423},
                                new int[]{CarShowcase.MODEL_GRANADA, CarShowcase.MODEL_DRIVE_VAN, CarShowcase.MODEL_VAN},
                                new int[][]{{45596, 0, 21571}, {45190, 0, 21571}, {44729, 0, 21571}},
                                textures, CarShowcase.PORTRAIT_JOE);
                        break;

                    case 5:
                        stages = new CarShowcase[1];
                        stages[0] = new CarShowcase(92, 2500,
                                new int[]{0, 57789, 346, 42454, -99, -2475},
                                new int[]{CarShowcase.MODEL_DRIVE_VAN},
                                new int[][]{{56448, 0, 41347, 57436, 0, 42072, 58209, 0, 41834, 58593, 0, 41076}},
                                textures, CarShowcase.PORTRAIT_JOE);
                        break;

                    case 6:
                        stages = new CarShowcase[1];
                        stages[0] = new CarShowcase(93, 2500,
                                new int[]{0, 36836, 533, 12531, 17, -2343},
                                new int[]{CarShowcase.MODEL_DRIVE_VAN, CarShowcase.MODEL_CHARGER},
                                new int[][]{{37199, 0, 11800}, {36864, 0, 11800}},
                                textures, CarShowcase.PORTRAIT_JOE);
                        break;

                    case 7:
                        stages = new CarShowcase[1];
                        stages[0] = new CarShowcase(94, 2500,
                                new int[]{0, 46289, 487, 20741, 30, -423},
                                new int[]{CarShowcase.MODEL_GRANADA, CarShowcase.MODEL_DRIVE_VAN, CarShowcase.MODEL_VAN},
                                new int[][]{{45596, 0, 21571}, {45190, 0, 21571}, {44729, 0, 21571}},
                                textures, CarShowcase.PORTRAIT_HELGE);
                        break;

                    case 8:
                        stages = new CarShowcase[1];
                        stages[0] = new CarShowcase(95, 2500,
                                new int[]{0, 57789, 346, 42454, -99, -2475},
                                new int[]{CarShowcase.MODEL_DRIVE_VAN},
                                new int[][]{{56448, 0, 41347, 57436, 0, 42072, 58209, 0, 41834, 58593, 0, 41076}},
                                textures, CarShowcase.PORTRAIT_HELGE);
                        break;
                }
                ((RaceScreen) race).setStage((short) (difficulty + 1));
            }
            ((GarageScreen) garage).setFromMenu(false);
            // No light, shading mode 0, transparency enabled and no toon texture; this one effect
            // is reused by every stage.
            effect = new Effect3D(null, 0, true, null);
        } catch (Exception e) {
            // Any failure during loading leaves loaded false, so update() keeps returning early
            // and the scene never starts.
            e.printStackTrace();
            return;
        }
        System.gc();

        // Set last, so isLoaded() reports true only after every stage was built.
        this.loaded = true;
    }

    /**
     * Returns whether the scene has been loaded
     */
    public boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Refresh the canvas, update all 3D-objects and process the keys.
     */
    public void update(int keyCode) {
        // Nothing is drawn or handled before a successful load().
        if (!loaded) {
            return;
        }
        try {
            // No stages means no cut-scene: the scene hands straight over to the race, or to
            // failScreen outside race mode.
            if (stages == null) {
                if (isRaceMode) {
                    sceneManager.setState(race);
                } else {
                    sceneManager.setState(failScreen);
                }
                return;
            }

            // frameDelta is the ms since the previous update, or since load() on the first one;
            // CarShowcase.render() reads it through the outer fields.
            prevTime = nowTime;
            nowTime = System.currentTimeMillis();
            frameDelta = nowTime - prevTime;

            // Refresh screen
            graphics.setColor(0x000000);
            // The screen is cleared first; the 3D scene comes next and the bars, images and text
            // after it, so they overlay the scene.
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            this.renderCurrent();

            // Two 20-pixel bars at top and bottom, each edged with a line; the soft-key images sit
            // in the bottom bar at y = screenHeight - 18.
            graphics.setColor(0x961C19);
            graphics.fillRect(0, 0, screenWidth, 20);
            graphics.fillRect(0, screenHeight - 20, screenWidth, 20);
            graphics.setColor(0xF5C501);
            graphics.drawLine(0, 20, screenWidth, 20);
            graphics.drawLine(0, screenHeight - 20, screenWidth, screenHeight - 20);

            // The skip image appears only while a later stage exists, matching the rule that Skip
            // is accepted only then.
            if (stageIndex < (stages.length - 1)) {
                graphics.drawImage(playImage, screenWidth >> 1, screenHeight - 20 + 2, 0);
                graphics.drawImage(skipImage, screenWidth - 20, screenHeight - 20 + 2, 0);
            } else {
                graphics.drawImage(playImage, screenWidth >> 1, screenHeight - 20 + 2, 0);
            }
            // The left image shows where Back leads: the garage in race mode, failScreen
            // otherwise.
            if (isRaceMode) {
                graphics.drawImage(backImage, 10, screenHeight - 20 + 2, 0);
            } else {
                graphics.drawImage(menuImage, 10, screenHeight - 20 + 2, 0);
            }

            // Show the text and portrait once the stage's delay has run out
            CarShowcase stage = stages[stageIndex];
            // duration counts down in ms and keeps going negative; for example, 3000 at 60 ms per
            // frame reaches 0 after 50 frames and turns negative on the 51st, after which text and
            // portrait are drawn every frame.
            stage.duration -= frameDelta;
            if (stage.duration < 0) {
                stages[stageIndex].messageBox.draw();
                if (stages[stageIndex].image != null) {
                    graphics.drawImage(stages[stageIndex].image, 4, 4, 0);
                }
            }

            // countdown starts at 10 and falls by one per frame, so input is accepted from the
            // 11th frame of a stage, when it reaches -1.
            countdown--;

            // Advance to the next text, or leave the scene after the last one
            if ((keyCode & FIRE_PRESSED) != 0) {
                // Fire is ignored until the delay has run out; because an advance resets
                // countdown, a key held down moves on at most one stage every 11 frames.
                if (countdown < 0) {
                    if (stageIndex < (stages.length - 1)) {
                        // Moving on resets the delay; the new stage's own duration must still run
                        // out before its text appears.
                        stageIndex++;
                        countdown = defaultCountdown;
                    } else {
                        // After the last stage race mode starts the race; otherwise failScreen is
                        // shown, and for a difficulty below 8 it is first told to restart through
                        // setPendingRestart().
                        if (isRaceMode) {
                            sceneManager.setState(race);
                        } else {
                            if (difficulty < 8) {
                                ((MainMenu) failScreen).setPendingRestart();
                                sceneManager.setState(failScreen);
                            } else {
                                sceneManager.setState(failScreen);
                            }
                        }
                        // Returns at once, so no later key test acts on a screen that has already
                        // been left.
                        return;
                    }
                }
            }
            // The left soft key leaves at any time, even during the delay: to the garage in race
            // mode, otherwise to failScreen without setPendingRestart().
            if ((keyCode & LEFT_SOFT_PRESSED) != 0) {
                // Back
                if (isRaceMode) {
                    sceneManager.setState(garage);
                } else {
                    sceneManager.setState(failScreen);
                }
                return;
            }
            // The right soft key skips all remaining stages, but only after the delay and while a
            // later stage exists; its exits match those after the last stage.
            if ((keyCode & RIGHT_SOFT_PRESSED) != 0 && countdown < 0 && stageIndex < (stages.length - 1)) {
                // Skip
                if (isRaceMode) {
                    sceneManager.setState(race);
                } else {
                    if (difficulty < 8) {
                        ((MainMenu) failScreen).setPendingRestart();
                        sceneManager.setState(failScreen);
                    } else {
                        sceneManager.setState(failScreen);
                    }
                }
                return;
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Renders the current stage's 3D scene into the graphics context.
     */
    private void renderCurrent() {
        // The 3D renderer must be bound to the 2D Graphics before drawing and released afterwards
        // so 2D drawing can resume; flush commits the queued 3D commands in between.
        renderer3D.bind(graphics);
        stages[stageIndex].render(renderer3D, effect);
        renderer3D.flush();
        renderer3D.release(graphics);
    }

    /**
     * One stage of the scene: a text box with portrait and an animated 3D scene.
     */
    public class CarShowcase {

        /**
         * Model ids read from modelTypes; MODEL_DRIVE_VAN stands for the player's body, chosen by
         * carType and textured from sharedTextures.
         */
        public static final int MODEL_CHALLENGER = 0;
        public static final int MODEL_CHARGER = 1;
        public static final int MODEL_CORVETTE = 2;
        public static final int MODEL_VAN = 3;
        public static final int MODEL_GRANADA = 4;
        public static final int MODEL_POLICE = 5;
        public static final int MODEL_DRIVE_VAN = 6;
        /**
         * Portrait ids; each loads one image, which update() draws at (4, 4) once the delay has
         * run out.
         */
        public static final int PORTRAIT_HELGE = 0;
        public static final int PORTRAIT_JOE = 1;
        public static final int PORTRAIT_KUMPEL = 2;
        public static final int PORTRAIT_TANKWART = 3;
        /**
         * Scene kinds read from sceneType[0] to pick and aim the camera.
         */
        public static final int SCENE_POSE = 0;
        public static final int SCENE_FOLLOW = 1;
        public static final int SCENE_CHASE = 2;
        public static final int SCENE_CHASE_BACK = 3;
        public static final int SCENE_NONE = 4;
        /**
         * Camera chosen from sceneType[0]; render() passes it to the background and to each model.
         */
        private Camera sceneObject = null;
        /**
         * Number of 50 ms steps during which a posed camera is moved by -1 along y; after 200
         * steps, 10 s of simulated time, it stops.
         */
        private int frameBudget = 200;
        /**
         * Drawn by Cutscene.update() once duration is negative.
         */
        public HeaderLabel messageBox = null;
        public Image image = null;
        /**
         * Delay in ms before the text shows; Cutscene.update() lowers it by frameDelta each frame.
         */
        public int duration = 0;
        private Texture[] textures = null;
        /**
         * figures, models and cars share indexes with modelTypes, and all stay null when
         * modelTypes is null.
         */
        private Figure[] figures = null;
        private SceneNode[] models = null;
        private Walker[] cars = null;
        /**
         * Steps all cars of this stage together, 50 ms per call from render().
         */
        private ParticleSystem timeline = null;

        /**
         * Basic constructor
         */
        public CarShowcase(int fontStyle, int displayDuration, int[] sceneType,
                int[] modelTypes, int[][] vertices, Texture[] textures, int typePortrait) {
            // If a portrait fails to load, image stays null and update() draws the text without
            // it; an id without a case also leaves image null.
            try {
                switch (typePortrait) {
                    case PORTRAIT_HELGE:
                        this.image = Image.createImage("/data/typ_helge.png");
                        break;
                    case PORTRAIT_JOE:
                        this.image = Image.createImage("/data/typ_joe.png");
                        break;
                    case PORTRAIT_KUMPEL:
                        this.image = Image.createImage("/data/typ_kumpel.png");
                        break;
                    case PORTRAIT_TANKWART:
                        this.image = Image.createImage("/data/typ_tankwart.png");
                        break;
                    case SCENE_NONE:
                        this.image = null;
                        break;
                }
            } catch (Exception e) {
                // --ignored--
            }

            // The box starts at (10, 10) and spans the screen width less 10 pixels on each side,
            // in white on the red used for the screen bars.
            messageBox = new HeaderLabel(graphics, texts, fontStyle, 10, 10, screenWidth - 20, screenHeight, 0xffffff, 0x961C19);
            duration = displayDuration;
            messageBox.init(null);

            // The pose kind reads three position values and two rotation values, with the third
            // rotation fixed at 0; follow reads three position values; the chase kinds read
            // nothing more here.
            switch (sceneType[0]) {
                case SCENE_POSE:
                    sceneObject = new FreeCamera(screenWidth, screenHeight);
                    ((FreeCamera) sceneObject).setPosition(sceneType[1], sceneType[2], sceneType[3]);
                    ((FreeCamera) sceneObject).setRotation(sceneType[4], sceneType[5], 0);
                    break;
                case SCENE_FOLLOW:
                    sceneObject = new OrbitCamera(screenWidth, screenHeight);
                    ((OrbitCamera) sceneObject).setPosition(sceneType[1], sceneType[2], sceneType[3]);
                    break;
                case SCENE_CHASE:
                case SCENE_CHASE_BACK:
                    sceneObject = new ChaseCamera(screenWidth, screenHeight);
                    break;
            }
            sceneObject.setFov(768);
            if (modelTypes != null) {
                // Stages with models get arrays sized to the model count and one timeline that
                // every car is attached to.
                this.textures = textures;
                figures = new Figure[modelTypes.length];
                models = new SceneNode[modelTypes.length];
                cars = new Walker[modelTypes.length];
                timeline = new ParticleSystem();
                try {
                    for (int i = 0; i < modelTypes.length; i++) {
                        switch (modelTypes[i]) {
                            case MODEL_CHALLENGER:
                                figures[i] = new Figure("/data/CHALLENGER.mbac");
                                figures[i].setTexture(textures);
                                models[i] = new TexturedFigure(figures[i], 1000);
                                // Each car starts at zero rotation with its own triple list
                                // vertices[i]; the three float values for a body match those used
                                // for the same body in the player branch below.
                                cars[i] = new Walker(193.424f, 129.696f, 481.445f, 0, 0, 0,
                                        models[i], BackgroundScene.gameState, vertices[i]);
                                cars[i].attachTo(timeline);
                                break;
                            case MODEL_CHARGER:
                                figures[i] = new Figure("/data/CHARGER.mbac");
                                figures[i].setTexture(textures);
                                models[i] = new TexturedFigure(figures[i], 1000);
                                cars[i] = new Walker(149.281f, 111.912f, 402.111f, 0, 0, 0,
                                        models[i], BackgroundScene.gameState, vertices[i]);
                                cars[i].attachTo(timeline);
                                break;
                            case MODEL_CORVETTE:
                                figures[i] = new Figure("/data/CORVETTE.mbac");
                                figures[i].setTexture(textures);
                                models[i] = new TexturedFigure(figures[i], 1000);
                                cars[i] = new Walker(160.739f, 106.912f, 400.678f, 0, 0, 0,
                                        models[i], BackgroundScene.gameState, vertices[i]);
                                cars[i].attachTo(timeline);
                                break;
                            case MODEL_VAN:
                                figures[i] = new Figure("/data/VAN.mbac");
                                figures[i].setTexture(textures);
                                models[i] = new TexturedFigure(figures[i], 1000);
                                cars[i] = new Walker(160.392f, 161.809f, 418.087f, 0, 0, 0,
                                        models[i], BackgroundScene.gameState, vertices[i]);
                                cars[i].attachTo(timeline);
                                break;
                            case MODEL_GRANADA:
                                figures[i] = new Figure("/data/GRANADA.mbac");
                                // This body takes only the first texture, not the whole array.
                                figures[i].setTexture(textures[0]);
                                models[i] = new TexturedFigure(figures[i], 1000);
                                cars[i] = new Walker(157.416f, 117.976f, 391.462f, 0, 0, 0,
                                        models[i], BackgroundScene.gameState, vertices[i]);
                                cars[i].attachTo(timeline);
                                break;
                            case MODEL_POLICE:
                                figures[i] = new Figure("/data/POLICE.mbac");
                                figures[i].setTexture(textures[0]);
                                // These values go unchanged to CompositeFigure together with the
                                // first texture.
                                int[] carColors = new int[]{
                                    0, 76, 27, 103,
                                    33, 224, 64, 255};
                                models[i] = new CompositeFigure(figures[i], textures[0], carColors, 1000);
                                cars[i] = new Walker(144.502f, 133.829f, 377.272f, 0, 0, 0,
                                        models[i], BackgroundScene.gameState, vertices[i]);
                                cars[i].attachTo(timeline);
                                break;
                            case MODEL_DRIVE_VAN:
                                // The player's own car
                                switch (carType) {
                                    case 0:
                                        figures[i] = new Figure("/data/CHALLENGER.mbac");
                                        figures[i].setTexture(sharedTextures);
                                        models[i] = new TexturedFigure(figures[i], 1000);
                                        cars[i] = new Walker(193.424f, 129.696f, 481.445f, 0, 0, 0,
                                                models[i], BackgroundScene.gameState, vertices[i]);
                                        cars[i].attachTo(timeline);
                                        break;
                                    case 1:
                                        figures[i] = new Figure("/data/CHARGER.mbac");
                                        figures[i].setTexture(sharedTextures);
                                        models[i] = new TexturedFigure(figures[i], 1000);
                                        cars[i] = new Walker(149.281f, 111.912f, 402.111f, 0, 0, 0,
                                                models[i], BackgroundScene.gameState, vertices[i]);
                                        cars[i].attachTo(timeline);
                                        break;
                                    case 2:
                                        figures[i] = new Figure("/data/CORVETTE.mbac");
                                        figures[i].setTexture(sharedTextures);
                                        models[i] = new TexturedFigure(figures[i], 1000);
                                        cars[i] = new Walker(160.739f, 106.912f, 400.678f, 0, 0, 0,
                                                models[i], BackgroundScene.gameState, vertices[i]);
                                        cars[i].attachTo(timeline);
                                        break;
                                    case 3:
                                        // The player's van uses its own mesh but the same three
                                        // float values as the plain van model above.
                                        figures[i] = new Figure("/data/DRIVE_VAN.mbac");
                                        figures[i].setTexture(sharedTextures);
                                        models[i] = new TexturedFigure(figures[i], 1000);
                                        cars[i] = new Walker(160.392f, 161.809f, 418.087f, 0, 0, 0,
                                                models[i], BackgroundScene.gameState, vertices[i]);
                                        cars[i].attachTo(timeline);
                                        break;
                                }
                                break;
                        }
                    }

                } catch (Exception e) {
                    // ignored
                }

                // Non-posed cameras are aimed at the first model, using the first car's half size
                // as the point to track.
                switch (sceneType[0]) {
                    case SCENE_FOLLOW:
                        ((OrbitCamera) sceneObject).setFollow(models[0]);
                        ((OrbitCamera) sceneObject).setLocalTarget(cars[0].getHalfSize());
                        break;
                    case SCENE_CHASE:
                        ((ChaseCamera) sceneObject).setTarget(models[0]);
                        ((ChaseCamera) sceneObject).setAnchorA(cars[0].getHalfSize());
                        Vector3D v = cars[0].getHalfSize();
                        // The second anchor lies 300 along x, 100 along y and 750 along z from the
                        // half-size point; the back variant below moves it 250 the other way on z
                        // instead.
                        v.z += 750;
                        v.x += 300;
                        v.y += 100;
                        ((ChaseCamera) sceneObject).setAnchorB(v);
                        break;
                    case SCENE_CHASE_BACK:
                        ((ChaseCamera) sceneObject).setTarget(models[0]);
                        ((ChaseCamera) sceneObject).setAnchorA(cars[0].getHalfSize());
                        v = cars[0].getHalfSize();
                        v.z -= 250;
                        v.x += 300;
                        v.y += 100;
                        ((ChaseCamera) sceneObject).setAnchorB(v);
                        break;
                }

                // The timeline is bound to the shared game state and reset only after all cars are
                // attached; then each car is placed at the origin before its first update.
                timeline.setTileMap(BackgroundScene.gameState);
                timeline.reset();
                for (int i = 0; i < cars.length; i++) {
                    cars[i].placeAt(0, 0, 0);
                }
            }
        }

        /**
         * Dispose any other objects and reset all object references from memory
         */
        public void dispose() {
            // Only the figures are disposed; the textures belong to Cutscene, which disposes them
            // in release().
            if (figures != null) {
                for (int i = 0; i < figures.length; i++) {
                    figures[i].dispose();
                }
            }
        }

        /**
         * Process and update 3D-map objects and render them.
         */
        public void render(Graphics3D renderer, Effect3D effect) {
            // Advance the simulation in fixed 50 ms steps
            int gameCycles = Math.min(Math.max((int) (frameDelta + frameAccumulator) / 50, 1), 7);
            // gameCycles is the number of whole 50 ms steps in frameDelta plus the carried
            // remainder, clamped to 1..7, and the rest is carried on. For example, a delta of 120
            // with remainder 0 gives 2 steps and carries 20, and a following delta of 40 gives 60
            // / 50 = 1 step and carries 10. A 10 ms frame still runs one step and carries -40, so
            // later frames run fewer steps; a frame of 400 ms or more runs only 7 steps and
            // carries the excess.
            frameAccumulator += frameDelta - (50 * gameCycles);

            // Each step moves all cars and advances the timeline by 50 ms before the camera
            // updates, so the camera works from the cars' new state.
            for (int i = 0; i < gameCycles; i++) {
                if (cars != null) {
                    for (int j = 0; j < cars.length; j++) {
                        cars[j].update();
                    }
                    timeline.step(50L);
                }

                // Only a posed camera moves on its own, and only while frameBudget lasts.
                if ((sceneObject instanceof FreeCamera) && frameBudget > 0) {
                    ((FreeCamera) sceneObject).translate(0, -1, 0);
                    frameBudget--;
                }
                sceneObject.update(0L);
            }

            // The background is drawn and flushed first, then each model is drawn on top with the
            // same camera and effect.
            BackgroundScene.renderScene(sceneObject, renderer, effect);
            renderer.flush();
            if (models != null) {
                for (int i = 0; i < models.length; i++) {
                    models[i].render(sceneObject, renderer, effect);
                }
            }
        }
    }
}
