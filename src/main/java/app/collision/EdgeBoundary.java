/*
 * Keeps particles on one side of a diagonal line across an x–z rectangle and draws a corner
 * triangle. collide checks that the particle's x and z lie strictly inside the rectangle, then,
 * per direction, compares x+z or x−z with a value fixed by the bounds; if the particle is on the
 * blocked side it moves x and z by equal amounts onto the line and marks the group dirty. Unlike
 * the other boundaries here it neither touches the entries after the position nor sets grounded.
 * draw caches a list built from the construction bounds, and move shifts only the collision
 * bounds.
 */
package app.collision;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import engine.Camera;

public class EdgeBoundary implements Constraint {
    /**
     * Direction codes for the constructor; any other value makes collide do nothing and draw emit
     * no vertices.
     */
    public static final short DIR_UP_LEFT = 0;
    public static final short DIR_UP_RIGHT = 1;
    public static final short DIR_DOWN_LEFT = 2;
    public static final short DIR_DOWN_RIGHT = 3;

    private float left, right, top, bottom;
    private float initLeft, initRight, initTop, initBottom;
    /**
     * Chooses which of the four line tests and triangles apply; fixed after construction.
     */
    private short direction;
    private int[] commandList;

    public EdgeBoundary(float left, float right, float top, float bottom, short direction) {
        this.left = left;
        this.initLeft = left;
        this.top = top;
        this.initTop = top;
        this.right = right;
        this.initRight = right;
        this.bottom = bottom;
        this.initBottom = bottom;
        this.direction = direction;
        this.commandList = null;
    }

    public boolean collide(ParticleGroup group, int offset) {
        if (group.positions[offset + 4] > left &&
            group.positions[offset + 4] < right &&
            group.positions[offset + 6] > top &&
            group.positions[offset + 6] < bottom) {
            float tmp = 0.0f;
            switch (this.direction) {
                case EdgeBoundary.DIR_UP_LEFT:
                    // Simplifies to (right + top − x − z)/2. When x+z exceeds right+top, both
                    // coordinates shift by this negative amount so their sum becomes right+top;
                    // e.g. bounds 0..10 by 0..10 with x=8, z=6 give tmp=−2 and move the particle
                    // to (6, 4).
                    tmp = ((this.right - this.left) - (group.positions[offset + 4] - this.left) - (group.positions[offset + 6] - this.top)) * 0.5f;
                    // A tmp of exactly zero still marks the group dirty though nothing moves.
                    if (tmp <= 0) {
                        group.positions[offset + 4] += tmp;
                        group.positions[offset + 6] += tmp;
                        group.dirty = true;
                    }
                    break;
                case EdgeBoundary.DIR_UP_RIGHT:
                    // Equals (x − z − (right − bottom))/2; when x−z is at or above right−bottom, x
                    // drops and z rises by tmp, leaving x−z equal to right−bottom. E.g. bounds
                    // 0..10 by 0..10 with x=7, z=3 give tmp=2 and move the particle to (5, 5).
                    tmp = (this.bottom - group.positions[offset + 6] - (this.right - group.positions[offset + 4])) * 0.5f;
                    if (tmp >= 0) {
                        group.positions[offset + 4] -= tmp;
                        group.positions[offset + 6] += tmp;
                        group.dirty = true;
                    }
                    break;
                case EdgeBoundary.DIR_DOWN_LEFT:
                    // Same quantity as the up-right case but acting when x−z is at or below
                    // right−bottom; subtracting the negative tmp raises x and lowers z until x−z
                    // equals right−bottom.
                    tmp = (this.bottom - group.positions[offset + 6] - (this.right - group.positions[offset + 4])) * 0.5f;
                    if (tmp <= 0) {
                        group.positions[offset + 4] -= tmp;
                        group.positions[offset + 6] += tmp;
                        group.dirty = true;
                    }
                    break;
                case EdgeBoundary.DIR_DOWN_RIGHT:
                    // Same quantity as the up-left case; here it acts when x+z is at or below
                    // right+top and raises both by tmp until their sum is right+top.
                    tmp = ((this.right - this.left) - (group.positions[offset + 4] - this.left) - (group.positions[offset + 6] - this.top)) * 0.5f;
                    if (tmp >= 0) {
                        group.positions[offset + 4] += tmp;
                        group.positions[offset + 6] += tmp;
                        group.dirty = true;
                    }
            }
        }
        // Always false, even after a push.
        return false;
    }

    public void draw(Camera camera, Graphics3D g3d, Effect3D et3d) {
        if (commandList == null) {
            // 22 ints: two leading words, six (x, 0, z) vertices, then two trailing words; bounds
            // are truncated toward zero.
            commandList = new int[22];
            int i = 0;
            commandList[i++] = 0xFE000001;
            commandList[i++] = 0x02030400;
            switch (this.direction) {
                // Taken two at a time, the vertices span the bottom side, the right side and the
                // bottom-left to top-right corner.
                case EdgeBoundary.DIR_UP_LEFT:
                    commandList[i++] = (int)initRight;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initBottom;
                    commandList[i++] = (int)initLeft;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initBottom;
                    commandList[i++] = (int)initRight;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initBottom;
                    commandList[i++] = (int)initRight;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initTop;
                    commandList[i++] = (int)initLeft;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initBottom;
                    commandList[i++] = (int)initRight;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initTop;
                    break;
                // Pairs span the top side, the right side and the top-left to bottom-right corner.
                case EdgeBoundary.DIR_UP_RIGHT:
                    commandList[i++] = (int)initRight;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initTop;
                    commandList[i++] = (int)initLeft;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initTop;
                    commandList[i++] = (int)initRight;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initTop;
                    commandList[i++] = (int)initRight;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initBottom;
                    commandList[i++] = (int)initLeft;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initTop;
                    commandList[i++] = (int)initRight;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initBottom;
                    break;
                // Pairs span the bottom side, the left side and the bottom-right to top-left
                // corner.
                case EdgeBoundary.DIR_DOWN_LEFT:
                    commandList[i++] = (int)initLeft;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initBottom;
                    commandList[i++] = (int)initRight;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initBottom;
                    commandList[i++] = (int)initLeft;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initBottom;
                    commandList[i++] = (int)initLeft;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initTop;
                    commandList[i++] = (int)initRight;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initBottom;
                    commandList[i++] = (int)initLeft;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initTop;
                    break;
                // Pairs span the top side, the left side and the top-right to bottom-left corner.
                case EdgeBoundary.DIR_DOWN_RIGHT:
                    commandList[i++] = (int)initLeft;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initTop;
                    commandList[i++] = (int)initRight;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initTop;
                    commandList[i++] = (int)initLeft;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initTop;
                    commandList[i++] = (int)initLeft;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initBottom;
                    commandList[i++] = (int)initRight;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initTop;
                    commandList[i++] = (int)initLeft;
                    commandList[i++] = 0;
                    commandList[i++] = (int)initBottom;
                    break;
                // An unknown direction writes no vertices, so the two trailing words land right
                // after the leading ones and the rest of the array stays zero.
                default:
                    break;
            }
            commandList[i++] = 0x00FF0000;
            commandList[i++] = 0x80000000;
        }
        Texture texture = null;
        camera.layout.setAffineTrans(camera.transform);
        g3d.drawCommandList(texture, 0, 0, camera.layout, et3d, commandList);
    }

    /**
     * Shifts only the collision bounds; draw reads the construction bounds and direction, which
     * never change, so the cached list is not cleared.
     */
    public void move(int x, int y) {
        left = initLeft + x;
        right = initRight + x;
        top = initTop + y;
        bottom = initBottom + y;
    }
}
