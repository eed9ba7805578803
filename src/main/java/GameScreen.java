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
import game.ui.FontHolder;

public class GameScreen extends GameCanvas {
   private CCMIDlet midlet;
   private int heldKeys;
   private int pressedKeys;
   private int staleKeys;
   private StateMachine engine = null;
   private Component roadView;
   private Component hudView;
   private Component trackView;
   private Component cameraView;
   private Component carView;
   private OnlineLobby sceneView;
   private TileMap stateHolder = null;
   private Texture[] textures = null;
   private RaceClient inputHandler;
   private Graphics3D graphics3D;
   private Graphics graphics;

   GameScreen(CCMIDlet midlet) {
      super(false);
      this.midlet = midlet;

      try {
         this.textures = new Texture[2];
         this.textures[0] = new Texture("/data/night_city.bmp", true);
         this.textures[1] = new Texture("/data/night_city_extras.bmp", true);
      } catch (Exception e) {
         e.printStackTrace();
      }

      GameSave.loadGame();
      if(GameSave.progress == 0) {
         GameSave.progress = 1;
      }

      Kart.vibrateEnabled = GameSave.vibrationEnabled;
      this.stateHolder = CourseFactory.buildCourse(this.textures);
      new BackgroundScene(this.stateHolder, this.textures);
      GameSave.texts = new TextTable();
      GameSave.texts.select(GameSave.language);
      GameSave.font = Font.getFont(32, 1, 8);
      this.setFullScreenMode(true);
      this.graphics = this.getGraphics();
      this.graphics3D = new Graphics3D();
      ScreenUtil.setScreenSize(this.getWidth(), this.getHeight());
      this.engine = new StateMachine(midlet);
      this.hudView = new SplashScreen(this.engine, this.graphics, this.getWidth(), this.getHeight());
      this.trackView = new MainMenu(this.engine, this.graphics3D, this.graphics, this.getWidth(), this.getHeight(), GameSave.texts);
      this.cameraView = new GarageScreen(this.engine, this.graphics3D, this.graphics, this.getWidth(), this.getHeight());
      this.roadView = new RaceScreen(this.engine, this.graphics3D, this.graphics, this.getWidth(), this.getHeight(), GameSave.texts);
      this.carView = new Cutscene(this.engine, this.graphics3D, this.graphics, this.getWidth(), this.getHeight(), GameSave.texts);
      this.sceneView = new OnlineLobby(this.engine, this.graphics3D, this.graphics, this.getWidth(), this.getHeight(), GameSave.texts);
      this.inputHandler = new RaceClient(midlet, this);
      this.sceneView.setSession(this.inputHandler);
      this.sceneView.setBackScene(this.trackView);
      this.sceneView.setNextScene(this.cameraView);
      this.sceneView.setUploadTarget(this.roadView);
      this.sceneView.setMidletAndCanvas(midlet, this);
      ((RaceScreen)this.roadView).setSubScenes(this.trackView, this.sceneView, this.carView, this.cameraView);
      ((Cutscene)this.carView).setScreens(this.cameraView, this.roadView, this.trackView);
      ((MainMenu)this.trackView).setScreens(this.cameraView, this.carView, this.roadView, this.sceneView);
      ((GarageScreen)this.cameraView).setScenes(this.roadView, this.carView, this.trackView, this.sceneView, GameSave.texts);
      ((SplashScreen)this.hudView).setNextScene(this.trackView);
      this.engine.setState(this.hudView);

      try {
         TimeRecordItem.setIcon(Image.createImage("/data/button_schloss.png"));
         FontHolder.setIcon(Image.createImage("/data/button_schloss.png"));
         FontHolder.setFont(Font.getFont(32, 1, 8));
      } catch (Exception e) {
         ;
      }

   }

   synchronized void render() {
      Component shown = this.engine.getState();
      this.engine.dispatch(this.heldKeys);
      if(this.engine.getState() != shown) {
         // keys still held from the screen before are the next screen's only once let go
         this.staleKeys = this.heldKeys;
      }

      this.flushGraphics();
   }

   void saveAndExit() {
      GameSave.saveGame();
      this.engine.getState().apply();
   }

   public void keyRepeated(int i) {
      this.keyPressed(i);
   }

   synchronized void updateKeys() {
      int keys = this.getKeyStates() | this.pressedKeys;
      this.staleKeys &= keys;
      this.heldKeys = keys & ~this.staleKeys;
   }

   // soft keys and extra keypad keys are mapped to key-state bits above the GameCanvas ones
   public void keyPressed(int keyCode) {
      if(keyCode == -7) {
         this.pressedKeys |= 8192;
      }

      if(keyCode == -6) {
         this.pressedKeys |= 16384;
      }

      if(keyCode == 49) {
         this.pressedKeys |= 32768;
      }

      if(keyCode == 51) {
         this.pressedKeys |= 65536;
      }

      if(keyCode == 48) {
         this.pressedKeys |= 131072;
      }

      if(keyCode == -11) {
         this.pressedKeys |= 262144;
      }

      if(keyCode == -8) {
         this.pressedKeys |= 524288;
      }

   }

   public void keyReleased(int keyCode) {
      if(keyCode == -7) {
         this.pressedKeys &= -8193;
      }

      if(keyCode == -6) {
         this.pressedKeys &= -16385;
      }

      if(keyCode == 49) {
         this.pressedKeys &= -32769;
      }

      if(keyCode == 51) {
         this.pressedKeys &= -65537;
      }

      if(keyCode == 48) {
         this.pressedKeys &= -131073;
      }

      if(keyCode == -11) {
         this.pressedKeys &= -262145;
      }

      if(keyCode == -8) {
         this.pressedKeys &= -524289;
      }

   }
}
