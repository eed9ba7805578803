/*
 * Draws one figure at this node's place. render combines camera and node transforms into a
 * class-wide scratch transform and draws only if the node origin in camera space, grown by radius,
 * passes the camera's view test. It calls parent.render either way; update just forwards.
 */
package engine;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class StaticFigure extends SceneNode {

    private Figure figure;

    private int radius;
    /**
     * One per class, shared by all instances and reset to identity by each constructor.
     */
    static private AffineTrans sharedTransform;

    public StaticFigure(Figure fig, int r) {

        figure = fig;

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
            g3d.renderFigure(figure, 0, 0, camera.layout, effect);
        }

        parent.render(camera, g3d, effect);
    }

    @Override
    public void update(long elapsedTime) {
        parent.update(elapsedTime);
    }

}
