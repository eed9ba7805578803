/*
 * Draws a figure plus two blinking textured point sprites fixed to it. render advances both blink
 * timers and moves two fixed model-space points through this node's transform. If the node passes
 * the cull, it draws the figure with the camera-times-node transform and the sprites with the
 * camera transform alone; it then calls parent.render. Blinking is counted in render calls, not
 * time; update only forwards.
 */
package engine;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

public class CompositeFigure extends SceneNode {

    private Figure figure = null;
    private Texture texture = null;
    private int[] pointA = null;
    private int[] vertsA = null;
    private int[] pointB = null;
    private int[] vertsB = null;
    private int[] zeroIndex = new int[1];
    private Vector3D probe = new Vector3D();
    private int radius;
    static private AffineTrans sharedTransform;

    private int timerA = 0;
    private int timerB = 0;

    public CompositeFigure(Figure fig, Texture tex, int[] texCoords, int r) {

        figure = fig;
        texture = tex;

        pointA = new int[3];
        pointB = new int[3];

        // Per-sprite parameters: entries 0 to 2 are fixed at 300, 300 and 0, entries 3 to 6 take
        // four texture coordinates and entry 7 is 0. texCoords therefore needs at least eight
        // values, the first four for A and the rest for B.
        vertsA = new int[(2 * 4)];
        vertsB = new int[(2 * 4)];

        vertsA[0] = vertsA[1] = vertsB[0] = vertsB[1] = 300;
        vertsA[2] = vertsB[2] = 0;

        vertsA[3] = texCoords[0];
        vertsA[4] = texCoords[1];
        vertsA[5] = texCoords[2];
        vertsA[6] = texCoords[3];

        vertsB[3] = texCoords[4];
        vertsB[4] = texCoords[5];
        vertsB[5] = texCoords[6];
        vertsB[6] = texCoords[7];
        vertsB[7] = vertsA[7] = 0;

        radius = r;
        if (sharedTransform == null) {
            sharedTransform = new AffineTrans();
        }
        sharedTransform.setIdentity();
    }

    public void render(Camera camera, Graphics3D g3d, Effect3D effect) {

        // Countdown timers that switch the two point sprites on and off
        timerA--;
        timerB--;

        // timerA runs 3, 2, 1, 0, -1, -2, -3 and then resets, a 7-call cycle with the sprite on
        // for 3 calls. timerB resets to 4, giving 8 calls with 4 on, so the two drift in and out
        // of step. Both tick even when the node is culled.
        if (timerA < -3) {
            timerA = 3;
        }

        if (timerB < -3) {
            timerB = 4;
        }


        probe.set(0x2a, 0x86, 0xb8);
        probe = MathUtil.transformPoint(transform, probe, probe);
        pointA[0] = probe.x;
        pointA[1] = probe.y;
        pointA[2] = probe.z;

        probe.set(0x67, 0x86, 0xb8);
        probe = MathUtil.transformPoint(transform, probe, probe);
        pointB[0] = probe.x;
        pointB[1] = probe.y;
        pointB[2] = probe.z;

        sharedTransform.mul(camera.transform, transform);
        camera.layout.setAffineTrans(sharedTransform);

        // Frustum cull
        if (camera.isInView(sharedTransform.m03, sharedTransform.m13, sharedTransform.m23, radius)) {

            g3d.renderFigure(figure, 0, 0, camera.layout, effect);

            // The sprite points already went through this node's transform, so the layout drops
            // back to the camera transform to avoid applying it twice.
            camera.layout.setAffineTrans(camera.transform);

            if (timerA > 0) {
                g3d.renderPrimitives(
                        texture,
                        0,
                        0,
                        camera.layout,
                        effect,
                        0x05002040,
                        1,
                        pointA,
                        zeroIndex,
                        vertsA,
                        zeroIndex);
            }

            if (timerB > 0) {
                g3d.renderPrimitives(
                        texture,
                        0,
                        0,
                        camera.layout,
                        effect,
                        0x05002040,
                        1,
                        pointB,
                        zeroIndex,
                        vertsB,
                        zeroIndex);
            }
        }

        parent.render(camera, g3d, effect);
    }

    public void update(long elapsedTime) {
        parent.update(elapsedTime);
    }

    public void setTextures(Texture[] textures) {
        figure.setTexture(textures);
    }

    /**
     * Changes only the figure's texture; the sprites keep the texture given to the constructor.
     */
    public void setTexture(Texture tex) {
        figure.setTexture(tex);
    }
}
