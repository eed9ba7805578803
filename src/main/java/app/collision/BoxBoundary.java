/*
 * Keeps particles out of an axis-aligned rectangle in the x–z plane and draws its outline. collide
 * snaps a particle inside the rectangle to the nearest side along the shallower axis, eases the
 * following triple toward it by the group's damping and marks the group dirty. move shifts the
 * rectangle from its construction bounds and drops the cached command list, so the next draw
 * rebuilds it.
 */
package app.collision;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import engine.Camera;

public class BoxBoundary implements Constraint {
    /**
     * Current bounds: left and right limit x (offset+4), while top and bottom limit z (offset+6),
     * not y.
     */
    private float left, right, top, bottom;
    /**
     * Construction bounds; move always offsets from these, so repeated moves don't accumulate.
     */
    private float initLeft, initRight, initTop, initBottom;
    private int[] commandList;

    public BoxBoundary(float left, float right, float top, float bottom) {
        this.left = left;
        this.initLeft = left;
        this.right = right;
        this.initRight = right;
        this.top = top;
        this.initTop = top;
        this.bottom = bottom;
        this.initBottom = bottom;
        this.commandList = null;
    }

    public boolean collide(ParticleGroup group, int offset) {
        // Strict comparisons: a particle exactly on a side counts as outside and is left alone.
        if (group.positions[offset + 4] > left &&
            group.positions[offset + 4] < right &&
            group.positions[offset + 6] > top &&
            group.positions[offset + 6] < bottom) {
            // Picks the axis with the smaller distance to a side; e.g. box 0..10 by 0..20 with
            // x=3, z=8 compares min(3,7)=3 with min(8,12)=8 and pushes along x to left=0. A tie
            // goes to z.
            if (Math.min(group.positions[offset + 4] - this.left, this.right - group.positions[offset + 4]) <
                Math.min(group.positions[offset + 6] - this.top, this.bottom - group.positions[offset + 6])) {
                if (group.positions[offset + 4] - this.left < this.right - group.positions[offset + 4]) {
                    group.positions[offset + 4] = left;
                }
                else {
                    group.positions[offset + 4] = right;
                }
            }
            else {
                if (group.positions[offset + 6] - this.top < this.bottom - group.positions[offset + 6]) {
                    group.positions[offset + 6] = top;
                }
                else {
                    group.positions[offset + 6] = bottom;
                }
            }
            // Each entry after the position moves the damping fraction of the way toward the
            // corrected position; y (offset+5) is never changed here.
            group.positions[offset + 7] += (group.positions[offset + 4] - group.positions[offset + 7]) * group.damping;
            group.positions[offset + 8] += (group.positions[offset + 5] - group.positions[offset + 8]) * group.damping;
            group.positions[offset + 9] += (group.positions[offset + 6] - group.positions[offset + 9]) * group.damping;
            group.dirty = true;
        }
        // Always false, even after a push.
        return false;
    }

    public void draw(Camera camera, Graphics3D g3d, Effect3D et3d) {
        if (commandList == null) {
            int i = 0;
            // 31 ints: two leading words, eight (x, 0, z) vertices whose consecutive pairs span
            // the four sides, then five trailing words; bounds are truncated toward zero.
            commandList = new int[31];
            commandList[i++] = 0xFE000001;
            commandList[i++] = 0x02040800;
            commandList[i++] = (int)this.left;
            commandList[i++] = 0;
            commandList[i++] = (int)this.top;
            commandList[i++] = (int)this.right;
            commandList[i++] = 0;
            commandList[i++] = (int)this.top;
            commandList[i++] = (int)this.right;
            commandList[i++] = 0;
            commandList[i++] = (int)this.top;
            commandList[i++] = (int)this.right;
            commandList[i++] = 0;
            commandList[i++] = (int)this.bottom;
            commandList[i++] = (int)this.right;
            commandList[i++] = 0;
            commandList[i++] = (int)this.bottom;
            commandList[i++] = (int)this.left;
            commandList[i++] = 0;
            commandList[i++] = (int)this.bottom;
            commandList[i++] = (int)this.left;
            commandList[i++] = 0;
            commandList[i++] = (int)this.bottom;
            commandList[i++] = (int)this.left;
            commandList[i++] = 0;
            commandList[i++] = (int)this.top;
            commandList[i++] = 0x00800000;
            commandList[i++] = 0x00800000;
            commandList[i++] = 0x00800000;
            commandList[i++] = 0x00800000;
            commandList[i++] = 0x80000000;
        }
        Texture texture = null;
        camera.layout.setAffineTrans(camera.transform);
        g3d.drawCommandList(texture, 0, 0, camera.layout, et3d, commandList);
    }

    public void move(int x, int y) {
        left = initLeft + x;
        right = initRight + x;
        top = initTop + y;
        bottom = initBottom + y;
        // Needed because draw builds vertices from the current bounds, not the construction ones.
        commandList = null;
    }
}
