import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import engine.Camera;
import engine.SceneNode;

/**
 * Timed run over point-sprite segments. A segment is cleared when the cursor comes within 500
 * units of it on x and z. The last segment is shown and tested only after all others. The cursor
 * within the same range of the police node ends the run with a hit.
 */
public class CheckpointRun extends StageGoal
{
   // shape ids, indices into SPRITE_PARAMS
   public static final int SHAPE_0=0;
   public static final int SHAPE_1=1;
   public static final int SHAPE_2=2;
   public static final int SHAPE_3=3;
   public static final int SHAPE_4=4;
   public static final int SHAPE_5=5;
   public static final int SHAPE_6=6;
   
   // Point sprite parameters of each shape
   private static final int[][] UV_RECTS=new int[][]{
      {200,200,0,147,205,163,221,0},
      {200,200,0,129,188,145,204,0},
      {200,200,0,129,205,145,221,0},
      {200,200,0,129,222,145,238,0},
      {200,200,0,147,222,163,238,0},
      {200,200,0,129,239,145,255,0},
      {200,200,0,147,239,163,255,0}
   };
   // Empty normal and color data
   private static final int[] ZERO_ARRAY=new int[]{0};
   
   // Sprite parameters of the segments currently shown
   private int[] segmentRects;
   
   // Game states
   private static final short STATE_START=0;
   private static final short STATE_WAIT=1;
   private static final short STATE_LAST=2;
   private static final short STATE_EXPIRED=3;
   private static final short STATE_HIT=4;
   private short state=STATE_START;
   
   // Current time, duration, etc.
   private long startTime;
   private long currentTime;
   private long timeLimit;
   private long lastHitTime;
   
   // Unused.
   private int counter=0;
   
   // Number of segments (tuples in segmentData)
   private short segmentCount;
   // The number of segments we have cleared thus far.
   private short clearedCount;
   // Segments arranged as tuples {shape, x, z, ...}
   private int[] segmentData;
   
   // Vertex positions (x, y, z) of the segments currently shown
   private int[] vertices;
   
   // Set for a while after a segment has been cleared
   private boolean flashing;
   
   // Segments that have been cleared
   private boolean[] cleared;
   
   private Texture texture;
   
   private SceneNode police;
   private Vector3D pointer=new Vector3D();
   
   /**
      Creates a checkpoint run with given time limit, segments and texture.
   
      @param limit the total time limit for clearing all segments
      @param segments tuples of shape id, x and z
      @param tex the texture of this object
   */
   public CheckpointRun(long limit, int[] segments, Texture tex,
      SceneNode police)
   {
      // segments needs at least one {shape, x, z} tuple; with none, the buffer sizes below turn
      // negative.
      timeLimit=limit;
      segmentData=segments;
      segmentCount=(short) (segments.length/3);
      // Both buffers leave out the last segment.
      vertices=new int[3*segmentCount-3];
      segmentRects=new int[8*segmentCount-8];
      
      // All segments except the last one are shown first.
      for(int i=0;i<(segments.length/3)-1;i++) {
         vertices[3*i]=segments[3*i+1];
         vertices[3*i+1]=0;
         vertices[3*i+2]=segments[3*i+2];
      }
      for(int i=0;i<segmentCount-1;i++) {
         segmentRects[8*i]=UV_RECTS[segments[3*i]][0];
         segmentRects[8*i+1]=UV_RECTS[segments[3*i]][1];
         segmentRects[8*i+2]=UV_RECTS[segments[3*i]][2];
         segmentRects[8*i+3]=UV_RECTS[segments[3*i]][3];
         segmentRects[8*i+4]=UV_RECTS[segments[3*i]][4];
         segmentRects[8*i+5]=UV_RECTS[segments[3*i]][5];
         segmentRects[8*i+6]=UV_RECTS[segments[3*i]][6];
         segmentRects[8*i+7]=UV_RECTS[segments[3*i]][7];
      }
      
      texture=tex;
      
      this.police=police;
      
      // None have been cleared yet.
      cleared=new boolean[segmentCount];
      for(int i=0;i<segmentCount;i++) {
         cleared[i]=false;
      }
      clearedCount=0;
      flashing=false;
   }
   
