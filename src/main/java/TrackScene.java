/*
 * Builds a single-car track level from four-int tile records in the same way as the race level.
 * Each tile becomes a textured quad and a collision box; the quads are chained into one scene tree
 * and the boxes are given to the particle system. The clock runs in update until getResult records
 * an outcome, which is either the car reaching the target position or the kart finishing its
 * course.
 */
import app.collision.BoxBoundary;
import app.collision.Constraint;
import app.collision.Kart;
import app.collision.ParticleSystem;
import engine.Camera;
import engine.MirroredTextureQuad;
import engine.SceneNode;
import engine.TextureQuad;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

// Manages the scene tree
public class TrackScene extends StageGoal {

    private SceneNode combined;  // The root of the graphical hierarchy for this level
    private Constraint[] boundaries;
    private long elapsed = 0,  lastTime = 0;
    private boolean firstFrame = true;
    private long frameCount;
    private int[] outputBuffer = null;
    private SceneNode carNode = null;
    /**
     * Only indices 3 and 5 are read, as the target x and z.
     */
    private int[] targetPos;
    private Kart kart = null;

    private short state = 0;

    public TrackScene(int[] targetPos, int[] trackData, Texture rTex, SceneNode car, Kart kart, ParticleSystem particles) {
        lastTime = 0;
        elapsed = 0;
        firstFrame = true;

        this.targetPos = targetPos;
        this.carNode = car;
        this.kart = kart;

        // Holds the car's x, y and z; y stays 0.
        outputBuffer = new int[3];
        for (int i = 0; i < outputBuffer.length; i++) {
            outputBuffer[i] = 0;
        }

        // Tiles are four ints each (orientation, mirror flag, grid x, grid z); integer division
        // ignores any trailing ints of trackData.
        SceneNode[] nodes = new SceneNode[trackData.length / 4];
        boundaries = new Constraint[trackData.length / 4];
        for (int i = 0; i < nodes.length; i++) {
            if (trackData[4 * i + 1] == 0) {
                nodes[i] = new MirroredTextureQuad(rTex, 3000);
            } else {
                nodes[i] = new TextureQuad(rTex, 3000);
            }

            int rot = 0;
            switch (trackData[4 * i]) {
                case 0:
                    rot = 0;
                    break;
                case 1:
                    rot = 3072;
                    break;
                case 2:
                    rot = 2048;
                    break;
                case 3:
                    rot = 1024;
                    break;
            }

            // Grid coordinates scale by 4096, so tile (1, 2) sits at x 4096, z 8192. Orientations
            // 1, 2 and 3 turn the tile by 3072, 2048 and 1024.
            nodes[i].setPose(4096 * trackData[4 * i + 2], 0, 4096 * trackData[4 * i + 3], 0, rot, 0);

            switch (trackData[4 * i]) {
                case 0:
                    boundaries[i] = new BoxBoundary(438.857f, 2048f, -2048f, 2048f);
                    break;
                case 1:
                    boundaries[i] = new BoxBoundary(-2048f, 2048f, 438.857f, 2048f);
                    break;
                case 2:
                    boundaries[i] = new BoxBoundary(-2048f, -438.857f, -2048f, 2048f);
                    break;
                case 3:
                    boundaries[i] = new BoxBoundary(-2048f, 2048f, -2048f, -438.857f);
                    break;
            }

            boundaries[i].move(4096 * trackData[4 * i + 2], 4096 * trackData[4 * i + 3]);
        }


        // The return value of addChild becomes the root at each step.
        combined = nodes[0];
        for (int i = 1; i < nodes.length; i++) {
            combined = combined.addChild(nodes[i]);
        }

        particles.setConstraints(boundaries);

    }

    public int[] getVertices() {
        outputBuffer[0] = carNode.getX();
        outputBuffer[2] = carNode.getZ();
        return outputBuffer;
    }

    public int getRemainingCount() {
        return 1;
    }

    // Returns the elapsed race time
    public long getRemainingTime() {
        return elapsed;
    }

    // Check if the level has been completed, with success or failure
    public short getResult() {

        if (state != 1) {

            // The car reaches the target when it is within 1000 units on both axes: with target x
            // 8192 and car x 7500 the gap is 692, so it counts if z is also close. Once state is 1
            // this check is skipped, and state 2 blocks the kart check, so the first outcome
            // sticks.
            if (Math.abs(targetPos[3] - carNode.getX()) < 1000 && Math.abs(targetPos[5] - carNode.getZ()) < 1000) {
                state = 2;
            }

        }

        if (state != 2) {

            if (kart.isCourseDone()) {
                state = 1;
            }

        }

        // Unlike the race scene, the state is returned whether or not the kart is done.
        return state;
    }

    public void render(Camera cam, Graphics3D g3D, Effect3D ef3D) {
        combined.render(cam, g3D, ef3D);
    }

    public void update(long time, int x, int y) {
        // On the first update only the time is recorded, so no time is added on that step.
        if (firstFrame) {
            firstFrame = false;
            lastTime = time;
            frameCount = 0;
        }
        MirroredTextureQuad.animate();
        TextureQuad.animate();
        // The clock stops once getResult has set a non-zero state.
        if (state == 0) {
            elapsed += time - lastTime;
        }
        lastTime = time;
        frameCount++;
    }
}
