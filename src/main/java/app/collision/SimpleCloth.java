/*
 * Keeps pairs of particles at fixed spacing. springs lists base indices into the group's positions
 * array, two per spring. computeRestLengths records each pair's squared spacing, and
 * satisfyConstraints then moves both ends of every spring toward that spacing in one pass. draw
 * renders each spring as a line between the coordinates at offsets 4 to 6 of its bases.
 */
package app.collision;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import engine.Camera;

public class SimpleCloth implements Cloth {

    private ParticleGroup world;
    private int[] springs;
    private float[] restLengthsSq;
    private int springCount;
    private int[] drawBuffer;

    public SimpleCloth(ParticleGroup world, int[] springs) {
        this.world = world;
        this.springs = springs;
        this.springCount = springs.length / 2;
        this.restLengthsSq = new float[springCount];
        this.drawBuffer = null;
    }
    
    /**
     * Only the spring list is copied, and the copy's rest lengths start at 0. computeRestLengths
     * must run on it before satisfyConstraints, or every pair is pulled to its midpoint.
     */
    public Cloth copyFor(ParticleGroup world) {
    	int[] springs2 = new int[springs.length];
    	for(int i = 0; i < springs.length; i++) {
    		springs2[i] = springs[i];
    	}
    	return new SimpleCloth(world, springs2);
    }

    public void computeRestLengths() {
        for (int i = 0; i < springCount; i++) {
            float deltaX = world.positions[springs[2 * i] + 1] - world.positions[springs[2 * i + 1] + 1];
            float deltaY = world.positions[springs[2 * i] + 2] - world.positions[springs[2 * i + 1] + 2];
            float deltaZ = world.positions[springs[2 * i] + 3] - world.positions[springs[2 * i + 1] + 3];
            // Stored squared, from the values at offsets 1 to 3 of each base.
            restLengthsSq[i] = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
            restLengthsSq[i] = restLengthsSq[i] * restLengthsSq[i];
        }
    }

    public void satisfyConstraints() {
        for (int i = 0, ii = 0; i < springCount; i++, ii += 2) {
            float deltaX = world.positions[springs[ii + 1] + 4] - world.positions[springs[ii] + 4];
            float deltaY = world.positions[springs[ii + 1] + 5] - world.positions[springs[ii] + 5];
            float deltaZ = world.positions[springs[ii + 1] + 6] - world.positions[springs[ii] + 6];
            // Approximates the length correction without a square root, giving 0 when the squared
            // length equals the rest value. For example, rest² 100 and length² 300 give 100/400 -
            // 0.5 = -0.25, so each end moves a quarter of the gap toward the other. Springs are
            // solved in order, each seeing the moves made by earlier ones.
            float deltaL = (restLengthsSq[i] / ((deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) + restLengthsSq[i])) - 0.5f;
            world.positions[springs[ii] + 4] -= deltaL * deltaX;
            world.positions[springs[ii] + 5] -= deltaL * deltaY;
            world.positions[springs[ii] + 6] -= deltaL * deltaZ;
            world.positions[springs[ii + 1] + 4] += deltaL * deltaX;
            world.positions[springs[ii + 1] + 5] += deltaL * deltaY;
            world.positions[springs[ii + 1] + 6] += deltaL * deltaZ;
        }
    }

    public void draw(Camera camera, Graphics3D graphics, Effect3D effect) {
        if (drawBuffer == null) {
            int i = 0;
            // The first call allocates once: 2 header ints, 6 coordinates per spring, one 255 per
            // spring and 1 trailing int, 7n + 3 in all. Later calls rewrite only the coordinates,
            // starting at index 2.
            drawBuffer = new int[7 * springCount + 3];
            drawBuffer[i++] = -33554431;
            // line primitive header, line count in the upper bits
            drawBuffer[i++] = 0x2000800 | (springCount << 16);
            for (int ii = 0; ii < springCount; ii++) {
                drawBuffer[i++] = (int)world.positions[springs[2 * ii] + 4];
                drawBuffer[i++] = (int)world.positions[springs[2 * ii] + 5];
                drawBuffer[i++] = (int)world.positions[springs[2 * ii] + 6];
                drawBuffer[i++] = (int)world.positions[springs[2 * ii + 1] + 4];
                drawBuffer[i++] = (int)world.positions[springs[2 * ii + 1] + 5];
                drawBuffer[i++] = (int)world.positions[springs[2 * ii + 1] + 6];
            }
            for (int ii = 0; ii < springCount; ii++) {
                drawBuffer[i++] = 255;
            }
            drawBuffer[i++] = -2147483648;
        }
        int i = 2;
        for (int ii = 0; ii < 2 * springCount; ii += 2) {
            drawBuffer[i++] = (int)world.positions[springs[ii] + 4];
            drawBuffer[i++] = (int)world.positions[springs[ii] + 5];
            drawBuffer[i++] = (int)world.positions[springs[ii] + 6];
            drawBuffer[i++] = (int)world.positions[springs[ii + 1] + 4];
            drawBuffer[i++] = (int)world.positions[springs[ii + 1] + 5];
            drawBuffer[i++] = (int)world.positions[springs[ii + 1] + 6];
        }
        graphics.drawCommandList(null, 0, 0, camera.layout, effect, drawBuffer);
    }

}