   /**
    * Remaining time is timeLimit minus elapsed time, e.g. a 60000 limit started at 1000 runs out
    * at 61000. Results come from the counts and the clock, so clearing the last segment needs no
    * state change.
    */
   public short getResult()
   {
      // hit!
      if(state==STATE_HIT) {
         return StageGoal.RESULT_HIT;
      }
      // running
      else if(((timeLimit-currentTime)+startTime)>0&&segmentCount-clearedCount>0) {
         return StageGoal.RESULT_RUNNING;
      }
      // cleared
      else if(((timeLimit-currentTime)+startTime)>0&&segmentCount-clearedCount<=0) {
         return StageGoal.RESULT_CLEARED;
      }
      // time out
      else if(((timeLimit-currentTime)+startTime)<=0&&segmentCount-clearedCount>0) {
         return StageGoal.RESULT_TIMED_OUT;
      }
      return StageGoal.RESULT_RUNNING;
   }
   
   /**
    * STATE_START only records the start time. Nothing is tested until the next call.
    */
   public void update(long time, int x, int y)
   {
      switch(state) {
         case STATE_START:
            currentTime=time;
            startTime=time;
            lastHitTime=startTime;
            state=STATE_WAIT;
            break;
         case STATE_WAIT:
            currentTime=time;
            
            // The cursor's y is compared with the segment's z.
            
            for(int seg=0;seg<segmentCount-1;seg++) {
            
               // check for an intersection at (x,z=y)
               if(!cleared[seg]) {
                  // Only segments before the last are tested here. A hit rebuilds both buffers
                  // from the uncleared segments in their original order, 3 and 8 values each.
                  if(Math.abs(x-segmentData[(3*seg)+1])<500&&Math
                        .abs(y-segmentData[(3*seg)+2])<500) {
                     ++clearedCount;
                     flashing=true;
                     lastHitTime=time;
                     cleared[seg]=true;
                     
                     // resize vertex buffer, sprite parameter buffer
                     vertices=new int[3*((segmentCount-clearedCount)-1)];
                     segmentRects=new int[8*((segmentCount-clearedCount)-1)];
                     
                     int vi=0;
                     int ri=0;
                     for(int other=0;other<(segmentCount-1);other++) {
                        if(!cleared[other]) {
                           vertices[vi++]=segmentData[(3*other)+1];
                           vertices[vi++]=0;
                           vertices[vi++]=segmentData[(3*other)+2];
                           
                           segmentRects[ri++]=UV_RECTS[segmentData[(3*other)]][0];
                           segmentRects[ri++]=UV_RECTS[segmentData[(3*other)]][1];
                           segmentRects[ri++]=UV_RECTS[segmentData[(3*other)]][2];
                           segmentRects[ri++]=UV_RECTS[segmentData[(3*other)]][3];
                           segmentRects[ri++]=UV_RECTS[segmentData[(3*other)]][4];
                           segmentRects[ri++]=UV_RECTS[segmentData[(3*other)]][5];
                           segmentRects[ri++]=UV_RECTS[segmentData[(3*other)]][6];
                           segmentRects[ri++]=UV_RECTS[segmentData[(3*other)]][7];
                        }
                     }
                  }
               }
            }
            
            // Stop flashing 2s after the last hit.
            if(time-lastHitTime>2000) flashing=false;
            
            // Check timer
            if(((timeLimit-currentTime)+startTime)<=0) state=STATE_EXPIRED;
            // only the last segment left?
            if(clearedCount==segmentCount-1) {
               
               // show only the last segment
               vertices=new int[3];
               segmentRects=new int[8];
               
               // Reached on the call that clears the next to last segment. From then on only the
               // last tuple is shown.
               vertices[0]=segmentData[(3*(segmentCount-1))+1];
               vertices[1]=0;
               vertices[2]=segmentData[(3*(segmentCount-1))+2];
               
               segmentRects[0]=UV_RECTS[segmentData[(3*(segmentCount-1))]][0];
               segmentRects[1]=UV_RECTS[segmentData[(3*(segmentCount-1))]][1];
               segmentRects[2]=UV_RECTS[segmentData[(3*(segmentCount-1))]][2];
               segmentRects[3]=UV_RECTS[segmentData[(3*(segmentCount-1))]][3];
               segmentRects[4]=UV_RECTS[segmentData[(3*(segmentCount-1))]][4];
               segmentRects[5]=UV_RECTS[segmentData[(3*(segmentCount-1))]][5];
               segmentRects[6]=UV_RECTS[segmentData[(3*(segmentCount-1))]][6];
               segmentRects[7]=UV_RECTS[segmentData[(3*(segmentCount-1))]][7];
               
               // last segment
               state=STATE_LAST;
            }
            
            // Cursor over the scene node counts as a hit
            pointer=police.getTranslation(pointer);
            // Checked after the timer and last-segment steps, so a hit overrides STATE_EXPIRED or
            // STATE_LAST set earlier in this call. STATE_LAST likewise overrides an expiry set
            // just above.
            if(Math.abs(x-pointer.x)<500&&Math.abs(y-pointer.z)<500) {
               state=STATE_HIT;
            }
            
            break;
         case STATE_LAST:
            // Clearing the last segment only raises clearedCount. The state stays STATE_LAST until
            // expiry or a hit.
            currentTime=time;
            // check for last seg
            if(!cleared[segmentCount-1]&&Math.abs(x-segmentData[(3*(segmentCount-1))+1])<500&&Math
                  .abs(y-segmentData[(3*(segmentCount-1))+2])<500) {
               ++clearedCount;
               flashing=true;
               lastHitTime=time;
               cleared[segmentCount-1]=true;
            }
            // Stop flashing 2s after the last hit.
            if(time-lastHitTime>2000) flashing=false;
            // Check timer
            if(((timeLimit-currentTime)+startTime)<=0) state=STATE_EXPIRED;
            
            // Cursor over the scene node counts as a hit
            pointer=police.getTranslation(pointer);
            if(Math.abs(x-pointer.x)<500&&Math.abs(y-pointer.z)<500) {
               state=STATE_HIT;
            }
            
            break;
         // STATE_EXPIRED and STATE_HIT end updates. currentTime stops, so the remaining time stays
         // frozen.
         default:
            break;
      }
   }
   
