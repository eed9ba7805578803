/*
 * Draws four adjoining textured quads in one renderPrimitives call and can slide their texture
 * sideways. The UV table and anim are static, so animate moves the texture for every instance at
 * once; render and update never call it. render culls on the node origin and radius, then forwards
 * to parent.
 */
package engine;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public class MirroredTextureQuad extends SceneNode {
    private static final int[] VERTICES = {

        439, 300, -465,
        439, 300, -233,
        439, 0, -233,
        439, 0, -465,
        439, 300, -233,
        439, 300, 0,
        439, 0, 0,
        439, 0, -233,
        439, 300, 0,
        439, 300, 233,
        439, 0, 233,
        439, 0, 0,
        439, 300, 233,
        439, 300, 465,
        439, 0, 465,
        439, 0, 233
    };

    /**
     * Two ints per vertex, in the order of VERTICES. Every quad starts with u running 129 to 191
     * and v running 1 to 63. The array is not final because animate rewrites the u values.
     */
    private static int[] UV_COORDS = {
        129, 1,
        191, 1,
        191, 63,
        129, 63,
        129, 1,
        191, 1,
        191, 63,
        129, 63,
        129, 1,
        191, 1,
        191, 63,
        129, 63,
        129, 1,
        191, 1,
        191, 63,
        129, 63
    };

    private static final int[] ZERO_INDEX = {
        0
    };

    private Texture texture;

    private int radius;
    static private AffineTrans sharedTransform;
    static private int anim = 0;

    public MirroredTextureQuad(Texture tex, int r) {
        texture = tex;
        radius = r;
        if (sharedTransform == null) {
            sharedTransform = new AffineTrans();
        }
        sharedTransform.setIdentity();
    }

    public void render(Camera camera, Graphics3D g3d, Effect3D effect) {

        sharedTransform.mul(camera.transform, transform);
        camera.layout.setAffineTrans(sharedTransform);

        // Frustum cull
        if (camera.isInView(sharedTransform.m03, sharedTransform.m13, sharedTransform.m23, radius)) {
            g3d.renderPrimitives(
                    texture,
                    0,
                    0,
                    camera.layout,
                    effect,
                    67121216,
                    4,
                    VERTICES,
                    ZERO_INDEX,
                    UV_COORDS,
                    ZERO_INDEX);
        }

        parent.render(camera, g3d, effect);
    }

    /**
     * anim steps 4, 8, ... 28, then wraps to 0, an 8-call cycle. At anim 4 the first and last
     * corners of each quad get u 132 and the middle two get 164, so after the first call the strip
     * is 32 texels wide instead of 62.
     */
    public static void animate() {
        anim += 4;
        if (anim >= 4 * 8) {
            anim = 0;
        }

        // Shift the U coordinates along the texture
        UV_COORDS[0] = UV_COORDS[6] = UV_COORDS[8] = UV_COORDS[14] = UV_COORDS[16] = UV_COORDS[22] = UV_COORDS[24] = UV_COORDS[30] = anim + (4 * 32);

        UV_COORDS[2] = UV_COORDS[4] = UV_COORDS[10] = UV_COORDS[12] = UV_COORDS[18] = UV_COORDS[20] = UV_COORDS[26] = UV_COORDS[28] = anim + (4 * 40);
    }

    @Override
    public void update(long elapsedTime) {
        parent.update(elapsedTime);
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }
}
