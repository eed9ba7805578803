/*
 * Runs the online lobby scene: load builds a four-page menu (login or register, server choice,
 * room list, info page) and a small 3D car drive shown behind it, update advances a RaceClient
 * session one poll per frame, and release drops the resources again. The int field state carries
 * the flow between frames: 8 and 16 mean a login or register dialog is open, 1 and 2 mean a login
 * or registration was sent, 4 reopens the room list, 32 with a stored replay offers to upload it.
 * Before load, setSession, setMidletAndCanvas, setRace and setNextScene must be called, because
 * load and the menu actions use all four.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.collision.ParticleSystem;
import app.collision.PathWalker;
import engine.Camera;
import engine.OrbitCamera;
import engine.ChaseCamera;
import engine.Component;
import engine.ScreenUtil;
import engine.StateMachine;
import engine.TexturedFigure;
import game.ui.HighscoreList;
import game.ui.ButtonRow;
import game.ui.Action;
import game.ui.HighscoreRow;
import game.ui.HeaderLabel;
import game.ui.Menu;
import game.ui.IconWidget;
import game.ui.MenuPage;
import game.ui.SelectCommand;
import game.ui.TextLabel;
import game.ui.TextSource;
import game.ui.Widget;

public class OnlineLobby extends Component {
    private StateMachine stateMachine;
    private Component nextScene;
    private Component backScene;
    private Component race;
    private Graphics graphics;
    private Graphics3D graphics3D;
    private int screenWidth;
    private int screenHeight;
    /**
     * Set true only at the end of load and false in release; isLoaded reports it.
     */
    private boolean ready;
    /**
     * Wall-clock time of the previous renderScene call, used to advance cameraTimer.
     */
    private long lastFrameTime;
    private Menu menu;
    TextSource textSource;
    boolean busy;
    /**
     * While open its active field is 1; a null firstValue after closing is treated as a cancelled
     * form.
     */
    NameInputForm dialog;
    MIDlet midlet;
    Canvas canvas;
    /**
     * Server of the current room list; joinRoom is called with it so a room is joined on the
     * server it was listed from.
     */
    private String currentServerUrl;
    public String playerName;
    public String time;
    public String carName;
    public long replayTime;
    public byte[] replayData;
    boolean replayPending;
    private Image skipIcon;
    private Image checkIcon;
    private Image quitIcon;
    /**
     * Four server URLs indexed by selectedServer (0 to 3), which also picks the race stage 9 +
     * selectedServer.
     */
    private String[] serverUrls;
    private int selectedServer;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_FOUR = 4;
    public static final int MODE_EIGHT = 8;
    public static final int MODE_SIXTEEN = 16;
    public static final int MODE_THIRTYTWO = 32;
    public int state;
    /**
     * Ten room rows; the last is the solo race row, and session.startGame receives the array to
     * fill.
     */
    HighscoreRow[] entries;
    HeaderLabel menuBarTop;
    HeaderLabel menuBarBottom;
    /**
     * Frames to wait on the waiting screen before the left soft key may cancel.
     */
    public int countdown;
    public RaceClient session;
    private ParticleSystem world = null;
    private PathWalker car = null;
    /**
     * One of the four cameras below, switched in renderScene.
     */
    private Camera activeCamera = null;
    private Camera chaseCamera = null;
    private Camera topCamera = null;
    private Camera sideCameraA = null;
    private Camera sideCameraB = null;
    private Texture[] textures = null;
    private Figure figure = null;
    private TexturedFigure texturedFigure = null;
    /**
     * Despite its name, renderScene stores the active camera position here; its x and z feed
     * car.update on the next frame.
     */
    private Vector3D carPosition = null;
    /**
     * Receives the car figure's translation, used to place the top camera.
     */
    private Vector3D cameraPosition = null;
    private Effect3D effect = null;
    private long cameraTimer = 0;
    private Image titleImage = null;
    private long scrollOffset;
    /**
     * Used as the ticker's x offset from the clip start: set to the full text width when new text
     * arrives and decreased by one per drawn frame.
     */
    private int tickerWidth;
    private int pendingIndex;
    private String tickerText;
    private long frameCounterB;
    private long frameCounterA;
    private long scrollDelta;

    /**
     * Only stores references and defaults; menus, images and 3D objects are created in load.
     */
    public OnlineLobby(StateMachine stateMachine1, Graphics3D graphics3D, Graphics graphics, int width, int height, TextSource textSource) {
        stateMachine = stateMachine1;
        this.graphics3D = graphics3D;
        nextScene = null;
        race = null;
        this.graphics = graphics;
        screenWidth = width;
        screenHeight = height;
        session = null;
        entries = null;
        menu = null;
        backScene = null;
        lastFrameTime = System.currentTimeMillis();
        state = 0;
        dialog = null;
        midlet = null;
        canvas = null;
        currentServerUrl = null;
        playerName = null;
        time = null;
        carName = null;
        serverUrls = null;
        menuBarTop = null;
        selectedServer = 0;
        replayTime = 0L;
        replayData = null;
        replayPending = false;
        skipIcon = null;
        checkIcon = null;
        quitIcon = null;
        countdown = 10;
        this.textSource = textSource;
    }

    public void setNextScene(Component scene) {
        nextScene = scene;
    }

    public void setBackScene(Component scene) {
        backScene = scene;
    }

    public void setSession(RaceClient session) {
        this.session = session;
    }

    /**
     * Must be a RaceScreen and nextScene a GarageScreen, since the menu actions and update cast
     * them.
     */
    public void setRace(Component race) {
        this.race = race;
    }

    public void setMidletAndCanvas(MIDlet midlet, Canvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /**
     * Setting 4 before load makes load open the room list directly instead of the login page.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Starts a room listing on the selected server, then wipes every row and shows only the solo
     * row on page 2.
     */
    private void resetHighscoreList() {
        currentServerUrl = serverUrls[selectedServer];
        session.startGame(currentServerUrl, entries, menu);
        int j;
        for (j = 0; j < entries.length; j++) {
            entries[j].setText("", "");
            entries[j].setVisible(false);
            entries[j].setSelectable(true);
        }
        // the last entry always offers a solo race
        entries[entries.length - 1].setText("!            Lonely Battle            !", "");
        entries[entries.length - 1].setVisible(true);
        menu.setCurrent(2);
        return;
    }

    /**
     * Icon loading failures are swallowed, leaving the icon fields null.
     */
    public void load() {
        try {
            skipIcon = Image.createImage("/data/soft_skip.png");
            checkIcon = Image.createImage("/data/soft_haken.png");
            quitIcon = Image.createImage("/data/soft_quit.png");
        }
        catch (Exception ee) {
        }
        countdown = 10;
        busy = false;
        // Ten rows: nine for rooms plus the solo row.
        entries = new HighscoreRow[10];
        serverUrls = new String[4];
        serverUrls[0] = "hts://motoraver-mp1";
        serverUrls[1] = "hts://motoraver-mp2";
        serverUrls[2] = "hts://motoraver-mp3";
        serverUrls[3] = "hts://motoraver-mp4";
        menu = new Menu();
        final MenuPage loginPage = new MenuPage();
        final MenuPage trackPage = new MenuPage();
        final MenuPage highscorePage = new MenuPage();
        final MenuPage fullVersionPage = new MenuPage();
        // Needs midlet and canvas from setMidletAndCanvas.
        dialog = new NameInputForm(midlet, canvas);
        session.refreshConnection();
        // menuBarTop is drawn on the waiting screen, menuBarBottom on the replay upload offer.
        menuBarTop = new HeaderLabel(graphics, textSource, 37, 10, 30, screenWidth - 20, screenHeight, 16777215, 9837593);
        menuBarTop.init(null);
        menuBarBottom = new HeaderLabel(graphics, textSource, 39, 10, 45, screenWidth - 20, screenHeight, 16777215, 9837593);
        menuBarBottom.init(null);
        // index > 7 selects a highscore entry (index - 8), smaller values are menu commands
        class MenuAction implements Action {
            int index;

            /**
             * Codes: -1 leaves the lobby, 0 and 1 open the register and login forms, 2 returns to
             * page 0, 3 to 6 pick server 0 to 3; 8 + i stands for row i.
             */
            public MenuAction(int index) {
                this.index = index;
            }

            public void execute() {
                int i;
                if (index > 7) {
                    // The solo race starts only for the last row while session.results is null or
                    // empty. For example with selectedServer 2 the stage is 11 and no replay is
                    // loaded; otherwise the row's room is joined.
                    if (index == 8 + entries.length - 1 && (session.results == null || session.results != null && session.results.length == 0)) {
                        ((RaceScreen)race).setStage((short)(9 + selectedServer));
                        ((RaceScreen)race).setReplayData((byte[])null);
                        ((GarageScreen)nextScene).setFromMenu(true);
                        session.finishGame();
                        stateMachine.setState(nextScene);
                    } else {
                        session.joinRoom(entries[index - 8].roomId, currentServerUrl);
                        // The public fields keep the chosen row's car, player and time.
                        carName = entries[index - 8].carName;
                        playerName = entries[index - 8].playerName;
                        time = entries[index - 8].time;
                    }

                    return;
                }

                switch (index) {
                    // Back icon of the login page: leaves the session and goes to backScene.
                    case -1:
                        session.disconnect();
                        session.finishGame();
                        stateMachine.setState(backScene);
                        break;

                    case 0:
                        // Register form (type 4); state 16 makes update wait for it to close.
                        dialog.showForm(4, GameSave.texts.getText(30));
                        state = 16;
                        break;

                    case 1:
                        // Login form (type 1); state 8 makes update wait for it to close.
                        dialog.showForm(1, GameSave.texts.getText(29));
                        state = 8;
                        break;

                    case 2:
                        menu.setCurrent(0);
                        break;

                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Index 3 maps to server 0, 6 to server 3; if startGame fails the menu
                        // returns to the login page.
                        selectedServer = index - 3;
                        currentServerUrl = serverUrls[selectedServer];
                        if (!session.startGame(currentServerUrl, entries, menu)) {
                            menu.setCurrent(0);
                        } else {
                            for (i = 0; i < entries.length; i++) {
                                entries[i].setText("", "");
                                entries[i].setVisible(false);
                            }

                            entries[entries.length - 1].setText("!            Lonely Battle            !", "");
                            entries[entries.length - 1].setVisible(true);
                            menu.setCurrent(2);
                        }

                        break;
                }
            }

            public boolean isEnabled() {
                return true;
            }
        }

        // Login page: back icon leaves the lobby, the row offers register (text 30) and login
        // (text 29), the same texts used as form titles.
        loginPage.setRoot(new IconWidget(graphics, "/data/soft_back.png", 10, screenHeight - 18, (short)0, new MenuAction(-1)));
        Widget loginRow = new ButtonRow(screenWidth, screenHeight - 70, 0, 45, graphics);
        loginRow.addChild(new HeaderLabel(graphics, GameSave.texts, 98, 10, 30, screenWidth - 20, screenHeight, 16777215, 9837593));
        loginRow.addChild(new TextLabel(textSource, 30, graphics, new MenuAction(0)));
        loginRow.addChild(new TextLabel(textSource, 29, graphics, new MenuAction(1)));
        loginPage.setRoot(loginRow);
        // Server page: back icon returns to the login page.
        trackPage.setRoot(new IconWidget(graphics, "/data/soft_back.png", 10, screenHeight - 18, (short)0, new MenuAction(2)));
        Widget serverSelect = new ButtonRow(screenWidth, screenHeight - 70, 0, 45, graphics);
        serverSelect.addChild(new TextLabel(textSource, 12, graphics, new SelectCommand(menu, 3)));
        serverSelect.addChild(new TextLabel(textSource, 10, graphics, new SelectCommand(menu, 3)));
        serverSelect.addChild(new TextLabel(textSource, 8, graphics, new SelectCommand(menu, 3)));
        serverSelect.addChild(new TextLabel(textSource, 6, graphics, new MenuAction(3)));
        trackPage.setRoot(serverSelect);
        highscorePage.setRoot(new IconWidget(graphics, "/data/soft_back.png", 10, screenHeight - 18, (short)0, new SelectCommand(menu, 1)));
        Widget highscoreList = new HighscoreList(screenWidth, screenHeight, 0, 45, graphics);
        // Each row i is bound to MenuAction(8 + i); only the last row starts visible.
        for (int i = 0; i < entries.length; i++) {
            if (i == entries.length - 1) {
                entries[i] = new HighscoreRow("!            Lonely Battle            !", graphics, new MenuAction(8 + i));
            } else {
                entries[i] = new HighscoreRow("!            highscoreDummy           !", graphics, new MenuAction(8 + i));
                entries[i].setVisible(false);
            }

            entries[i].setSelectable(true);
            highscoreList.addChild(entries[i]);
        }

        highscorePage.setRoot(highscoreList);
        fullVersionPage.setRoot(new IconWidget(graphics, "/data/soft_back.png", 10, screenHeight - 18, (short)0, new SelectCommand(menu, 1)));
        // Opens a platform request and exits the application; any failure is ignored and the scene
        // stays.
        class WebsiteAction implements Action {
            public void execute() {
                try {
                    ((CCMIDlet)stateMachine.application).platformRequest("http://wap.portal.example/redirect/motoraver-None-/");
                    stateMachine.exit();
                } catch (Exception exception) {
                }
            }

            public boolean isEnabled() {
                return true;
            }
        }

        fullVersionPage.setRoot(new IconWidget(graphics, "/data/soft_haken.png", screenWidth - 20, screenHeight - 18, (short)2, new WebsiteAction()));
        Widget infoRow = new ButtonRow(screenWidth, screenHeight - 70, 0, 45, graphics);
        infoRow.addChild(new HeaderLabel(graphics, GameSave.texts, 104, 0, 0, screenWidth - 10, 40, 16777215, 9837593));
        fullVersionPage.setRoot(infoRow);
        // Order of addItem fixes the page numbers used by setCurrent: 0 login, 1 servers, 2 rooms,
        // 3 info.
        menu.addItem(loginPage);
        menu.addItem(trackPage);
        menu.addItem(highscorePage);
        menu.addItem(fullVersionPage);
        menu.enterFirst();
        menu.setCurrent(0);
        switch (state) {
            case 4:
                resetHighscoreList();
                break;
        }

        // Any failure in the 3D setup stops it, and the objects not yet created stay null.
        try {
            // GameSave.car picks the model; values other than 0 to 2 use the van.
            switch (GameSave.car) {
                case 0:
                    figure = new Figure("/data/CHALLENGER.mbac");
                    break;
                case 1:
                    figure = new Figure("/data/CHARGER.mbac");
                    break;
                case 2:
                    figure = new Figure("/data/CORVETTE.mbac");
                    break;
                default:
                    figure = new Figure("/data/DRIVE_VAN.mbac");
            }

            // The player's paint hue and brightness are applied to the shared car texture; slot 0
            // holds the other texture.
            CarPaint loader = new CarPaint("/data/all_cars.bmp");
            loader.adjustCycle(GameSave.paintHue, GameSave.paintBrightness);
            textures = new Texture[2];
            textures[0] = new Texture("/data/ki_cars.bmp", true);
            textures[1] = loader.toTexture();
            figure.setTexture(textures);
            texturedFigure = new TexturedFigure(figure, 400);
            world = new ParticleSystem();
            world.setTileMap(BackgroundScene.gameState);
            // Start coordinates differ per car model.
            switch (GameSave.car) {
                case 0:
                    car = new PathWalker(193.424F, 129.696F, 481.445F, 0.0F, 0.0F, 0.0F, texturedFigure, BackgroundScene.gameState);
                    break;
                case 1:
                    car = new PathWalker(149.281F, 111.912F, 402.111F, 0.0F, 0.0F, 0.0F, texturedFigure, BackgroundScene.gameState);
                    break;
                case 2:
                    car = new PathWalker(160.739F, 106.912F, 400.678F, 0.0F, 0.0F, 0.0F, texturedFigure, BackgroundScene.gameState);
                    break;
                default:
                    car = new PathWalker(160.392F, 161.809F, 418.087F, 0.0F, 0.0F, 0.0F, texturedFigure, BackgroundScene.gameState);
            }

            car.attachTo(world);
            world.reset();
            car.startPath(7, 7, (short)0);
            // The chase camera starts active; the three chase cameras differ only in their second
            // anchor offset.
            activeCamera = chaseCamera = new ChaseCamera(screenWidth, screenHeight);
            chaseCamera.setPerspective(10, 8192, 768);
            ((ChaseCamera)chaseCamera).setTarget(texturedFigure);
            ((ChaseCamera)chaseCamera).setAnchorA(car.getHalfSize());
            ((ChaseCamera)chaseCamera).setAnchorB(new Vector3D(89, 250, 800));
            // Its position is set every frame in renderScene.
            topCamera = new OrbitCamera(screenWidth, screenHeight);
            ((OrbitCamera)topCamera).setFollow(texturedFigure);
            ((OrbitCamera)topCamera).setLocalTarget(car.getHalfSize());
            topCamera.setFov(256);
            sideCameraA = new ChaseCamera(screenWidth, screenHeight);
            sideCameraA.setPerspective(10, 8192, 768);
            ((ChaseCamera)sideCameraA).setTarget(texturedFigure);
            ((ChaseCamera)sideCameraA).setAnchorA(car.getHalfSize());
            ((ChaseCamera)sideCameraA).setAnchorB(new Vector3D(450, 130, 700));
            sideCameraB = new ChaseCamera(screenWidth, screenHeight);
            sideCameraB.setPerspective(10, 8192, 768);
            ((ChaseCamera)sideCameraB).setTarget(texturedFigure);
            ((ChaseCamera)sideCameraB).setAnchorA(car.getHalfSize());
            ((ChaseCamera)sideCameraB).setAnchorB(new Vector3D(350, 130, -200));
            carPosition = new Vector3D();
            cameraPosition = new Vector3D();
            effect = new Effect3D(null, 0, true, null);
            titleImage = Image.createImage("/data/titlefont2.png");
        } catch (Exception exception) {

        }
        // tickerText null means no ticker is drawn until messages arrive.
        scrollOffset = 0L;
        pendingIndex = 0;
        scrollDelta = 0L;
        frameCounterA = 0L;
        frameCounterB = 0L;
        tickerText = null;
        ready = true;
        return;
    }

    /**
     * Textures and the figure are disposed explicitly; the rest is only dereferenced before
     * System.gc is called.
     */
    public void release() {
        ready = false;
        serverUrls = null;
        entries = null;
        dialog = null;
        currentServerUrl = null;
        serverUrls = null;
        world = null;
        car = null;
        activeCamera = null;
        chaseCamera = null;
        topCamera = null;
        sideCameraA = null;
        sideCameraB = null;

        for (int i = 0; i < textures.length; i++) {
            textures[i].dispose();
        }

        textures = null;
        figure.dispose();
        figure = null;
        texturedFigure = null;
        carPosition = null;
        cameraPosition = null;
        effect = null;
        titleImage = null;
        menuBarTop = null;
        skipIcon = null;
        checkIcon = null;
        quitIcon = null;
        tickerText = null;
        System.gc();
    }

    public boolean isLoaded() {
        return ready;
    }

    /**
     * flags holds the key bits for this frame. Order matters: poll, handle completion, reopen
     * dialogs on retry, finish closed dialogs, then draw either the waiting screen or the scene
     * with the menu.
     */
    public void update(int flags) {
        session.tickPoll();
        // On completion the session is reset and the lobby returns to the login page with state 0.
        if ((session.flags & RaceClient.flagDone) != 0L) {
            // The bit is known to be set, so subtracting it clears it.
            session.flags = session.flags - RaceClient.flagDone;
            menu.setCurrent(0);
            session.pendingCount = 0;
            session.refreshConnection();
            state = 0;
            return;
        } else if (state == 1 && (session.flags & RaceClient.flagRetry) != 0L) {
            dialog.showForm(1, new StringBuffer().append("Login\n").append(session.resultText).toString());
            state = 8;
        } else if (state == 2 && (session.flags & RaceClient.flagRetry) != 0L) {
            dialog.showForm(4, new StringBuffer().append("Register\n").append(session.resultText).toString());
            state = 16;
        }

        // While the register form is open nothing else is updated or drawn. Once closed: entered
        // values send a registration and show the server page, a cancel returns to page 0.
        if (state == 16) {
            if (dialog.active == 1) {
                return;
            }

            state = 2;
            if (dialog.firstValue != null) {
                session.register(dialog.firstValue, dialog.secondValue);
                menu.setCurrent(1);
            } else {
                menu.setCurrent(0);
            }

            // Clears a retry bit left from before, so it does not reopen the form on the next
            // frame.
            if ((session.flags & RaceClient.flagRetry) != 0L) {
                session.flags = session.flags - RaceClient.flagRetry;
            }
        }

        // Same flow as registration, for the login form.
        if (state == 8) {
            if (dialog.active == 1) {
                return;
            }

            state = 1;
            if (dialog.firstValue != null) {
                session.login(dialog.firstValue, dialog.secondValue);
                menu.setCurrent(1);
            } else {
                menu.setCurrent(0);
            }

            if ((session.flags & RaceClient.flagRetry) != 0L) {
                session.flags = session.flags - RaceClient.flagRetry;
            }
        }

        // While a request is pending only the header is drawn.
        if (session.hasPending()) {
            menuBarTop.draw();
            if (menu.getCurrent() == 1) {
                graphics.drawImage(quitIcon, 10, screenHeight - 18, 0);
                // cancelling is only allowed once the countdown has run out
                if (--countdown <= 0 && (flags & LEFT_SOFT_PRESSED) != 0) {
                    // After a cancel the countdown starts over for the next wait.
                    countdown = 10;
                    session.pendingCount = 0;
                    menu.setCurrent(0);
                    session.disconnect();
                    session.refreshConnection();
                    state = 0;
                }
            }

            return;
        } else {
            // Called on every frame with no pending request.
            session.finishGame();
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            renderScene();
            // Frame around the scene: a 37-pixel top bar and a 20-pixel bottom bar, each edged by
            // a line.
            graphics.setColor(9837593);
            graphics.fillRect(0, 0, screenWidth, 37);
            graphics.fillRect(0, screenHeight - 20, screenWidth, 20);
            graphics.setColor(16106753);
            graphics.drawLine(0, 37, screenWidth, 37);
            graphics.drawLine(0, screenHeight - 20, screenWidth, screenHeight - 20);
            // Anchor 17 is HCENTER plus TOP, centring the title at the top.
            graphics.drawImage(titleImage, screenWidth >> 1, 10, 17);
            // Upload offer after a race: right soft sends the replay, left soft skips it; both
            // clear replayPending so it is offered once, then reopen the room list.
            if (replayPending && state == 32 && replayData != null) {
                menuBarBottom.draw();
                graphics.drawImage(checkIcon, screenWidth - checkIcon.getWidth() - 4, screenHeight - checkIcon.getHeight() - 4, 0);
                graphics.drawImage(quitIcon, 4, screenHeight - quitIcon.getHeight() - 4, 0);
                if ((flags & RIGHT_SOFT_PRESSED) != 0) {
                    replayPending = false;
                    session.sendMessage(replayTime, replayData);
                    resetHighscoreList();
                    state = 4;
                }

                if ((flags & LEFT_SOFT_PRESSED) != 0) {
                    replayPending = false;
                    resetHighscoreList();
                    state = 4;
                }

                return;
            } else if (session.isRequesting() && (menu.getCurrent() == 2 || state == 4)) {
                ((RaceScreen)race).setStage((short)(9 + selectedServer));
                byte[] bytes = session.getResponseData();
                ((RaceScreen)race).setReplayData(bytes);
                ((GarageScreen)nextScene).setFromMenu(true);
                session.finishGame();
                stateMachine.setState(nextScene);
                return;
            } else {
                // fire, up and down key bits
                if ((flags & FIRE_PRESSED) != 0) {
                    menu.activate();
                }

                if ((flags & UP_PRESSED) != 0) {
                    menu.focusPrev();
                }

                if ((flags & DOWN_PRESSED) != 0) {
                    menu.focusNext();
                }

                if ((flags & LEFT_SOFT_PRESSED) != 0) {
                    // Soft keys map to 0 and 2, the same position codes given to the left and
                    // right IconWidgets.
                    menu.press((short) 0);
                }

                if ((flags & RIGHT_SOFT_PRESSED) != 0) {
                    menu.press((short) 2);
                }

                menu.update();
                // On the server page the ticker scrolls; on the other pages its text is only
                // rebuilt.
                if (menu.getCurrent() == 1) {
                    drawTicker(false);
                } else {
                    drawTicker(true);
                }
                return;

            }

        }
    }

    /**
     * New messages are joined once per messagesReady. For example messages A, empty, B become "+++
     * A+++ B +++"; empty ones are skipped.
     */
    public void drawTicker(boolean refresh) {
        if (refresh) {
            if (session.messagesReady) {
                session.messagesReady = false;
                tickerText = "";

                for (int i = 0; i < session.messages.length; ++i) {
                    if (session.messages[i].compareTo("") != 0) {
                        tickerText = new StringBuffer().append(tickerText).append("+++ ").append(session.messages[i]).toString();
                    }
                }

                tickerText = new StringBuffer().append(tickerText).append(" +++").toString();
                tickerWidth = GameSave.font.stringWidth(tickerText);
            }

            return;
        } else {
            if (session.messagesReady) {
                session.messagesReady = false;
                tickerText = "";

                for (int i = 0; i < session.messages.length; ++i) {
                    if (session.messages[i].compareTo("") != 0) {
                        tickerText = new StringBuffer().append(tickerText).append("+++ ").append(session.messages[i]).toString();
                    }
                }

                tickerText = new StringBuffer().append(tickerText).append(" +++").toString();
                tickerWidth = GameSave.font.stringWidth(tickerText);
            }

            // Example: a text 120 pixels wide starts 120 pixels right of the clip start and wraps
            // after 240 frames, when the offset reaches -120.
            if (tickerText != null) {
                // scroll the text one pixel per frame and wrap around once it has left the clip area
                graphics.setClip(ScreenUtil.scaleX(50), screenHeight - GameSave.font.getHeight() - 5, screenWidth - ScreenUtil.scaleX(50), GameSave.font.getHeight() + 5);
                graphics.drawString(tickerText, ScreenUtil.scaleX(50) + tickerWidth--, screenHeight - GameSave.font.getHeight() - 5, 0);
                if (tickerWidth <= -GameSave.font.stringWidth(tickerText)) {
                    tickerWidth = GameSave.font.stringWidth(tickerText);
                }

                // Restores the full clip so later drawing is not cut to the ticker strip.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                scrollOffset += scrollDelta;
            }

        }
    }

    /**
     * Stores a finished run and marks it for the upload offer, which update shows only in state
     * 32.
     */
    public void setReplay(long replay, byte[] data) {
        replayTime = replay;
        replayData = data;
        replayPending = true;
    }

    /**
     * Camera switching uses real elapsed time, while the physics always steps by 50.
     */
    private void renderScene() {
        long prevTime = lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
        long deltaTime = lastFrameTime - prevTime;

        // switch to the next camera every ten seconds
        cameraTimer += deltaTime;
        // Order: chase, top, first side, second side, then chase again.
        if (cameraTimer > 10000) {
            cameraTimer = 0;
            if (activeCamera == chaseCamera) {
                activeCamera = topCamera;
            } else if (activeCamera == topCamera) {
                activeCamera = sideCameraA;
            } else if (activeCamera == sideCameraA) {
                activeCamera = sideCameraB;
            } else if (activeCamera == sideCameraB) {
                activeCamera = chaseCamera;
            }
        }

        // Uses last frame's camera position, shifted right 12 bits to drop the fixed-point
        // fraction.
        car.update(carPosition.x >> 12, carPosition.z >> 12);
        world.step(50L);
        graphics3D.bind(graphics);
        activeCamera.update(0L);
        carPosition = activeCamera.getPosition(carPosition);
        cameraPosition = texturedFigure.getTranslation(cameraPosition);
        ((OrbitCamera)topCamera).setPosition(((cameraPosition.x + 2048 >> 12) << 12) + 512, 300, ((cameraPosition.z + 2048 >> 12) << 12) + 512);
        // Background first, then the car, each flushed; bind and release bracket all 3D drawing.
        BackgroundScene.renderScene(activeCamera, graphics3D, effect);
        graphics3D.flush();
        texturedFigure.render(activeCamera, graphics3D, effect);
        graphics3D.flush();
        graphics3D.release(graphics);
    }
}
