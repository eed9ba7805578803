/*
 * Runs one race stage on a Micro3D renderer. load builds textures, HUD images, cameras, pose
 * recorders and labels around StageLoader's stage, and update is then called each frame with key
 * flags. The race phase is kept in stateFlags as a single bit: 2 is the orbit intro waiting for
 * fire, 4 the countdown, 512, 1024, 2048 and 4096 driving in solo, challenge, multi and ghost
 * modes, 8 cleared, 16 failed and 32 replay. update advances the clock and calls updateRace to
 * check goals, render the scene and draw the HUD, then runs fixed 50 ms steps that call
 * applyBodyTransforms to record or replay poses. Soft keys hand control to the menu, lobby,
 * cutscene or garage through the navigator, and release frees what load built.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.AttachedCamera;
import engine.Camera;
import engine.ChaseCamera;
import engine.Component;
import engine.OrbitCamera;
import engine.StateMachine;
import game.ui.HeaderLabel;
import game.ui.TextSource;

public class RaceScreen
  extends Component
{
  private boolean ready;
  private StateMachine navigator;
  private Component mainMenu;
  private Component lobby;
  private Component cutscene;
  private Component garage;
  private Graphics3D renderer;
  private Graphics graphics;
  private Image mapImage;
  private Image checkpointImage;
  private Image oneWayImage;
  private Image[] countdownImages;
  private Image[] softKeyImages;
  private Image nitroImage;
  /**
   * Calls left before the soft keys and the camera key respond again. update decrements it on
   * every call and these keys need it below zero, so after a reset to 10 the next ten calls ignore
   * them.
   */
  private int keyCooldown;
  private short stage = 1;
  private short carSlot = 0;
  private int screenWidth;
  private int screenHeight;
  private TextSource context;
  private HeaderLabel[] buttons;
  private Effect3D effect;
  private Texture[] textures;
  private Texture carTexture;
  private Camera followCamera;
  private Camera topCamera;
  private Camera orbitCamera;
  private Camera activeCamera;
  private long totalTime;
  /**
   * Milliseconds of frame time not yet covered by 50 ms simulation steps. It can go negative when
   * a frame shorter than 50 ms still runs its minimum single step.
   */
  private long frameAccumulator;
  private long lastFrameTime;
  private long prevFrameTime;
  private long frameDelta;
  /**
   * One timer shared by several phases: the 3-2-1-go countdown, the result banner, the wrong-way
   * blink in multi driving and the replay camera cycle. Entering a result or replay phase resets
   * it to 4000.
   */
  private long countdownMillis;
  private char[] textBuffer = new char[8];
  private Vector3D carPosition;
  private Vector3D cameraTarget;
  private int pendingFlags = 0;
  private Camera startCamera = null;
  private Camera panCamera = null;
  private Camera frontCamera = null;
  private Camera rearCamera = null;
  /**
   * Pose recorders. For stage 9 and above, index 0 records the player and index 1 holds the loaded
   * replay. In multi mode, index 0 is the player and index i + 1 is effect i.
   */
  public PoseRecorder[] bodies = null;
  public byte[] replayData = null;
  /**
   * Scratch array shared by the export, record and interpolate calls. Entries 0-8 hold the
   * rotation and 9-11 the translation, and -1000 in entry 10 marks a recorder that has no frame.
   */
  private float[] matrixBuffer = null;
  private AffineTrans transform = null;
  private boolean paused = false;
  /**
   * Slide-in offset of the pause bars. It is set to 100 on pausing and halved on each paused
   * frame.
   */
  private int pauseOffset;
  /**
   * Current race phase as one bit. Code tests masks such as 0x1E00 for any driving mode, 0x1C00
   * for the timed modes (challenge, multi and ghost) and 0x38 for the result and replay phases.
   */
  private int stateFlags;
  private static final int FLAG_ONE = 1;
  private static final int FLAG_TWO = 2;
  private static final int FLAG_FOUR = 4;
  private static final int FLAG_EIGHT = 8;
  private static final int FLAG_SIXTEEN = 16;
  private static final int FLAG_THIRTY_TWO = 32;
  private static final int FLAG_SIXTY_FOUR = 64;
  private static final int FLAG_ONE_TWENTY_EIGHT = 128;
  private static final int FLAG_512 = 512;
  private static final int FLAG_1024 = 1024;
  private static final int FLAG_2048 = 2048;
  private static final int FLAG_4096 = 4096;
  /**
   * 7680 is 0x1E00, the same bits (512, 1024, 2048, 4096) as the driving-phase test in update.
   */
  private static final int FLAG_MASK_7680 = 7680;
  private static final int FLAG_MASK_511 = 511;
  
  /**
   * Only stores the render targets and sizes. Assets, cameras and stage objects come from load,
   * and the scene targets stay null until setSubScenes.
   */
  public RaceScreen(StateMachine navigator, Graphics3D renderer, Graphics graphics, int screenWidth, int screenHeight, TextSource context)
  {
    this.navigator = navigator;
    mainMenu = null;
    lobby = null;
    this.renderer = renderer;
    this.graphics = graphics;
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    this.context = context;
    ready = false;
    frameDelta = 0L;
    prevFrameTime = 0L;
    lastFrameTime = 0L;
    totalTime = 0L;
    countdownMillis = 4000L;
    effect = null;
    textures = null;
    followCamera = null;
    activeCamera = null;
    carPosition = null;
    cameraTarget = null;
  }
  
  /**
   * Targets of the soft-key transitions. update casts lobby, cutscene and garage to OnlineLobby,
   * Cutscene and GarageScreen, so the arguments must be of those types.
   */
  public void setSubScenes(Component mainMenu, Component lobby, Component cutscene, Component garage)
  {
    this.mainMenu = mainMenu;
    this.lobby = lobby;
    this.cutscene = cutscene;
    this.garage = garage;
  }
  
  /**
   * Undoes load: disposes each texture, drops cameras, images, labels and recorders, releases the
   * StageLoader stage and clears ready. It walks textures.length, so load must have run first.
   */
  public void release()
  {
    effect = null;
    for (int i = 0; i < textures.length; i++) {
      if (textures[i] != null) {
        textures[i].dispose();
      }
    }
    textures = null;
    followCamera = null;
    rearCamera = null;
    frontCamera = null;
    panCamera = null;
    startCamera = null;
    activeCamera = null;
    carPosition = null;
    cameraTarget = null;
    mapImage = null;
    checkpointImage = null;
    oneWayImage = null;
    countdownImages = null;
    softKeyImages = null;
    nitroImage = null;
    buttons = null;
    bodies = null;
    matrixBuffer = null;
    StageLoader.releaseStage();
    ready = false;
    System.gc();
  }
  
  public void setStage(short stage)
  {
    this.stage = stage;
  }
  
  public short getStage()
  {
    return stage;
  }
  
  /**
   * Car choice for the next load, which passes it to StageLoader.setupStage.
   */
  public void setCarSlot(short slot, Texture texture)
  {
    carSlot = slot;
    carTexture = texture;
  }
  
  /**
   * Bytes for the replay recorder. load reads them only for stage 9 and above, and a null array
   * leaves the replay header unread.
   */
  public void setReplayData(byte[] data)
  {
    replayData = data;
  }
  
  /**
   * Reads stage, carSlot, carTexture and replayData, so the setters must be called before it.
   * isLoaded becomes true only once everything below has been built.
   */
  public void load()
  {
    try
    {
      CarPaint carLoader = new CarPaint("/data/all_cars.bmp");
      carLoader.adjustCycle(13, 100);
      textures = new Texture[2];
      textures[0] = new Texture("/data/ki_cars.bmp", true);
      textures[1] = carLoader.toTexture();
      carLoader = null;
      mapImage = Image.createImage("/data/city_map.png");
      checkpointImage = Image.createImage("/data/checkpnt1.png");
      oneWayImage = Image.createImage("/data/one_way.png");
      countdownImages = new Image[4];
      countdownImages[0] = Image.createImage("/data/countdown_go.png");
      countdownImages[1] = Image.createImage("/data/countdown1.png");
      countdownImages[2] = Image.createImage("/data/countdown2.png");
      countdownImages[3] = Image.createImage("/data/countdown3.png");
      softKeyImages = new Image[4];
      softKeyImages[0] = Image.createImage("/data/soft_menu.png");
      softKeyImages[1] = Image.createImage("/data/soft_pause.png");
      softKeyImages[2] = Image.createImage("/data/soft_play.png");
      softKeyImages[3] = Image.createImage("/data/soft_retry.png");
      keyCooldown = 10;
      nitroImage = Image.createImage("/data/nitro_flasche.png");
      System.gc();
    }
    catch (Exception e) {}
    // Resets every clock to now, so the first update sees a frameDelta near zero instead of the
    // time spent loading.
    long now = System.currentTimeMillis();
    prevFrameTime = now;
    lastFrameTime = now;
    totalTime = now;
    frameDelta = 0L;
    frameAccumulator = 0L;
    countdownMillis = 4000L;
    effect = new Effect3D(null, 0, true, null);
    // Stays all zeros unless a replay header is read below. It is passed to setupStage either way.
    int[] replayHeader = new int[3];
    // Stage 9 and above gets two recorders: index 0 starts empty for the player's run, and index 1
    // is filled from replayData.
    if (stage >= 9)
    {
      bodies = new PoseRecorder[2];
      for (int i = 0; i < bodies.length; i++) {
        bodies[i] = new PoseRecorder(20, 600);
      }
      matrixBuffer = new float[16];
      transform = new AffineTrans();
      bodies[0].loadData(null);
      bodies[1].loadData(replayData);
      if (replayData != null) {
        replayHeader = bodies[1].readHeader(replayHeader);
      }
      // Stamps the player's car choice and paint into the header of the new recording.
      bodies[0].writeHeader(GameSave.car, GameSave.paintHue, GameSave.paintBrightness);
    }
    StageLoader.setupStage(stage, carSlot, carTexture, textures, BackgroundScene.textures[1], BackgroundScene.gameState, replayHeader);
    // Multi mode replaces any recorders made above with one per effect plus one for the player,
    // each with a header of -1 values.
    if (StageLoader.stageMode == StageLoader.MODE_MULTI)
    {
      bodies = new PoseRecorder[StageLoader.effects.length + 1];
      for (int i = 0; i < bodies.length; i++)
      {
        bodies[i] = new PoseRecorder(8, 600);
        bodies[i].writeHeader(-1, -1, -1);
      }
      matrixBuffer = new float[16];
      transform = new AffineTrans();
    }
    followCamera = new ChaseCamera(screenWidth, screenHeight);
    followCamera.setPerspective(100, 8192, 768);
    ((ChaseCamera)followCamera).setTarget(StageLoader.models[0]);
    ((ChaseCamera)followCamera).setAnchorA(StageLoader.playerCar.getHalfSize());
    // Anchor B is the half-size vector moved by -300 in z and +150 in y; the top camera below uses
    // +100 in both z and y.
    Vector3D anchorPos = StageLoader.playerCar.getHalfSize();
    anchorPos.z -= 300;
    anchorPos.y += 150;
    ((ChaseCamera)followCamera).setAnchorB(anchorPos);
    Vector3D topCamPos = StageLoader.playerCar.getHalfSize();
    topCamPos.z += 100;
    topCamPos.y += 100;
    topCamera = new AttachedCamera(screenWidth, screenHeight, topCamPos);
    topCamera.setFov(600);
    // Every mode except solo opens in phase 2, orbiting the car until fire is pressed. Solo skips
    // the intro and the countdown and starts driving at once.
    if (StageLoader.stageMode != StageLoader.MODE_SOLO)
    {
      stateFlags = 2;
      orbitCamera = new OrbitCamera(screenWidth, screenHeight);
      ((OrbitCamera)orbitCamera).setFollow(StageLoader.models[0]);
      ((OrbitCamera)orbitCamera).setLocalTarget(StageLoader.playerCar.getHalfSize());
      activeCamera = orbitCamera;
    }
    else
    {
      stateFlags = 512;
      activeCamera = followCamera;
    }
    paused = false;
    // Replay cameras, needed only by the modes that end in phase 32. applyBodyTransforms cycles
    // through them every 4000 ms.
    if ((StageLoader.stageMode == StageLoader.MODE_MULTI) || (StageLoader.stageMode == StageLoader.MODE_GHOST))
    {
      startCamera = new ChaseCamera(screenWidth, screenHeight);
      startCamera.setPerspective(10, 8192, 768);
      ((ChaseCamera)startCamera).setTarget(StageLoader.models[0]);
      ((ChaseCamera)startCamera).setAnchorA(StageLoader.playerCar.getHalfSize());
      ((ChaseCamera)startCamera).setAnchorB(new Vector3D(89, 150, 800));
      panCamera = new OrbitCamera(screenWidth, screenHeight);
      ((OrbitCamera)panCamera).setFollow(StageLoader.models[0]);
      ((OrbitCamera)panCamera).setLocalTarget(StageLoader.playerCar.getHalfSize());
      panCamera.setFov(256);
      frontCamera = new ChaseCamera(screenWidth, screenHeight);
      frontCamera.setPerspective(10, 8192, 768);
      ((ChaseCamera)frontCamera).setTarget(StageLoader.models[0]);
      ((ChaseCamera)frontCamera).setAnchorA(StageLoader.playerCar.getHalfSize());
      ((ChaseCamera)frontCamera).setAnchorB(new Vector3D(450, 130, 700));
      rearCamera = new ChaseCamera(screenWidth, screenHeight);
      rearCamera.setPerspective(10, 8192, 768);
      ((ChaseCamera)rearCamera).setTarget(StageLoader.models[0]);
      ((ChaseCamera)rearCamera).setAnchorA(StageLoader.playerCar.getHalfSize());
      ((ChaseCamera)rearCamera).setAnchorB(new Vector3D(350, 130, -200));
    }
    // Label text ids depend on the stage. buttons[0] is drawn for a cleared result and buttons[1]
    // for a failed one. Challenge adds buttons[2] for the checkpoint flash and buttons[3] for a
    // hit.
    if (StageLoader.stageMode == StageLoader.MODE_MULTI)
    {
      buttons = new HeaderLabel[2];
      buttons[0] = new HeaderLabel(graphics, context, 41 + stage - 1, 10, 30, screenWidth - 20, screenHeight, 16777215, 9837593);
      buttons[1] = new HeaderLabel(graphics, context, 49 + stage - 1, 10, 30, screenWidth - 20, screenHeight, 16777215, 9837593);
      for (int i = 0; i < buttons.length; i++) {
        buttons[i].init(null);
      }
    }
    if (StageLoader.stageMode == StageLoader.MODE_CHALLENGE)
    {
      buttons = new HeaderLabel[4];
      buttons[0] = new HeaderLabel(graphics, context, 41 + stage - 1, 10, 30, screenWidth - 20, screenHeight, 16777215, 9837593);
      buttons[1] = new HeaderLabel(graphics, context, 49 + stage - 1, 10, 30, screenWidth - 20, screenHeight, 16777215, 9837593);
      buttons[2] = new HeaderLabel(graphics, context, 40, 10, 10, screenWidth - 20, screenHeight, 16777215, 9837593);
      buttons[3] = new HeaderLabel(graphics, context, 57, 10, 10, screenWidth - 20, screenHeight, 16777215, 9837593);
      for (int i = 0; i < buttons.length; i++) {
        buttons[i].init(null);
      }
    }
    if (StageLoader.stageMode == StageLoader.MODE_GHOST)
    {
      buttons = new HeaderLabel[2];
      // Ghost labels exist only for stages 9 to 12. Each stage's pair of ids is two above the
      // previous stage's pair.
      switch (stage)
      {
      case 9: 
        buttons[0] = new HeaderLabel(graphics, context, 42, 10, 30, screenWidth - 20, screenHeight, 16777215, 9837593);
        buttons[1] = new HeaderLabel(graphics, context, 50, 10, 30, screenWidth - 20, screenHeight, 16777215, 9837593);
        break;
      case 10: 
        buttons[0] = new HeaderLabel(graphics, context, 44, 10, 30, screenWidth - 20, screenHeight, 16777215, 9837593);
        buttons[1] = new HeaderLabel(graphics, context, 52, 10, 30, screenWidth - 20, screenHeight, 16777215, 9837593);
        break;
      case 11: 
        buttons[0] = new HeaderLabel(graphics, context, 46, 10, 30, screenWidth - 20, screenHeight, 16777215, 9837593);
        buttons[1] = new HeaderLabel(graphics, context, 54, 10, 30, screenWidth - 20, screenHeight, 16777215, 9837593);
        break;
      case 12: 
        buttons[0] = new HeaderLabel(graphics, context, 48, 10, 30, screenWidth - 20, screenHeight, 16777215, 9837593);
        buttons[1] = new HeaderLabel(graphics, context, 56, 10, 30, screenWidth - 20, screenHeight, 16777215, 9837593);
      }
      for (int i = 0; i < buttons.length; i++) {
        buttons[i].init(null);
      }
    }
    // These vectors are refilled in place every frame with the camera and car positions.
    carPosition = new Vector3D(0, 0, 0);
    cameraTarget = new Vector3D(0, 0, 0);
    System.gc();
    ready = true;
  }
  
  public boolean isLoaded()
  {
    return ready;
  }
  
  /**
   * Per-frame entry point. It measures the frame, then lets updateRace render and check goals,
   * runs the physics steps, draws the soft-key icons and finally handles keys. Phase or camera
   * changes made by keys show on the next call.
   */
  public void update(int inputFlags)
  {
    prevFrameTime = lastFrameTime;
    lastFrameTime = System.currentTimeMillis();
    // Measured even while paused, but totalTime grows only when not paused, so paused time never
    // counts toward the stage clock.
    frameDelta = (lastFrameTime - prevFrameTime);
    if (!paused)
    {
      totalTime += frameDelta;
      // updateRace clears the screen and draws the scene, so the soft-key icons drawn afterwards
      // stay on top.
      updateRace();
      // simulation advances in fixed 50 ms steps, at most 7 per frame
      int steps = Math.min(Math.max((int)(frameDelta + frameAccumulator) / 50, 1), 7);
      // Example: a delta of 120 with the accumulator at 0 gives 2 steps and leaves 20. A following
      // delta of 30 gives (30 + 20) / 50 = 1 step and leaves 0. A 10 ms frame still runs one step
      // and leaves -40, which later frames pay back. A 500 ms frame is capped at 7 steps and
      // leaves 150.
      frameAccumulator += frameDelta - steps * 50;
      for (int step = 0; step < steps; step++)
      {
        // Input reaches the car only in a driving phase. Accelerate wins over brake when both are
        // held.
        if (((inputFlags & LEFT_PRESSED) != 0) && ((stateFlags & 0x1E00) != 0)) {
          StageLoader.playerCar.steerLeft(50L);
        }
        if (((inputFlags & RIGHT_PRESSED) != 0) && ((stateFlags & 0x1E00) != 0)) {
          StageLoader.playerCar.steerRight(50L);
        }
        if ((((inputFlags & GAME_A_PRESSED) != 0) || ((inputFlags & UP_PRESSED) != 0)) && ((stateFlags & 0x1E00) != 0)) {
          StageLoader.playerCar.accelerate(50L);
        } else if ((((inputFlags & GAME_B_PRESSED) != 0) || ((inputFlags & DOWN_PRESSED) != 0)) && ((stateFlags & 0x1E00) != 0)) {
          StageLoader.playerCar.brake(50L);
        }
        // Opponents run in solo and challenge driving, and receive the active camera position in
        // 4096-unit cells.
        if ((stateFlags & 0x600) != 0) {
          for (int i = 0; i < StageLoader.opponents.length; i++) {
            StageLoader.opponents[i].update(cameraTarget.x >> 12, cameraTarget.z >> 12);
          }
        }
        if ((stateFlags & 0x800) != 0) {
          for (int i = 0; i < StageLoader.effects.length; i++) {
            StageLoader.effects[i].update();
          }
        }
        if ((stateFlags & 0x1E00) != 0)
        {
          StageLoader.playerCar.update(50L);
          StageLoader.world.step(50L);
        }
        // The camera and pose playback also run in each step outside driving, so the intro orbit
        // and the replays keep moving.
        activeCamera.update(0L);
        applyBodyTransforms();
      }
      // The right soft-key icon shows pause while driving, play or retry once a result or replay
      // is showing, and a centred play icon during the intro.
      if ((stateFlags & 0x1E00) != 0) {
        graphics.drawImage(softKeyImages[1], screenWidth - 20, screenHeight - 18, 0);
      } else if ((stateFlags & 0x38) != 0) {
        if (StageLoader.currentScene.getResult() == StageGoal.RESULT_CLEARED) {
          graphics.drawImage(softKeyImages[2], screenWidth - 20, screenHeight - 18, 0);
        } else {
          graphics.drawImage(softKeyImages[3], screenWidth - 20, screenHeight - 18, 0);
        }
      } else if ((stateFlags & 0x2) != 0) {
        graphics.drawImage(softKeyImages[2], (screenWidth >> 1) - 5, screenHeight - 18, 0);
      }
    }
    else
    {
      // Paused frames skip updateRace, so the last rendered frame stays and two bars grow over it.
      // As pauseOffset goes 100, 50, 25, 12, 6, 3, 1, 0, the top bar's height is 20 minus the
      // offset: nothing is drawn while that is negative, and the bar reaches 20 once the offset is
      // 0.
      if ((stateFlags & 0x1E00) != 0)
      {
        graphics.setColor(9837593);
        graphics.fillRect(0, 0, screenWidth, 20 - pauseOffset);
        graphics.fillRect(0, screenHeight - 20 + pauseOffset, screenWidth, 20);
        graphics.setColor(16106753);
        graphics.drawLine(0, 20 - pauseOffset, screenWidth, 20 - pauseOffset);
        graphics.drawLine(0, screenHeight - 20 + pauseOffset, screenWidth, screenHeight - 20 + pauseOffset);
        graphics.drawImage(softKeyImages[2], screenWidth - 20, screenHeight - 18, 0);
        pauseOffset >>= 1;
      }
    }
    graphics.drawImage(softKeyImages[0], 10, screenHeight - 18, 0);
    // Fire moves from the intro to the countdown, or fires a boost during timed driving. Solo
    // driving has no boost.
    if ((inputFlags & FIRE_PRESSED) != 0)
    {
      if ((stateFlags & 0x2) != 0) {
        stateFlags = 4;
      }
      if ((stateFlags & 0x1C00) != 0) {
        StageLoader.playerCar.activateBoost();
      }
    }
    keyCooldown -= 1;
    // The left soft key leaves the race at once: to the lobby in ghost mode, and to the main menu
    // otherwise.
    if (((inputFlags & LEFT_SOFT_PRESSED) != 0) && (keyCooldown < 0))
    {
      if (StageLoader.stageMode == StageLoader.MODE_GHOST)
      {
        ((OnlineLobby)lobby).setState(4);
        navigator.setState(lobby);
      }
      else
      {
        navigator.setState(mainMenu);
      }
      return;
    }
    if (((inputFlags & RIGHT_SOFT_PRESSED) != 0) && (keyCooldown < 0))
    {
      // While driving, the right soft key toggles pause. Pausing resets pauseOffset so the bars
      // slide in again.
      if ((stateFlags & 0x1E00) != 0) {
        if (paused)
        {
          paused = false;
        }
        else
        {
          paused = true;
          pauseOffset = 100;
        }
      }
      // In the result and replay phases the right soft key moves on. Ghost runs send a cleared
      // time and recording to the lobby, or send a failure and open the garage. Other modes go to
      // the stage cutscene after a clear and to the garage otherwise.
      if ((stateFlags & 0x38) != 0)
      {
        if (StageLoader.stageMode == StageLoader.MODE_GHOST)
        {
          if (StageLoader.currentScene.getResult() == StageGoal.RESULT_CLEARED)
          {
            // The final exported frame is written as a marker before the recording's bytes are
            // handed to the lobby.
            bodies[0].writeFrameMarker(StageLoader.playerCar.exportFrame(matrixBuffer));
            ((OnlineLobby)lobby).setReplay(StageLoader.currentScene.getRemainingTime(), bodies[0].getData());
            ((OnlineLobby)lobby).setState(32);
            navigator.setState(lobby);
          }
          else
          {
            ((OnlineLobby)lobby).setReplay(-1L, null);
            ((OnlineLobby)lobby).setState(4);
            ((GarageScreen)garage).setFromMenu(true);
            navigator.setState(garage);
          }
          return;
        }
        if (StageLoader.currentScene.getResult() == StageGoal.RESULT_CLEARED)
        {
          ((Cutscene)cutscene).setMode(stage, false);
          navigator.setState(cutscene);
        }
        else
        {
          ((GarageScreen)garage).setFromMenu(false);
          navigator.setState(garage);
        }
        return;
      }
      keyCooldown = 10;
    }
    // The camera key swaps only the follow and top views; the orbit and replay cameras are left
    // alone.
    if (((inputFlags & GAME_D_PRESSED) != 0) && (keyCooldown < 0))
    {
      if (activeCamera == followCamera) {
        activeCamera = topCamera;
      } else if (activeCamera == topCamera) {
        activeCamera = followCamera;
      }
      keyCooldown = 10;
    }
  }
  
  /**
   * Checks goals, renders the 3D scene and draws the HUD for the current phase. It also changes
   * the phase on results, at the end of the countdown and at the end of the result banner. Any
   * exception is printed and the frame goes on.
   */
  private void updateRace()
  {
    try
    {
      // Goals run only in the timed modes. They use carPosition from the previous frame, because
      // the car's translation is read further down.
      if ((stateFlags & 0x1C00) != 0)
      {
        StageLoader.currentScene.update(totalTime, carPosition.x, carPosition.z);
        if ((StageLoader.currentScene.getResult() == StageGoal.RESULT_TIMED_OUT) || (StageLoader.currentScene.getResult() == StageGoal.RESULT_HIT))
        {
          stateFlags = 16;
          countdownMillis = 4000L;
        }
        if (StageLoader.currentScene.getResult() == StageGoal.RESULT_CLEARED)
        {
          // Only challenge and multi update progress (at least stage + 1) and best times. Ghost
          // clears go straight to phase 8.
          if ((stateFlags & 0xC00) != 0)
          {
            GameSave.progress = ((short)Math.max((short)(stage + 1), GameSave.progress));
            long time;
            // Multi stores the remaining time, while challenge stores the elapsed time (limit
            // minus remaining). A lower value replaces the best time, and so does any value when
            // the stored best is 0.
            if ((stateFlags & 0x800) != 0) {
              time = StageLoader.currentScene.getRemainingTime();
            } else {
              time = (((CheckpointRun)StageLoader.currentScene).getTimeLimit() - StageLoader.currentScene.getRemainingTime());
            }
            if ((GameSave.highScores[(stage - 1)] == 0L) || (time < GameSave.highScores[(stage - 1)])) {
              GameSave.highScores[(stage - 1)] = time;
            }
          }
          stateFlags = 8;
          countdownMillis = 4000L;
        }
      }
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      // The top camera is attached to the car model's current transform each frame.
      if (activeCamera == topCamera) {
        ((AttachedCamera)topCamera).setAttachTransform(StageLoader.models[0].getTransform());
      }
      // Intro and result orbit: circles the car at height 300 with radius 512 (the Util3D sine and
      // cosine are scaled by 4096 and shifted right by 3), with the angle advancing one unit every
      // 2 ms.
      if (activeCamera == orbitCamera)
      {
        ((OrbitCamera)orbitCamera).setPosition(carPosition.x + (Util3D.sin((int)(totalTime >> 1)) >> 3), 300, carPosition.z + (Util3D.cos((int)(totalTime >> 1)) >> 3));
        // The follow camera keeps tracking while unused, because the countdown switches to it.
        followCamera.update(0L);
      }
      renderer.bind(graphics);
      // Both vectors are refilled in place for the HUD, the opponents and the next goal check.
      cameraTarget = activeCamera.getPosition(cameraTarget);
      carPosition = StageLoader.models[0].getTranslation(carPosition);
      BackgroundScene.renderScene(activeCamera, renderer, effect);
      renderer.flush();
      // Stage goal geometry is skipped while solo driving (bit 512), which is the only phase solo
      // ever has.
      if ((stateFlags & 0x200) == 0) {
        StageLoader.currentScene.render(activeCamera, renderer, effect);
      }
      StageLoader.modelGroup.render(activeCamera, renderer, effect);
      // The player car is hidden in the top view, which is attached to it.
      if (activeCamera != topCamera) {
        StageLoader.playerCar.draw(activeCamera, renderer, effect);
      }
      renderer.flush();
      renderer.release(graphics);
      // Ghost driving shows the lobby's playerName and time, but only when both are set.
      if ((stateFlags & 0x1000) != 0)
      {
        graphics.setColor(16106753);
        if ((((OnlineLobby)lobby).playerName != null) && (((OnlineLobby)lobby).time != null))
        {
          graphics.drawString(((OnlineLobby)lobby).playerName, 10, screenHeight - 35, 0);
          graphics.drawString(((OnlineLobby)lobby).time, screenWidth - 45, screenHeight - 35, 0);
        }
      }
      // Timer in m:ss:hh form from the remaining time. For example, 83456 ms gives 1 minute, 83 -
      // 60 = 23 seconds and 8345 - 6000 - 2300 = 45 hundredths, so "1:23:45". It is shown in timed
      // driving and in the cleared phase.
      if ((stateFlags & 0x1C08) != 0)
      {
        int minutes = (int)StageLoader.currentScene.getRemainingTime() / 60000;
        int seconds = (int)StageLoader.currentScene.getRemainingTime() / 1000 - minutes * 60;
        int hundredths = (int)StageLoader.currentScene.getRemainingTime() / 10 - minutes * 6000 - 100 * seconds;
        String formatted = "" + minutes;
        if (seconds < 10) {
          formatted = formatted + ":" + "0" + seconds;
        } else {
          formatted = formatted + ":" + seconds;
        }
        if (hundredths < 10) {
          formatted = formatted + ":" + "0" + hundredths;
        } else {
          formatted = formatted + ":" + hundredths;
        }
        graphics.setColor(16106753);
        graphics.drawString(formatted, screenWidth - 45, 5, 0);
      }
      // Countdown: 4000 ms split into 3, 2, 1 and go images of 1000 ms each, drawn centred (anchor
      // 3). After that the phase becomes the driving bit of the stage mode.
      if ((stateFlags & 0x4) != 0)
      {
        activeCamera = followCamera;
        countdownMillis -= frameDelta;
        if (countdownMillis > 3000L) {
          graphics.drawImage(countdownImages[3], screenWidth / 2, screenHeight / 2, 3);
        } else if (countdownMillis > 2000L) {
          graphics.drawImage(countdownImages[2], screenWidth / 2, screenHeight / 2, 3);
        } else if (countdownMillis > 1000L) {
          graphics.drawImage(countdownImages[1], screenWidth / 2, screenHeight / 2, 3);
        } else if (countdownMillis > 0L) {
          graphics.drawImage(countdownImages[0], screenWidth / 2, screenHeight / 2, 3);
        } else {
          switch (StageLoader.stageMode)
          {
          case StageLoader.MODE_SOLO: 
            stateFlags = 512;
            break;
          case StageLoader.MODE_CHALLENGE: 
            stateFlags = 1024;
            break;
          case StageLoader.MODE_MULTI: 
            stateFlags = 2048;
            break;
          case StageLoader.MODE_GHOST: 
            stateFlags = 4096;
          }
        }
      }
      // Wrong-way blink in multi driving. countdownMillis is already at or below 0 when the
      // countdown ends, and the sign shows while it is below 0. Wrapping to 400 at -400 gives 400
      // ms off, then 400 ms on.
      if (((stateFlags & 0x800) != 0) && (!StageLoader.playerCar.isFacingForward()))
      {
        countdownMillis -= frameDelta;
        if (countdownMillis < 0L) {
          graphics.drawImage(oneWayImage, screenWidth / 2, screenHeight / 3, 3);
        }
        if (countdownMillis < -400L) {
          countdownMillis = 400L;
        }
      }
      // Minimap: world x and z are shifted by 2048, scaled by 9/4096 into map pixels and clamped
      // at 0. A 54x54 window is drawn from that point, with the car dot near its centre. Example:
      // x = 0 gives 2048 * 9/4096 = 4.5, so column 4.
      if ((stateFlags & 0x1E00) != 0)
      {
        // minimap: world coordinates scaled to map pixels
        int mapX = (int)Math.max((carPosition.x + 2048.0F) * 0.0021972656F, 0.0F);
        int mapY = (int)Math.max((carPosition.z + 2048.0F) * 0.0021972656F, 0.0F);
        graphics.drawRegion(mapImage, mapX, mapY, 54, 54, 0, 0, 0, 20);
        graphics.setColor(16106753);
        graphics.drawRect(0, 0, 54, 54);
        graphics.fillRect(25, 25, 4, 4);
        if ((stateFlags & 0x1C00) != 0)
        {
          // In challenge the markers turn blue when a single checkpoint remains, and are red
          // otherwise.
          if ((stateFlags & 0x400) != 0)
          {
            if (StageLoader.currentScene.getRemainingCount() == 1) {
              graphics.setColor(0, 0, 255);
            } else {
              graphics.setColor(255, 0, 0);
            }
          }
          else {
            graphics.setColor(255, 0, 0);
          }
          // Vertices hold x, y and z per point, and markers are placed relative to the window. A
          // point outside the window becomes an arrow on the nearest edge or a wedge in the
          // corner, and a point inside becomes a 4x4 square.
          for (int t = 0; t < StageLoader.currentScene.getVertices().length / 3; t++)
          {
            int x = -mapX + 29 + (int)(StageLoader.currentScene.getVertices()[(3 * t)] * 0.0021972656F);
            int y = -mapY + 29 + (int)(StageLoader.currentScene.getVertices()[(3 * t + 2)] * 0.0021972656F);
            if ((x < 0) && (y >= 0) && (y <= 54)) {
              graphics.fillTriangle(0, y, 6, y - 4, 6, y + 4);
            } else if ((y < 0) && (x >= 0) && (x <= 54)) {
              graphics.fillTriangle(x, 0, x - 4, 6, x + 4, 6);
            } else if ((x > 54) && (y >= 0) && (y <= 54)) {
              graphics.fillTriangle(54, y, 48, y - 4, 48, y + 4);
            } else if ((y > 54) && (x >= 0) && (x <= 54)) {
              graphics.fillTriangle(x, 54, x - 4, 48, x + 4, 48);
            } else if ((x < 0) && (y < 0)) {
              graphics.fillTriangle(0, 0, 0, 6, 6, 0);
            } else if ((x > 54) && (y < 0)) {
              graphics.fillTriangle(48, 0, 54, 0, 54, 6);
            } else if ((x < 0) && (y > 54)) {
              graphics.fillTriangle(0, 54, 0, 48, 6, 54);
            } else if ((x > 54) && (y > 54)) {
              graphics.fillTriangle(54, 54, 48, 54, 54, 48);
            } else {
              graphics.fillRect(x, y, 4, 4);
            }
          }
        }
        // One nitro icon per boost charge, laid out right to left 15 px apart.
        for (int n = 1; n < StageLoader.playerCar.getBoostCharges() + 1; n++) {
          graphics.drawImage(nitroImage, screenWidth - 15 * n, 20, 0);
        }
      }
      // Challenge HUD: one checkpoint icon per remaining checkpoint, and buttons[2] while the run
      // is flashing.
      if ((stateFlags & 0x400) != 0)
      {
        for (int l = 1; l < StageLoader.currentScene.getRemainingCount() + 1; l++) {
          graphics.drawImage(checkpointImage, screenWidth - 23 * l, screenHeight - 40, 0);
        }
        if (((CheckpointRun)StageLoader.currentScene).isFlashing()) {
          buttons[2].draw();
        }
      }
      // Result banners run for 4000 ms on the orbit camera. Multi and ghost then rewind every
      // recorder and switch to replay (32) on the start camera. Challenge stays in the result
      // phase with no banner until a soft key leaves.
      if ((stateFlags & 0x8) != 0)
      {
        activeCamera = orbitCamera;
        countdownMillis -= frameDelta;
        if (countdownMillis > 0L)
        {
          buttons[0].draw();
        }
        else if ((StageLoader.stageMode == StageLoader.MODE_MULTI) || (StageLoader.stageMode == StageLoader.MODE_GHOST))
        {
          for (int i = 0; i < bodies.length; i++) {
            bodies[i].rewind();
          }
          stateFlags = 32;
          activeCamera = startCamera;
          countdownMillis = 4000L;
          return;
        }
      }
      else if ((stateFlags & 0x10) != 0)
      {
        activeCamera = orbitCamera;
        countdownMillis -= frameDelta;
        if (countdownMillis > 0L)
        {
          // A hit shows buttons[3], and a timeout shows buttons[1].
          if (StageLoader.currentScene.getResult() == StageGoal.RESULT_HIT) {
            buttons[3].draw();
          } else {
            buttons[1].draw();
          }
        }
        else if ((StageLoader.stageMode == StageLoader.MODE_MULTI) || (StageLoader.stageMode == StageLoader.MODE_GHOST))
        {
          for (int i = 0; i < bodies.length; i++) {
            bodies[i].rewind();
          }
          stateFlags = 32;
          activeCamera = startCamera;
          countdownMillis = 4000L;
          return;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Called once per 50 ms step. It records poses during ghost or multi driving, and plays
   * recordings back onto models: the ghost opponent during ghost driving, or every body in the
   * replay phase.
   */
  private void applyBodyTransforms()
  {
    if ((stateFlags & 0x1000) != 0)
    {
      // Ghost driving records the player on every step and moves model 1 to the matching frame of
      // the loaded recording. A frame with -1000 in entry 10 is skipped, so the model stays where
      // it was.
      bodies[0].recordFrame(StageLoader.playerCar.exportFrame(matrixBuffer));
      if (bodies[1].hasData())
      {
        matrixBuffer = bodies[1].interpolateFrame(matrixBuffer);
        if (matrixBuffer[10] != -1000.0F)
        {
          // Rotation floats become Micro3D fixed point with 4096 as 1.0, so 0.5 becomes 2048.
          // Entries fill the matrix column by column, and the translation in entries 9-11 is
          // copied unscaled.
          transform.m00 = ((int)(4096.0F * matrixBuffer[0]));
          transform.m10 = ((int)(4096.0F * matrixBuffer[1]));
          transform.m20 = ((int)(4096.0F * matrixBuffer[2]));
          transform.m01 = ((int)(4096.0F * matrixBuffer[3]));
          transform.m11 = ((int)(4096.0F * matrixBuffer[4]));
          transform.m21 = ((int)(4096.0F * matrixBuffer[5]));
          transform.m02 = ((int)(4096.0F * matrixBuffer[6]));
          transform.m12 = ((int)(4096.0F * matrixBuffer[7]));
          transform.m22 = ((int)(4096.0F * matrixBuffer[8]));
          transform.m03 = ((int)matrixBuffer[9]);
          transform.m13 = ((int)matrixBuffer[10]);
          transform.m23 = ((int)matrixBuffer[11]);
          StageLoader.models[1].setTransform(transform);
        }
      }
    }
    // Multi driving records the player into bodies[0] and effect i into bodies[i + 1], matching
    // the recorders made in load.
    if ((stateFlags & 0x800) != 0)
    {
      bodies[0].recordFrame(StageLoader.playerCar.exportFrame(matrixBuffer));
      for (int i = 0; i < StageLoader.effects.length; i++) {
        bodies[(i + 1)].recordFrame(StageLoader.effects[i].exportFrame(matrixBuffer));
      }
    }
    // Replay phase. The two branches differ only in how many recorders they play: models.length
    // for ghost, and effects.length + 1 otherwise.
    if ((stateFlags & 0x20) != 0) {
      if (StageLoader.stageMode == StageLoader.MODE_GHOST)
      {
        for (int i = 0; i < StageLoader.models.length; i++)
        {
          matrixBuffer = bodies[i].interpolateFrame(matrixBuffer);
          // When the player's recording runs out, every recorder rewinds, so the replay loops from
          // the start with all bodies in step.
          if ((i == 0) && (matrixBuffer[10] == -1000.0F))
          {
            for (int j = 0; j < StageLoader.models.length; j++) {
              bodies[j].rewind();
            }
            matrixBuffer = bodies[i].interpolateFrame(matrixBuffer);
          }
          if (matrixBuffer[10] != -1000.0F)
          {
            transform.m00 = ((int)(4096.0F * matrixBuffer[0]));
            transform.m10 = ((int)(4096.0F * matrixBuffer[1]));
            transform.m20 = ((int)(4096.0F * matrixBuffer[2]));
            transform.m01 = ((int)(4096.0F * matrixBuffer[3]));
            transform.m11 = ((int)(4096.0F * matrixBuffer[4]));
            transform.m21 = ((int)(4096.0F * matrixBuffer[5]));
            transform.m02 = ((int)(4096.0F * matrixBuffer[6]));
            transform.m12 = ((int)(4096.0F * matrixBuffer[7]));
            transform.m22 = ((int)(4096.0F * matrixBuffer[8]));
            transform.m03 = ((int)matrixBuffer[9]);
            transform.m13 = ((int)matrixBuffer[10]);
            transform.m23 = ((int)matrixBuffer[11]);
            StageLoader.models[i].setTransform(transform);
          }
        }
        // Every 4000 ms the view cycles from start to pan, front and rear, then back to start.
        countdownMillis -= frameDelta;
        if (countdownMillis < 0L)
        {
          countdownMillis = 4000L;
          if (activeCamera == startCamera) {
            activeCamera = panCamera;
          } else if (activeCamera == panCamera) {
            activeCamera = frontCamera;
          } else if (activeCamera == frontCamera) {
            activeCamera = rearCamera;
          } else if (activeCamera == rearCamera) {
            activeCamera = startCamera;
          }
        }
        ((OrbitCamera)panCamera).setPosition((carPosition.x + 2048 >> 12 << 12) + 512, 300, (carPosition.z + 2048 >> 12 << 12) + 512);
        // The pan camera has just been placed in the 4096-unit cell holding the car, plus 512. For
        // example, x = 5000 gives (7048 >> 12) << 12 = 4096, plus 512 = 4608, so the camera stays
        // put until the car changes cell. The chase cameras update on every step, so any of them
        // can take over.
        startCamera.update(0L);
        frontCamera.update(0L);
        rearCamera.update(0L);
      }
      else
      {
        // Same playback and camera cycle, run over the player and every effect.
        for (int i = 0; i < StageLoader.effects.length + 1; i++)
        {
          matrixBuffer = bodies[i].interpolateFrame(matrixBuffer);
          if ((i == 0) && (matrixBuffer[10] == -1000.0F))
          {
            for (int j = 0; j < StageLoader.effects.length + 1; j++) {
              bodies[j].rewind();
            }
            matrixBuffer = bodies[i].interpolateFrame(matrixBuffer);
          }
          if (matrixBuffer[10] != -1000.0F)
          {
            transform.m00 = ((int)(4096.0F * matrixBuffer[0]));
            transform.m10 = ((int)(4096.0F * matrixBuffer[1]));
            transform.m20 = ((int)(4096.0F * matrixBuffer[2]));
            transform.m01 = ((int)(4096.0F * matrixBuffer[3]));
            transform.m11 = ((int)(4096.0F * matrixBuffer[4]));
            transform.m21 = ((int)(4096.0F * matrixBuffer[5]));
            transform.m02 = ((int)(4096.0F * matrixBuffer[6]));
            transform.m12 = ((int)(4096.0F * matrixBuffer[7]));
            transform.m22 = ((int)(4096.0F * matrixBuffer[8]));
            transform.m03 = ((int)matrixBuffer[9]);
            transform.m13 = ((int)matrixBuffer[10]);
            transform.m23 = ((int)matrixBuffer[11]);
            StageLoader.models[i].setTransform(transform);
          }
        }
        countdownMillis -= frameDelta;
        if (countdownMillis < 0L)
        {
          countdownMillis = 4000L;
          if (activeCamera == startCamera) {
            activeCamera = panCamera;
          } else if (activeCamera == panCamera) {
            activeCamera = frontCamera;
          } else if (activeCamera == frontCamera) {
            activeCamera = rearCamera;
          } else if (activeCamera == rearCamera) {
            activeCamera = startCamera;
          }
        }
        ((OrbitCamera)panCamera).setPosition((carPosition.x + 2048 >> 12 << 12) + 512, 300, (carPosition.z + 2048 >> 12 << 12) + 512);
        startCamera.update(0L);
        frontCamera.update(0L);
        rearCamera.update(0L);
      }
    }
  }
}
