/*
 * Confines particles to one side of a tilted plane over an x–z rectangle and draws the plane's
 * outline. Construction turns three points into a unit normal via a cross product and the plane
 * equation slopeX·x + y + slopeZ·z + offset = 0. collide evaluates that equation for one particle,
 * shifts it along the normal when the value is negative, eases the following triple toward the new
 * position by the group's damping and updates grounded. move translates the rectangle and
 * refreshes offset from the shifted reference point.
 */
package app.collision;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import engine.Camera;

public class TiltedPlaneBoundary implements Constraint {
    private float minX, maxX, minZ, maxZ;
    private float initMinX, initMaxX, initMinZ, initMaxZ;
    /**
     * Coefficients of the plane equation scaled so that y's coefficient is 1.
     */
    private float slopeX, slopeZ, offset;
    private float normalX, normalY, normalZ;
    /**
     * Point on the plane, kept so move can recompute offset after a translation.
     */
    private float pointPX, pointPY, pointPZ;
    private int[] commandList;

    public TiltedPlaneBoundary(float X0, float X1, float Z0, float Z1,
                               float X, float Y, float Z,
                               float pYx, float Yy, float Zy,
                               float pZx, float pZy, float pZz) {
        this.minX = X0;
        this.initMinX = X0;
        this.maxX = X1;
        this.initMaxX = X1;
        this.minZ = Z0;
        this.initMinZ = Z0;
        this.maxZ = Z1;
        this.initMaxZ = Z1;
        this.pointPX = X;
        this.pointPY = Y;
        this.pointPZ = Z;
        // Normal is the cross product of the vectors from (X, Y, Z) to the two other points; if
        // the three points are collinear it is zero and normalizing gives NaN.
        this.normalX = (Yy - Y) * (pZz - Z) - (Zy - Z) * (pZy - Y);
        this.normalY = (Zy - Z) * (pZx - X) - (pYx - X) * (pZz - Z);
        this.normalZ = (pYx - X) * (pZy - Y) - (Yy - Y) * (pZx - X);
        float mag = (float)Math.sqrt(this.normalX * this.normalX + this.normalY * this.normalY + this.normalZ * this.normalZ);
        this.normalX /= mag;
        this.normalY /= mag;
        this.normalZ /= mag;
        // Dividing by normalY gives non-finite offset and slopes when the plane is vertical
        // (normalY of zero).
        this.offset = (-this.normalX * X - this.normalY * Y - this.normalZ * Z) / this.normalY;
        this.slopeX = this.normalX / this.normalY;
        this.slopeZ = this.normalZ / this.normalY;
        this.commandList = null;
    }

    public boolean collide(ParticleGroup group, int offset) {
        float tmp;
        if (group.positions[offset + 4] > minX &&
            group.positions[offset + 4] < maxX &&
            group.positions[offset + 6] > minZ &&
            group.positions[offset + 6] < maxZ) {
            // Negative below the plane; e.g. unit normal (0, −1, 0) through Y=5 gives offset −5,
            // so a particle at y=2 gets tmp=−3 and the shift below lifts it by (−3)(−1) to y=5.
            tmp = this.slopeX * group.positions[offset + 4] + 1.0f * group.positions[offset + 5] + this.slopeZ * group.positions[offset + 6] + this.offset;
            if (tmp < 0) {
                group.positions[offset + 4] += tmp * this.normalX;
                group.positions[offset + 5] += tmp * this.normalY;
                group.positions[offset + 6] += tmp * this.normalZ;
                group.positions[offset + 7] += (group.positions[offset + 4] - group.positions[offset + 7]) * group.damping;
                group.positions[offset + 8] += (group.positions[offset + 5] - group.positions[offset + 8]) * group.damping;
                group.positions[offset + 9] += (group.positions[offset + 6] - group.positions[offset + 9]) * group.damping;
                // Particles are ten floats apart, so offset/10 indexes the grounded flag of this
                // particle.
                group.grounded[offset / 10] = true;
                // True only when the particle was shifted.
                return true;
            }
            // Inside the rectangle but on the free side clears grounded; outside the rectangle the
            // flag is untouched.
            group.grounded[offset / 10] = false;
        }
        return false;
    }

    public void draw(Camera camera, Graphics3D g3d, Effect3D et3d) {
        if (commandList == null) {
            int i = 0;
            // 31 ints: two leading words, eight vertices at the rectangle's corners whose
            // consecutive pairs span its sides, then five trailing words.
            commandList = new int[31];
            commandList[i++] = 0xFE000001;
            commandList[i++] = 0x02040800;
            commandList[i++] = (int)this.initMinX;
            // Vertex height −(slopeX·x + slopeZ·z + offset), each term truncated to int on its
            // own.
            commandList[i++] = -(int)(this.initMinX * this.slopeX) - (int)(this.initMinZ * this.slopeZ) - (int)this.offset;
            commandList[i++] = (int)this.initMinZ;
            commandList[i++] = (int)this.initMaxX;
            commandList[i++] = -(int)(this.initMaxX * this.slopeX) - (int)(this.initMinZ * this.slopeZ) - (int)this.offset;
            commandList[i++] = (int)this.initMinZ;
            commandList[i++] = (int)this.initMaxX;
            commandList[i++] = -(int)(this.initMaxX * this.slopeX) - (int)(this.initMinZ * this.slopeZ) - (int)this.offset;
            commandList[i++] = (int)this.initMinZ;
            commandList[i++] = (int)this.initMaxX;
            commandList[i++] = -(int)(this.initMaxX * this.slopeX) - (int)(this.initMaxZ * this.slopeZ) - (int)this.offset;
            commandList[i++] = (int)this.initMaxZ;
            commandList[i++] = (int)this.initMaxX;
            commandList[i++] = -(int)(this.initMaxX * this.slopeX) - (int)(this.initMaxZ * this.slopeZ) - (int)this.offset;
            commandList[i++] = (int)this.initMaxZ;
            commandList[i++] = (int)this.initMinX;
            commandList[i++] = -(int)(this.initMinX * this.slopeX) - (int)(this.initMaxZ * this.slopeZ) - (int)this.offset;
            commandList[i++] = (int)this.initMaxZ;
            commandList[i++] = (int)this.initMinX;
            commandList[i++] = -(int)(this.initMinX * this.slopeX) - (int)(this.initMaxZ * this.slopeZ) - (int)this.offset;
            commandList[i++] = (int)this.initMaxZ;
            commandList[i++] = (int)this.initMinX;
            commandList[i++] = -(int)(this.initMinX * this.slopeX) - (int)(this.initMinZ * this.slopeZ) - (int)this.offset;
            commandList[i++] = (int)this.initMinZ;
            commandList[i++] = 0x00808080;
            commandList[i++] = 0x00808080;
            commandList[i++] = 0x00808080;
            commandList[i++] = 0x00808080;
            commandList[i++] = 0x80000000;
        }
        Texture texture = null;
        camera.layout.setAffineTrans(camera.transform);
        g3d.drawCommandList(texture, 0, 0, camera.layout, et3d, commandList);
    }

    /**
     * x shifts the x range and y the z range, not the plane's height.
     */
    public void move(int x, int y) {
        this.minX = this.initMinX + x;
        this.maxX = this.initMaxX + x;
        this.minZ = this.initMinZ + y;
        this.maxZ = this.initMaxZ + y;
        // Constructor formula with the reference point moved by (x, 0, y); commandList is not
        // cleared here.
        this.offset = (-this.normalX * (this.pointPX + x) - this.normalY * this.pointPY - this.normalZ * (this.pointPZ + y)) / this.normalY;
    }
}