   public int getRemainingCount()
   {
      return (segmentCount-clearedCount);
   }
   
   /**
    * Negative once the limit has passed.
    */
   public long getRemainingTime()
   {
      return ((timeLimit-currentTime)+startTime);
   }
   
   public boolean isFlashing()
   {
      return flashing;
   }
   
   public void render(Camera camera, Graphics3D graphics3D, Effect3D effect3D)
   {
      // Bob all segments up and down over time.
      for(int k=0;k<(vertices.length/3);k++) {
         // Every shown segment gets the same height, so they bob together. It is set each frame
         // because hits replace the buffer.
         vertices[(3*k)+1]=(Util3D.sin((int) (currentTime<<1))>>5)+250;
      }
      
      // primitive type and data flags
      int attributes=83894288;
      
      camera.layout.setAffineTrans(camera.transform);

      // The sprite count comes from vertices, so vertices and segmentRects must always be rebuilt
      // together, 3 and 8 values per sprite.
      graphics3D.renderPrimitives(texture, 0, 0,
         camera.layout, effect3D, attributes, (vertices.length/3),
         vertices, ZERO_ARRAY, segmentRects, ZERO_ARRAY);
   }
   
   /**
    * Returns the live buffer, which is replaced on each hit.
    */
   public int[] getVertices()
   {
      return vertices;
   }
   
   public long getTimeLimit()
   {
      return timeLimit;
   }
}
