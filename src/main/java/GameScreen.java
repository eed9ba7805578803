/*
 * Serves as the game's canvas: its constructor loads textures and the save, builds the course,
 * backdrop, text table and every screen, wires the screens to each other and starts on the splash
 * screen under one StateMachine. Each frame, updateKeys merges polled key states with soft-key and
 * keypad presses caught by keyPressed and keyReleased, then render hands the result to the current
 * screen and flushes the canvas. Keys still held across a screen change are held back until
 * released.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import app.collision.Kart;
import app.collision.TileMap;
import engine.Component;
import engine.ScreenUtil;
import engine.StateMachine;
import game.ui.HighscoreRow;

public class GameScreen extends GameCanvas {
   private CCMIDlet midlet;
   /**
    * Key bits given to the current screen: the merged keys minus those in staleKeys.
    */
   private int heldKeys;
   /**
    * Bits set by keyPressed and cleared by keyReleased, for keys outside the GameCanvas
    * game-action bits.
    */
   private int pressedKeys;
   /**
    * Keys that were down when the screen changed; a bit leaves once its key is seen up.
    */
   private int staleKeys;
   private StateMachine screenManager = null;
   private Component race;
   private Component splash;
   private Component mainMenu;
   private Component garage;
   private Component cutscene;
   private OnlineLobby lobby;
   private TileMap course = null;
   private Texture[] textures = null;
   private RaceClient onlineClient;
   private Graphics3D graphics3D;
   private Graphics graphics;

   GameScreen(CCMIDlet midlet) {
      // false keeps key events flowing to keyPressed and keyReleased, which the soft-key bits
      // depend on.
      super(false);
      this.midlet = midlet;

      try {
         this.textures = new Texture[2];
         this.textures[0] = new Texture("/data/night_city.bmp", true);
         this.textures[1] = new Texture("/data/night_city_extras.bmp", true);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // The save is loaded before the vibration flag and text language are read from it below.
      GameSave.loadGame();
      // A progress of 0, as on a first run with no save, is raised to 1.
      if(GameSave.progress == 0) {
         GameSave.progress = 1;
      }

      Kart.vibrateEnabled = GameSave.vibrationEnabled;
      this.course = CourseFactory.buildCourse(this.textures);
      // BackgroundScene keeps what it needs in static fields, so the instance itself is not kept.
      new BackgroundScene(this.course, this.textures);
      GameSave.texts = new TextTable();
      GameSave.texts.select(GameSave.language);
      GameSave.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
      // Full-screen mode is set before getWidth and getHeight are read, so every screen gets the
      // full-screen size.
      this.setFullScreenMode(true);
      this.graphics = this.getGraphics();
      this.graphics3D = new Graphics3D();
      ScreenUtil.setScreenSize(this.getWidth(), this.getHeight());
      this.screenManager = new StateMachine(midlet);
      this.splash = new SplashScreen(this.screenManager, this.graphics, this.getWidth(), this.getHeight());
      this.mainMenu = new MainMenu(this.screenManager, this.graphics3D, this.graphics, this.getWidth(), this.getHeight(), GameSave.texts);
      this.garage = new GarageScreen(this.screenManager, this.graphics3D, this.graphics, this.getWidth(), this.getHeight());
      this.race = new RaceScreen(this.screenManager, this.graphics3D, this.graphics, this.getWidth(), this.getHeight(), GameSave.texts);
      this.cutscene = new Cutscene(this.screenManager, this.graphics3D, this.graphics, this.getWidth(), this.getHeight(), GameSave.texts);
      this.lobby = new OnlineLobby(this.screenManager, this.graphics3D, this.graphics, this.getWidth(), this.getHeight(), GameSave.texts);
      // All screens exist before the cross-links below, since each set call takes screens built
      // above.
      this.onlineClient = new RaceClient(midlet, this);
      this.lobby.setSession(this.onlineClient);
      this.lobby.setBackScene(this.mainMenu);
      this.lobby.setNextScene(this.garage);
      this.lobby.setRace(this.race);
      this.lobby.setMidletAndCanvas(midlet, this);
      ((RaceScreen)this.race).setSubScenes(this.mainMenu, this.lobby, this.cutscene, this.garage);
      ((Cutscene)this.cutscene).setScreens(this.garage, this.race, this.mainMenu);
      ((MainMenu)this.mainMenu).setScreens(this.garage, this.cutscene, this.race, this.lobby);
      ((GarageScreen)this.garage).setScenes(this.race, this.cutscene, this.mainMenu, this.lobby, GameSave.texts);
      ((SplashScreen)this.splash).setNextScene(this.mainMenu);
      this.screenManager.setState(this.splash);

      try {
         TimeRecordItem.setIcon(Image.createImage("/data/button_schloss.png"));
         HighscoreRow.setIcon(Image.createImage("/data/button_schloss.png"));
         HighscoreRow.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Synchronized with updateKeys so the key bits cannot change between dispatch and the
    * screen-change check.
    */
   synchronized void render() {
      Component shown = this.screenManager.getState();
      this.screenManager.dispatch(this.heldKeys);
      if(this.screenManager.getState() != shown) {
         // keys still held from the screen before are the next screen's only once let go
         this.staleKeys = this.heldKeys;
      }

      this.flushGraphics();
   }

   void saveAndExit() {
      GameSave.saveGame();
      this.screenManager.getState().release();
   }

   /**
    * Repeats count as fresh presses; setting a bit that is already set changes nothing.
    */
   public void keyRepeated(int i) {
      this.keyPressed(i);
   }

   synchronized void updateKeys() {
      // Example: FIRE held while the screen changes puts FIRE in staleKeys; while it stays down
      // heldKeys lacks FIRE; the first poll with FIRE up clears it from staleKeys, and the next
      // press reaches the new screen.
      int keys = this.getKeyStates() | this.pressedKeys;
      // Drops from staleKeys every key not down now, so a stale key counts again only after a
      // release.
      this.staleKeys &= keys;
      this.heldKeys = keys & ~this.staleKeys;
   }

   // soft keys and extra keypad keys are mapped to key-state bits above the GameCanvas ones
   public void keyPressed(int keyCode) {
      if(keyCode == -7) {
         this.pressedKeys |= Component.RIGHT_SOFT_PRESSED;
      }

      if(keyCode == -6) {
         this.pressedKeys |= Component.LEFT_SOFT_PRESSED;
      }

      if(keyCode == 49) {
         this.pressedKeys |= Component.NUM1_PRESSED;
      }

      if(keyCode == 51) {
         this.pressedKeys |= Component.NUM3_PRESSED;
      }

      if(keyCode == 48) {
         this.pressedKeys |= Component.NUM0_PRESSED;
      }

      if(keyCode == -11) {
         this.pressedKeys |= Component.BACK_PRESSED;
      }

      if(keyCode == -8) {
         this.pressedKeys |= Component.CLEAR_PRESSED;
      }

   }

   /**
    * Clears the bit keyPressed set for the same code, so that bit stays in every updateKeys merge
    * while the key is down.
    */
   public void keyReleased(int keyCode) {
      if(keyCode == -7) {
         this.pressedKeys &= ~Component.RIGHT_SOFT_PRESSED;
      }

      if(keyCode == -6) {
         this.pressedKeys &= ~Component.LEFT_SOFT_PRESSED;
      }

      if(keyCode == 49) {
         this.pressedKeys &= ~Component.NUM1_PRESSED;
      }

      if(keyCode == 51) {
         this.pressedKeys &= ~Component.NUM3_PRESSED;
      }

      if(keyCode == 48) {
         this.pressedKeys &= ~Component.NUM0_PRESSED;
      }

      if(keyCode == -11) {
         this.pressedKeys &= ~Component.BACK_PRESSED;
      }

      if(keyCode == -8) {
         this.pressedKeys &= ~Component.CLEAR_PRESSED;
      }

   }
}
