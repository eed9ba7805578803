/*
 * Runs the main menu screen: load builds twelve menu pages whose actions reach back into this
 * object's package-visible fields, then loads the saved car's model and paint, a physics world it
 * is attached to, and four cameras. Each update draws a 3D backdrop of that car through the
 * current camera, overlays header and footer bars, the title and the menu, then passes pressed-key
 * bits to the menu. setScreens must run before any screen-switching action fires, and update draws
 * nothing until load finishes without an exception. release drops the loaded objects so load can
 * build them again.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.collision.ParticleSystem;
import app.collision.PathWalker;
import engine.Camera;
import engine.OrbitCamera;
import engine.ChaseCamera;
import engine.Component;
import engine.StateMachine;
import engine.TexturedFigure;
import game.ui.ButtonRow;
import game.ui.HeaderLabel;
import game.ui.IconWidget;
import game.ui.ImageWidget;
import game.ui.Menu;
import game.ui.MenuPage;
import game.ui.SelectCommand;
import game.ui.TextBox;
import game.ui.TextLabel;
import game.ui.TextSource;
import game.ui.ToggleLabel;
import game.ui.Widget;

public class MainMenu extends Component {
    /**
     * Switches between screens; the action classes call setState and exit on it, and
     * OpenWebsiteAction reads its application.
     */
    StateMachine screenManager;
    private Graphics3D graphics3D;
    private Graphics graphics;
    private int screenWidth;
    private int screenHeight;
    /**
     * Filled in by setScreens; actions cast these to concrete screen types, so each must be of the
     * type its action expects.
     */
    Component garage;
    Component cutscene;
    Component race;
    Component lobby;
    /**
     * Labels look texts up here by the numbers passed in load, and LocaleSelectAction calls select
     * on it.
     */
    TextSource localeController;
    /**
     * Created with the screen and left alone by release; MusicToggleAction starts and stops menu
     * music through it.
     */
    AudioPlayer musicPlayer = new AudioPlayer();
    /**
     * Set only at the end of a load that threw nothing; update skips all drawing and input while
     * it is false.
     */
    private boolean initialized;
    /**
     * frameStartTime and previousFrameTime stamp the last two update calls in milliseconds, and
     * frameDelta is their difference.
     */
    private long frameStartTime;
    private long previousFrameTime;
    private long frameDelta;
    /**
     * When set before load, the menu opens on page 11 instead of the first page.
     */
    private boolean pendingRestart;
    /**
     * Pages sit in load's addItem order: 0 main, 1 stage, 2 online tracks, 3 options, 4 help, 5
     * tutorial, 6 skill, 7 online help, 8 story, 9 controls, 10 language, 11 full version; the
     * SelectCommand and setCurrent numbers in load line up with these positions.
     */
    private Menu menuManager;
    private Image titleImage;
    private ParticleSystem world =  null;
    private PathWalker carModel = null;
    /**
     * The camera used for drawing, always one of the four below; updateScene rotates it every 10
     * seconds.
     */
    private Camera currentCamera = null;
    private Camera followCamera = null;
    private Camera orbitCamera = null;
    private Camera sideCamera = null;
    private Camera topCamera = null;
    /**
     * Index 0 holds the shared texture, index 1 the recoloured paint.
     */
    private Texture[] carTextures = null;
    private Figure carFigure = null;
    private TexturedFigure carScene = null;
    /**
     * Receives the current camera's position each frame; the next frame passes its x and z to
     * carModel.update.
     */
    private Vector3D carPosition = null;
    private Vector3D focusPoint = null;
    private Effect3D effect = null;
    /**
     * Milliseconds accumulated since the last camera switch.
     */
    private long cameraTimer = 0L;

    /**
     * Only stores references; nothing is built until load.
     */
    public MainMenu(StateMachine manager, 
            Graphics3D g3d, Graphics g, 
            int width, int height, 
            TextSource ui) {
        screenManager = manager;
        graphics3D = g3d;
        graphics = g;
        screenWidth = width;
        screenHeight = height;
        initialized = false;
        localeController = ui;
        pendingRestart = false;
    }

    /**
     * Makes the next load open page 11; only release clears the flag again.
     */
    public void setPendingRestart() {
        pendingRestart = true;
    }

    public void setScreens(Component garage, Component cutscene, Component race, Component lobby) {
        this.garage = garage;
        this.cutscene = cutscene;
        this.race = race;
        this.lobby = lobby;
    }

    /**
     * Drops every loaded object and resets timing, camera timer and both flags, so update does
     * nothing until load runs again; screens, text source, screen manager and music player are
     * kept.
     */
    public void release() {
        frameDelta = 0L;
        previousFrameTime = 0L;
        frameStartTime = 0L;
        menuManager = null;
        titleImage = null;
        world = null;
        carModel = null;
        currentCamera = null;
        followCamera = null;
        orbitCamera = null;
        sideCamera = null;
        topCamera = null;
        carTextures = null;
        carFigure = null;
        carScene = null;
        carPosition = null;
        focusPoint = null;
        effect = null;
        cameraTimer = 0L;
        initialized = false;
        pendingRestart = false;
        System.gc();
    }

    /**
     * Everything is built inside one try block; any exception prints its trace and returns with
     * initialized still false, leaving whatever was built so far in the fields.
     */
    public void load() {
        try {
            menuManager = new Menu();
            MenuPage mainPage = new MenuPage();
            MenuPage stagePage = new MenuPage();
            MenuPage onlineTrackPage = new MenuPage();
            MenuPage optionsPage = new MenuPage();
            MenuPage helpPage = new MenuPage();
            MenuPage tutorialPage = new MenuPage();
            MenuPage skillPage = new MenuPage();
            MenuPage onlineHelpPage = new MenuPage();
            MenuPage storyPage = new MenuPage();
            MenuPage controlsPage = new MenuPage();
            MenuPage languagePage = new MenuPage();
            MenuPage fullVersionPage = new MenuPage();

            // Main page buttons: exit, SelectCommand to page 4 (help) and page 3 (options), the
            // online lobby, and page 1 (stage select).
            Widget mainRow = new ButtonRow(screenWidth, screenHeight - 70, 0, 45, graphics);
            mainRow.addChild(new TextLabel(localeController, 4, graphics, new ExitAction(this)));
            mainRow.addChild(new TextLabel(localeController, 3, graphics, new SelectCommand(menuManager, 4)));
            mainRow.addChild(new TextLabel(localeController, 2, graphics, new SelectCommand(menuManager, 3)));
            mainRow.addChild(new TextLabel(localeController, 1, graphics, new OnlineAction(this)));
            mainRow.addChild(new TextLabel(localeController, 0, graphics, new SelectCommand(menuManager, 1)));
            mainPage.setRoot(mainRow);

            // The short 0 given to this back icon matches the value update passes to press for the
            // left soft key.
            stagePage.setRoot(new IconWidget(graphics, "/data/soft_back.png", 10, screenHeight - 18, (short) 0, new SelectCommand(menuManager, 0)));

            Widget raceRow = new ButtonRow(screenWidth, screenHeight - 70, 0, 45, graphics);
            raceRow.addChild(new TextLabel(localeController, 13, graphics, new CarSelectAction(this, (short) 0)));
            // Each time-record item pairs text id, record slot and car action as 12/7/8 down to
            // 5/0/1, so the slot is one less than the action index.
            raceRow.addChild(new TimeRecordItem(localeController, 12, (short) 7, graphics, new CarSelectAction(this, (short) 8)));
            raceRow.addChild(new TimeRecordItem(localeController, 11, (short) 6, graphics, new CarSelectAction(this, (short) 7)));
            raceRow.addChild(new TimeRecordItem(localeController, 10, (short) 5, graphics, new CarSelectAction(this, (short) 6)));
            raceRow.addChild(new TimeRecordItem(localeController, 9, (short) 4, graphics, new CarSelectAction(this, (short) 5)));
            raceRow.addChild(new TimeRecordItem(localeController, 8, (short) 3, graphics, new CarSelectAction(this, (short) 4)));
            raceRow.addChild(new TimeRecordItem(localeController, 7, (short) 2, graphics, new CarSelectAction(this, (short) 3)));
            raceRow.addChild(new TimeRecordItem(localeController, 6, (short) 1, graphics, new CarSelectAction(this, (short) 2)));
            raceRow.addChild(new TimeRecordItem(localeController, 5, (short) 0, graphics, new CarSelectAction(this, (short) 1)));
            stagePage.setRoot(raceRow);

            onlineTrackPage.setRoot(new IconWidget(graphics, "/data/soft_back.png", 10, screenHeight - 18, (short) 0, new SelectCommand(menuManager, 0)));

            Widget onlineTrackRow = new ButtonRow(screenWidth, screenHeight - 70, 0, 45, graphics);
            // Online tracks use indices 9 to 12, which CarSelectAction routes to the lobby; they
            // reuse text ids 12, 10, 8 and 6 from the stage row.
            onlineTrackRow.addChild(new TextLabel(localeController, 12, graphics, new CarSelectAction(this, (short) 9)));
            onlineTrackRow.addChild(new TextLabel(localeController, 10, graphics, new CarSelectAction(this, (short) 10)));
            onlineTrackRow.addChild(new TextLabel(localeController, 8, graphics, new CarSelectAction(this, (short) 11)));
            onlineTrackRow.addChild(new TextLabel(localeController, 6, graphics, new CarSelectAction(this, (short) 12)));
            onlineTrackPage.setRoot(onlineTrackRow);

            optionsPage.setRoot(new IconWidget(graphics, "/data/soft_back.png", 10, screenHeight - 18, (short) 0, new SelectCommand(menuManager, 0)));

            Widget optionsRow = new ButtonRow(screenWidth, screenHeight - 70, 0, 45, graphics);
            optionsRow.addChild(new TextLabel(localeController, 17, graphics, new SelectCommand(menuManager, 10)));
            // The two text ids are handed over in an order picked from the saved flag at build
            // time.
            if (GameSave.vibrationEnabled) {
                optionsRow.addChild(new ToggleLabel(localeController, 96, 97, graphics, new VibrationToggleAction(this)));
            } else {
                optionsRow.addChild(new ToggleLabel(localeController, 97, 96, graphics, new VibrationToggleAction(this)));
            }
            // Building MusicToggleAction calls playMidi when music is enabled, so load starts the
            // menu music here.
            if (GameSave.musicEnabled) {
                optionsRow.addChild(new ToggleLabel(localeController, 15, 16, graphics, new MusicToggleAction(this)));
            } else {
                optionsRow.addChild(new ToggleLabel(localeController, 16, 15, graphics, new MusicToggleAction(this)));
            }
            optionsPage.setRoot(optionsRow);

            helpPage.setRoot(new IconWidget(graphics, "/data/soft_back.png", 10, screenHeight - 18, (short) 0, new SelectCommand(menuManager, 0)));

            Widget categoryRow = new ButtonRow(screenWidth, screenHeight - 70, 0, 45, graphics);
            // Help categories open pages 5, 11, 6, 7, 8 and 9.
            categoryRow.addChild(new TextLabel(localeController, 24, graphics, new SelectCommand(menuManager, 5)));
            categoryRow.addChild(new TextLabel(localeController, 28, graphics, new SelectCommand(menuManager, 11)));
            categoryRow.addChild(new TextLabel(localeController, 22, graphics, new SelectCommand(menuManager, 6)));
            categoryRow.addChild(new TextLabel(localeController, 26, graphics, new SelectCommand(menuManager, 7)));
            categoryRow.addChild(new TextLabel(localeController, 20, graphics, new SelectCommand(menuManager, 8)));
            categoryRow.addChild(new TextLabel(localeController, 18, graphics, new SelectCommand(menuManager, 9)));
            helpPage.setRoot(categoryRow);

            // Help subpages share one layout: a back icon to page 4, a scroll image near the
            // bottom centre, and a row holding one text box in white on the colour of the bars
            // drawn in update; only the text id differs (25, 23, 27, 21, 19).
            tutorialPage.setRoot(new IconWidget(graphics, "/data/soft_back.png", 10, screenHeight - 18, (short) 0, new SelectCommand(menuManager, 4)));
            tutorialPage.setRoot(new ImageWidget(graphics, "/data/soft_scroll.png", (screenWidth >> 1) - 5, screenHeight - 18));

            Widget tutorialRow = new ButtonRow(screenWidth, screenHeight - 70, 0, 40, graphics);
            tutorialRow.addChild(new TextBox(graphics, localeController, 25, 0, 0, screenWidth - 5, screenHeight - 60, 0xFFFFFF, 0x961C19));
            tutorialPage.setRoot(tutorialRow);

            skillPage.setRoot(new IconWidget(graphics, "/data/soft_back.png", 10, screenHeight - 18, (short) 0, new SelectCommand(menuManager, 4)));
            skillPage.setRoot(new ImageWidget(graphics, "/data/soft_scroll.png", (screenWidth >> 1) - 5, screenHeight - 18));

            Widget skillRow = new ButtonRow(screenWidth, screenHeight - 70, 0, 40, graphics);
            skillRow.addChild(new TextBox(graphics, localeController, 23, 0, 0, screenWidth - 5, screenHeight - 60, 0xFFFFFF, 0x961C19));
            skillPage.setRoot(skillRow);

            onlineHelpPage.setRoot(new IconWidget(graphics, "/data/soft_back.png", 10, screenHeight - 18, (short) 0, new SelectCommand(menuManager, 4)));
            onlineHelpPage.setRoot(new ImageWidget(graphics, "/data/soft_scroll.png", (screenWidth >> 1) - 5, screenHeight - 18));

            Widget onlineHelpRow = new ButtonRow(screenWidth, screenHeight - 70, 0, 40, graphics);
            onlineHelpRow.addChild(new TextBox(graphics, localeController, 27, 0, 0, screenWidth - 5, screenHeight - 60, 0xFFFFFF, 0x961C19));
            onlineHelpPage.setRoot(onlineHelpRow);

            storyPage.setRoot(new IconWidget(graphics, "/data/soft_back.png", 10, screenHeight - 18, (short) 0, new SelectCommand(menuManager, 4)));
            storyPage.setRoot(new ImageWidget(graphics, "/data/soft_scroll.png", (screenWidth >> 1) - 5, screenHeight - 18));

            Widget storyRow = new ButtonRow(screenWidth, screenHeight - 70, 0, 40, graphics);
            storyRow.addChild(new TextBox(graphics, localeController, 21, 0, 0, screenWidth - 5, screenHeight - 60, 0xFFFFFF, 0x961C19));
            storyPage.setRoot(storyRow);

            controlsPage.setRoot(new IconWidget(graphics, "/data/soft_back.png", 10, screenHeight - 18, (short) 0, new SelectCommand(menuManager, 4)));
            controlsPage.setRoot(new ImageWidget(graphics, "/data/soft_scroll.png", (screenWidth >> 1) - 5, screenHeight - 18));

            Widget controlsRow = new ButtonRow(screenWidth, screenHeight - 70, 0, 40, graphics);
            controlsRow.addChild(new TextBox(graphics, localeController, 19, 0, 0, screenWidth - 5, screenHeight - 60, 0xFFFFFF, 0x961C19));
            controlsPage.setRoot(controlsRow);

            // Back returns to page 3, the options page that opens this one.
            languagePage.setRoot(new IconWidget(graphics, "/data/soft_back.png", 10, screenHeight - 18, (short) 0, new SelectCommand(menuManager, 3)));

            Widget languageRow = new ButtonRow(screenWidth, screenHeight - 70, 0, 45, graphics);
            // These labels use fixed strings instead of text ids; locale indices run 5 down to 0
            // in the order added.
            languageRow.addChild(new TextLabel("Türkçe", graphics, new LocaleSelectAction(this, 5)));
            languageRow.addChild(new TextLabel("Español", graphics, new LocaleSelectAction(this, 4)));
            languageRow.addChild(new TextLabel("Italiano", graphics, new LocaleSelectAction(this, 3)));
            languageRow.addChild(new TextLabel("Français", graphics, new LocaleSelectAction(this, 2)));
            languageRow.addChild(new TextLabel("English", graphics, new LocaleSelectAction(this, 1)));
            languageRow.addChild(new TextLabel("Deutsch", graphics, new LocaleSelectAction(this, 0)));
            languagePage.setRoot(languageRow);

            // The short 2 on the second icon matches what update sends for the right soft key,
            // which here runs OpenWebsiteAction.
            fullVersionPage.setRoot(new IconWidget(graphics, "/data/soft_back.png", 10, screenHeight - 18, (short) 0, new SelectCommand(menuManager, 0)));
            fullVersionPage.setRoot(new IconWidget(graphics, "/data/soft_haken.png", screenWidth - 20, screenHeight - 18, (short) 2, new OpenWebsiteAction(this)));

            Widget fullVersionRow = new ButtonRow(screenWidth, screenHeight - 70, 0, 45, graphics);
            fullVersionRow.addChild(new HeaderLabel(graphics, localeController, 104, 0, 0, screenWidth - 10, 40, 0xFFFFFF, 0x961C19));
            fullVersionPage.setRoot(fullVersionRow);


            menuManager.addItem(mainPage);
            menuManager.addItem(stagePage);
            menuManager.addItem(onlineTrackPage);
            menuManager.addItem(optionsPage);
            menuManager.addItem(helpPage);
            menuManager.addItem(tutorialPage);
            menuManager.addItem(skillPage);
            menuManager.addItem(onlineHelpPage);
            menuManager.addItem(storyPage);
            menuManager.addItem(controlsPage);
            menuManager.addItem(languagePage);
            menuManager.addItem(fullVersionPage);

            // Enters the first page, then jumps to page 11 when a restart was requested.
            menuManager.enterFirst();
            if (pendingRestart) {
                menuManager.setCurrent(11);
            }

            // Stamped here so the first update's frameDelta covers only the time since loading.
            frameStartTime = System.currentTimeMillis();
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            
            // Cars 0 to 2 have their own model; any other saved value falls back to the default,
            // and the start-position switch below follows the same split.
            switch(GameSave.car) {
            	case 0:
            	carFigure = new Figure("/data/CHALLENGER.mbac");
            	break;
            	case 1:
            	carFigure = new Figure("/data/CHARGER.mbac");
            	break;
            	case 2:
            	carFigure = new Figure("/data/CORVETTE.mbac");
            	break;
            	default:
            	carFigure = new Figure("/data/DRIVE_VAN.mbac");
            	break;
            }
            
            // Recolours the paint bitmap with the saved hue and brightness before it becomes
            // texture slot 1.
            CarPaint carPaint = new CarPaint("/data/all_cars.bmp");
            carPaint.adjustCycle(GameSave.paintHue, GameSave.paintBrightness);
            carTextures = new Texture[2];
            carTextures[0] = new Texture("/data/ki_cars.bmp", true);
            carTextures[1] = carPaint.toTexture();
            carFigure.setTexture(carTextures);
            
            carScene = new TexturedFigure(carFigure, 400);
            world = new ParticleSystem();
            world.setTileMap(BackgroundScene.gameState);
            
            switch(GameSave.car) {
            	case 0:
            	carModel = new PathWalker(193.424F, 129.696F, 481.445F, 0.0F, 0.0F, 0.0F, carScene, BackgroundScene.gameState);
            	break;
            	case 1:
            	carModel = new PathWalker(149.281F, 111.912F, 402.111F, 0.0F, 0.0F, 0.0F, carScene, BackgroundScene.gameState);
            	break;
            	case 2:
            	carModel = new PathWalker(160.739F, 106.912F, 400.678F, 0.0F, 0.0F, 0.0F, carScene, BackgroundScene.gameState);
            	break;
            	default:
            	carModel = new PathWalker(160.392F, 161.809F, 418.087F, 0.0F, 0.0F, 0.0F, carScene, BackgroundScene.gameState);
            	break;
            }
            
            carModel.attachTo(world);
            world.reset();
            carModel.startPath(7, 7, (short) 0);
            // The chase camera starts as the current one, so the first 10 seconds show this view.
            currentCamera = followCamera = new ChaseCamera(screenWidth, screenHeight);
            followCamera.setPerspective(10, 8192, 768);
            ((ChaseCamera) followCamera).setTarget(carScene);
            ((ChaseCamera) followCamera).setAnchorA(carModel.getHalfSize());
            ((ChaseCamera) followCamera).setAnchorB(new Vector3D(89, 250, 800));

            // Only the field of view is set here; updateScene repositions this camera every frame.
            orbitCamera = new OrbitCamera(screenWidth, screenHeight);
            ((OrbitCamera) orbitCamera).setFollow(carScene);
            ((OrbitCamera) orbitCamera).setLocalTarget(carModel.getHalfSize());
            orbitCamera.setFov(256);

            // Side and top cameras differ from the follow camera only in their second anchor
            // vector.
            sideCamera = new ChaseCamera(screenWidth, screenHeight);
            sideCamera.setPerspective(10, 8192, 768);
            ((ChaseCamera) sideCamera).setTarget(carScene);
            ((ChaseCamera) sideCamera).setAnchorA(carModel.getHalfSize());
            ((ChaseCamera) sideCamera).setAnchorB(new Vector3D(450, 130, 700));

            topCamera = new ChaseCamera(screenWidth, screenHeight);
            topCamera.setPerspective(10, 8192, 768);
            ((ChaseCamera) topCamera).setTarget(carScene);
            ((ChaseCamera) topCamera).setAnchorA(carModel.getHalfSize());
            ((ChaseCamera) topCamera).setAnchorB(new Vector3D(350, 130, -200));
            carPosition = new Vector3D();
            focusPoint = new Vector3D();
            effect = new Effect3D(null, 0, true, null);
            titleImage = Image.createImage("/data/titlefont2.png");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Reached only when every step above succeeded.
        System.gc();
        initialized = true;
    }

    public boolean isLoaded() {
        return initialized;
    }

    /**
     * Per frame: measure the delta, clear to black, draw the 3D scene, overlay bars and title,
     * draw the menu, then apply keys, so input shows from the next frame on. An exception is
     * printed and the rest of that frame skipped.
     */
    public void update(int keyEvent) {
        if (initialized) {
            try {
                previousFrameTime = frameStartTime;
                frameStartTime = System.currentTimeMillis();
                // Example: stamps of 1000 and 1050 ms give frameDelta 50.
                frameDelta = frameStartTime - previousFrameTime;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                updateScene();
                graphics.setColor(0x961C19);
                // The top bar is 37 px tall and the bottom bar 20 px, each edged by a yellow line
                // on its inner side.
                graphics.fillRect(0, 0, screenWidth, 37);
                graphics.fillRect(0, screenHeight - 20, screenWidth, 20);
                graphics.setColor(0xF5C501);
                graphics.drawLine(0, 37, screenWidth, 37);
                graphics.drawLine(0, screenHeight - 20, screenWidth, screenHeight - 20);
                // Anchor 17 is HCENTER | TOP, so the title is centred horizontally with its top at
                // y 10.
                graphics.drawImage(titleImage, screenWidth >> 1, 10, 17);
                menuManager.update();
                // Each key bit is tested separately, so several can act in one frame, in the order
                // activate, up, down, left soft, right soft.
                if ((keyEvent & FIRE_PRESSED) != 0) {
                    menuManager.activate();
                }
                if ((keyEvent & UP_PRESSED) != 0) {
                    menuManager.focusPrev();
                }
                if ((keyEvent & DOWN_PRESSED) != 0) {
                    menuManager.focusNext();
                }
                if ((keyEvent & LEFT_SOFT_PRESSED) != 0) {
                    menuManager.press((short) 0);
                }
                if ((keyEvent & RIGHT_SOFT_PRESSED) != 0) {
                    menuManager.press((short) 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Advances camera rotation, car and world, then draws background and car through the current
     * camera between binding and releasing the 3D context.
     */
    private void updateScene() {
        // switch to the next camera every 10 seconds
        if ((cameraTimer += frameDelta) > 10000L) {
            cameraTimer = 0L;
            // The cycle runs follow, orbit, side, top, then back to follow. The timer restarts at
            // 0, dropping any overshoot: 9980 plus a 40 ms delta gives 10020, which switches and
            // resets to 0.
            if (currentCamera == followCamera) {
                currentCamera = orbitCamera;
            } else if (currentCamera == orbitCamera) {
                currentCamera = sideCamera;
            } else if (currentCamera == sideCamera) {
                currentCamera = topCamera;
            } else if (currentCamera == topCamera) {
                currentCamera = followCamera;
            }
        }
        // carPosition still holds the previous frame's camera position here; shifting by 12
        // divides by 4096, so x 8192 becomes 2.
        carModel.update(carPosition.x >> 12, carPosition.z >> 12);
        // A fixed 50 ms step, independent of the measured frameDelta.
        world.step(50L);
        graphics3D.bind(graphics);
        currentCamera.update(0L);
        carPosition = currentCamera.getPosition(carPosition);
        focusPoint = carScene.getTranslation(focusPoint);
        // place the orbit camera over the grid cell the car is in
        ((OrbitCamera) orbitCamera).setPosition((focusPoint.x + 2048 >> 12 << 12) + 512, 300, (focusPoint.z + 2048 >> 12 << 12) + 512);
        // The background is flushed before the car is rendered, so the car is drawn over it.
        BackgroundScene.renderScene(currentCamera, graphics3D, effect);
        graphics3D.flush();
        carScene.render(currentCamera, graphics3D, effect);
        graphics3D.flush();
        // Unbinds the 3D context so update can draw the 2D bars over the scene.
        graphics3D.release(graphics);
    }
}
