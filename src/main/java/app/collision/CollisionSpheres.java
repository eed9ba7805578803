/*
 * Draws debug crosses for a set of boxes. Each entry gets three axis-aligned line segments through
 * its worldCenters point, each reaching halfSizes on both sides. draw builds a line command list
 * in one lazily allocated int buffer and submits it through the camera's layout. worldCenters must
 * be filled by other code before draw, since the constructor only allocates it zeroed.
 */
package app.collision;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import engine.Camera;

public class CollisionSpheres {

    public ParticleGroup world;
    public float[] halfSizes;
    public float[] centers;
    /**
     * Holds three floats per box and has the same length as centers; draw reads index 3*ii, so
     * centers needs at least 3 entries per boxIndices entry.
     */
    public float[] worldCenters;
    public int[] boxIndices;
    public int[] commandBuffer;

    public CollisionSpheres(ParticleGroup world, float[] halfSizes, float[] centers, int[] boxIndices) {
        this.world = world;
        this.halfSizes = halfSizes;
        this.centers = centers;
        this.boxIndices = boxIndices;
        this.worldCenters = new float[centers.length];
        this.commandBuffer = null;
    }

    public void draw(Camera camera, Graphics3D graphics, Effect3D effect) {
        int i;
        if (commandBuffer == null) {
            // Sized once: 2 header ints, 18 per box (3 segments of 2 points of 3 coordinates) and
            // 2 trailing ints, so 4 boxes give 76. Giving boxIndices more entries after the first
            // draw would overrun it.
            commandBuffer = new int[18 * boxIndices.length + 4];
        }
        i = 0;
        commandBuffer[i++] = -33554431;
        // line primitive header, line count in the upper bits
        commandBuffer[i++] = 0x2000400 | ((3 * boxIndices.length) << 16);
        // Segments are grouped by axis: all X segments, then all Y, then all Z, matching the 3 *
        // count in the header. Coordinates are truncated to int.
        for (int ii = 0; ii < boxIndices.length; ii++) {
            commandBuffer[i++] = (int) (worldCenters[3 * ii] - halfSizes[ii]);
            commandBuffer[i++] = (int) worldCenters[3 * ii + 1];
            commandBuffer[i++] = (int) worldCenters[3 * ii + 2];
            commandBuffer[i++] = (int) (worldCenters[3 * ii] + halfSizes[ii]);
            commandBuffer[i++] = (int) worldCenters[3 * ii + 1];
            commandBuffer[i++] = (int) worldCenters[3 * ii + 2];
        }
        for (int ii = 0; ii < boxIndices.length; ii++) {
            commandBuffer[i++] = (int) worldCenters[3 * ii];
            commandBuffer[i++] = (int) (worldCenters[3 * ii + 1] - halfSizes[ii]);
            commandBuffer[i++] = (int) worldCenters[3 * ii + 2];
            commandBuffer[i++] = (int) worldCenters[3 * ii];
            commandBuffer[i++] = (int) (worldCenters[3 * ii + 1] + halfSizes[ii]);
            commandBuffer[i++] = (int) worldCenters[3 * ii + 2];
        }
        for (int ii = 0; ii < boxIndices.length; ii++) {
            commandBuffer[i++] = (int) worldCenters[3 * ii];
            commandBuffer[i++] = (int) worldCenters[3 * ii + 1];
            commandBuffer[i++] = (int) (worldCenters[3 * ii + 2] - halfSizes[ii]);
            commandBuffer[i++] = (int) worldCenters[3 * ii];
            commandBuffer[i++] = (int) worldCenters[3 * ii + 1];
            commandBuffer[i++] = (int) (worldCenters[3 * ii + 2] + halfSizes[ii]);
        }
        commandBuffer[i++] = 16776960;
        commandBuffer[i++] = -2147483648;
        
        Texture texture = null;
        camera.layout.setAffineTrans(camera.transform);
        graphics.drawCommandList(texture, 0, 0, camera.layout, effect, commandBuffer);
    }

}
