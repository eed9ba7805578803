/*
 * Builds and runs a race level against computer walkers. trackData is read as four ints per tile:
 * orientation 0 to 3, a mirror flag, and grid x and z. Each tile becomes a textured quad and a
 * collision box spaced 4096 units apart; the quads are chained into one scene tree and the boxes
 * are handed to the particle system. Start and goal figures load once into static arrays and are
 * animated each frame. update paces the walkers against the kart and advances the clock, while
 * getResult decides the outcome and so stops the clock.
 */
import app.collision.BoxBoundary;
import app.collision.Constraint;
import app.collision.Kart;
import app.collision.ParticleSystem;
import app.collision.Walker;
import engine.Camera;
import engine.MirroredTextureQuad;
import engine.SceneNode;
import engine.TexturedFigure;
import engine.TextureQuad;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

// Manages the scene tree
public class RaceScene extends StageGoal {

    private SceneNode sceneRoot;  // The root of the graphical hierarchy for this level
    /**
     * Static, so the start and goal models and their animations load once and are shared by every
     * RaceScene; only the texture is set again per instance.
     */
    private static Figure[] figures = null;
    private static ActionTable[] actionTables = null;
    private Constraint[] boundaries;
    private long elapsedTime = 0,  lastTime = 0;
    private long startFrame = 0,  goalFrame = 0;
    private boolean firstFrame = true;
    /**
     * Three ints per walker for x, y and z; y is zeroed here and never written.
     */
    private int[] outputBuffer = null;
    private Walker[] walkers = null;
    private Kart kart = null;

    private short state = 0;

    public RaceScene(int[] trackData, int[] figurePositions, Texture rTex, Walker[] walker, Kart kart, ParticleSystem particles) {
        lastTime = 0;
        elapsedTime = 0;
        firstFrame = true;

        this.walkers = walker;
        this.kart = kart;

        outputBuffer = new int[walkers.length * 3];
        for (int i = 0; i < outputBuffer.length; i++) {
            outputBuffer[i] = 0;
        }

        // Integer division drops any trailing ints of trackData that do not make up a full
        // four-int tile.
        SceneNode[] nodes = new SceneNode[trackData.length / 4];
        try {
            if (figures == null) {
                figures = new Figure[2];

                figures[0] = new Figure("/data/start.mbac");
                figures[1] = new Figure("/data/ziel.mbac");
            }
            if (actionTables == null) {
                actionTables = new ActionTable[2];

                actionTables[0] = new ActionTable("/data/start.mtra");
                actionTables[1] = new ActionTable("/data/ziel.mtra");
            }
            figures[0].setTexture(rTex);
            figures[1].setTexture(rTex);

        } catch (Exception e) {
        }


        boundaries = new Constraint[trackData.length / 4];
        for (int i = 0; i < nodes.length; i++) {
            // Mirror flag 0 selects the mirrored quad; any other value selects the plain one.
            if (trackData[4 * i + 1] == 0) {
                nodes[i] = new MirroredTextureQuad(rTex, 3000);
            } else {
                nodes[i] = new TextureQuad(rTex, 3000);
            }

            int rot = 0;
            // Orientations 1, 2 and 3 map to 3072, 2048 and 1024, which are quarter steps of 4096
            // going the other way round.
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

            // Grid coordinates are scaled by 4096, so tile (2, 3) is posed at x 8192, z 12288.
            nodes[i].setPose(4096 * trackData[4 * i + 2], 0, 4096 * trackData[4 * i + 3], 0, rot, 0);

            // The same box is placed per orientation. Its ±2048 limits are half the 4096 grid
            // step, and it has one edge at ±438.857 on the side set by the orientation.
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


        // The node returned by addChild is kept as the root, so the root is reassigned at each
        // step as the chain grows.
        sceneRoot = nodes[0];
        for (int i = 1; i < nodes.length; i++) {
            sceneRoot = sceneRoot.addChild(nodes[i]);
        }

        SceneNode startPoint = new TexturedFigure(figures[0], 4096);
        SceneNode goalPoint = new TexturedFigure(figures[1], 4096);

        // figurePositions holds x, z and rotation for the start figure, then the same three for
        // the goal figure.
        startPoint.setPose(figurePositions[0], 0, figurePositions[1], 0, figurePositions[2], 0);
        goalPoint.setPose(figurePositions[3], 0, figurePositions[4], 0, figurePositions[5], 0);

        sceneRoot = sceneRoot.addChild(startPoint);
        sceneRoot = sceneRoot.addChild(goalPoint);

        particles.setConstraints(boundaries);

    }

    public int[] getVertices() {
        for (int i = 0; i < this.walkers.length; i++) {
            // Returns the same buffer on each call, overwritten in place.
            outputBuffer[3 * i] = walkers[i].getX();
            outputBuffer[3 * i + 2] = walkers[i].getZ();
        }
        return outputBuffer;
    }

    public int getRemainingCount() {
        return walkers.length;
    }

    // Returns the elapsed race time
    public long getRemainingTime() {
        return elapsedTime;
    }

    // Check if the level has been completed, with success or failure
    public short getResult() {

        // A finished walker sets state 2 unless the kart has already set 1. If both happen on the
        // same call, the walker check runs first, so 2 wins and sticks.
        if (state != 1) {
            for (int i = 0; i < walkers.length; i++) {
                if (walkers[i].isFinished()) {
                    state = 2;
                }
            }
        }

        if (state != 2) {

            if (kart.isCourseDone()) {
                state = 1;
            }

        }

        // The state is reported only once the kart is done. Until then 0 is returned even if a
        // walker has finished, although state 2 already stops the clock in update.
        if (kart.isCourseDone()) {
            return state;
        } else {
            return 0;
        }
    }

    public void render(Camera cam, Graphics3D g3D, Effect3D ef3D) {
        sceneRoot.render(cam, g3D, ef3D);
    }

    public void update(long time, int x, int y) {
        // The first update only records the time, so no time is added on that step.
        if (firstFrame) {
            firstFrame = false;
            lastTime = time;
        }
        for (int i = 0; i < walkers.length; i++) {
            // Example with progressKey 2000: a walker at distance 1400 gets a limit of 22 (1912 <
            // 2000), one at 2200 gets 38 (2100 > 2000), and one at 1800 gets 33.
            if ((walkers[i].distanceToGoal() + 512) < kart.progressKey()) {
                walkers[i].setLimit(22f);
            } else if ((walkers[i].distanceToGoal() - 100) > kart.progressKey()) {
                walkers[i].setLimit(38f);
            } else {
                walkers[i].setLimit(33f);
            }
        }

        if (figures != null) {
            figures[0].setPosture(actionTables[0], 0, (int) startFrame);
            figures[1].setPosture(actionTables[1], 0, (int) goalFrame);
            // Frames advance by 1000 times the elapsed time and restart at 0 once they pass the
            // action's frame count.
            if (startFrame > actionTables[0].getNumFrames(0)) {
                startFrame = 0;
            }
            if (goalFrame > actionTables[1].getNumFrames(0)) {
                goalFrame = 0;
            }
            startFrame += 1000 * (time - lastTime);
            goalFrame += 1000 * (time - lastTime);
        }

        MirroredTextureQuad.animate();
        TextureQuad.animate();
        // Time accrues only while state is 0. state changes only in getResult, so the clock stops
        // on the first getResult call that sees an outcome.
        if (state == 0) {
            elapsedTime += time - lastTime;
        }
        lastTime = time;

    }
}
