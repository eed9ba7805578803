/*
 * Draws one of two figures at this node's place and swaps which one each time update has counted a
 * full period of elapsed time. render culls on the node origin and radius in camera space, draws
 * the current figure, then calls parent.render; update runs the swap, then forwards to parent.
 * Only figures[0] and figures[1] are used, so the array needs at least two entries.
 */
package engine;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public class AlternatingFigure extends SceneNode {

    private boolean showFirst = true;
    private Figure[] figures;

    private int radius;
    private long period;

    private long timer;
    static private AffineTrans sharedTransform;

    public AlternatingFigure(Figure[] figs, int r, long timeout) {
        figures = figs;
        radius  = r;
        period  = timeout;
        timer = period;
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
            if (showFirst) {
                g3d.renderFigure(figures[0], 0, 0, camera.layout, effect);
            } else {
                g3d.renderFigure(figures[1], 0, 0, camera.layout, effect);
            }
        }

        parent.render(camera, g3d, effect);
    }

    @Override
    public void update(long elapsedTime) {

        timer -= elapsedTime;

        // The test is strict. With period 500 and steps of 200, the timer goes 300, 100, -100, so
        // the swap lands on the third step. The overshoot is dropped on reset, and at most one
        // swap happens per call.
        if (timer < 0) {
            timer = period;
            if (showFirst) {
                showFirst = false;
            } else {
                showFirst = true;
            }
        }

        parent.update(elapsedTime);
    }

    public void setTexture(Texture texture) {
        figures[0].setTexture(texture);
        figures[1].setTexture(texture);
    }

}
