/*
 * Builds and draws the fixed backdrop of a race: a skybox textured from its own bitmap, a track
 * model shown through three AnimatedFigure nodes that share one Figure, and the TileMap handed in.
 * Everything lives in static fields, so the constructor must run before renderScene, which draws
 * these pieces in the same order each frame.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import app.collision.TileMap;
import engine.AnimatedFigure;
import engine.Camera;
import engine.FigureNode;
import engine.SceneNode;

public final class BackgroundScene {
   public static TileMap gameState;
   public static Texture[] textures;
   private static SceneNode skyboxRenderer;
   private static Texture backgroundTexture;
   private static SceneNode[] trackRenderers;

   public BackgroundScene(TileMap g, Texture[] t) {
      gameState = g;
      textures = t;

      try {
         Figure skyboxFigure = new Figure("/data/skybox.mbac");
         backgroundTexture = new Texture("/data/back_ground.bmp", true);
         skyboxFigure.setTexture(backgroundTexture);
         skyboxRenderer = new FigureNode(skyboxFigure);
         Figure bahnFigure = new Figure("/data/bahn.mbac");
         // The track figure takes the second texture passed in, so t needs at least two entries.
         bahnFigure.setTexture(t[1]);
         trackRenderers = new SceneNode[3];
         trackRenderers[0] = new AnimatedFigure(bahnFigure, 1000, 0.0F);
         trackRenderers[1] = new AnimatedFigure(bahnFigure, 1000, 0.036F);
         trackRenderers[2] = new AnimatedFigure(bahnFigure, 1000, 0.072F);
         // Slot 0 is reassigned to whatever addChild returns, and renderScene updates and draws
         // only slot 0.
         trackRenderers[0] = trackRenderers[0].addChild(trackRenderers[1]);
         trackRenderers[0] = trackRenderers[0].addChild(trackRenderers[2]);
      } catch (Exception e) {
         ;
      }

   }

   public static void renderScene(Camera cam, Graphics3D g3d, Effect3D eff) {
      skyboxRenderer.render(cam, g3d, eff);
      // The skybox is flushed on its own before the track and course are queued over it.
      g3d.flush();
      trackRenderers[0].update(0L);
      trackRenderers[0].render(cam, g3d, eff);
      gameState.render(cam, g3d, eff);
   }

}
