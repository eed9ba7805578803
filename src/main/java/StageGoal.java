/*
 * Contract for a stage objective: update it each frame with a time and an x,y position, read its
 * state as one of the four RESULT codes, query remaining count and time, and render it.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import engine.Camera;

public abstract class StageGoal
{
   public static final short RESULT_RUNNING=0;
   public static final short RESULT_CLEARED=1;
   public static final short RESULT_TIMED_OUT=2;
   public static final short RESULT_HIT=3;
   
   public abstract short getResult();
   
   public abstract void update(long time, int x, int y);
   
   public abstract int getRemainingCount();
   
   public abstract int[] getVertices();
   
   public abstract long getRemainingTime();
   
   public abstract void render(Camera camera, Graphics3D graphics3D,
      Effect3D effect3D);
      
}
