/*
 * A camera that trails a scene node. Each update reads the target's transform, eases the eye a
 * third of the way toward anchorB placed in the target's frame, then aims at anchorA in that
 * frame. With no target, update does nothing and the eye stays where setPosition or movePosition
 * left it.
 */
package engine;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public class ChaseCamera extends Camera {

    private Vector3D eye;
    private Vector3D focus;
    private Vector3D up;
    private Vector3D anchorA;
    private Vector3D anchorB;
    private SceneNode target;

    private int smoothing;

    /**
     * Shared by every ChaseCamera as scratch space for the target's transform; it is refilled at
     * the start of each update.
     */
    static private AffineTrans sharedTransform;

    public ChaseCamera(int width, int height, SceneNode trgt, Vector3D offset0, Vector3D offset1, int smoothing) {

        super(10, 32767, 1024, width, height);
        target = trgt;

        eye = new Vector3D(0, 0, 0);

        focus = new Vector3D(0, 0, 4096);
        up = new Vector3D(0, 4096, 0);

        anchorA = new Vector3D();
        anchorA.set(offset0);

        anchorB = new Vector3D();
        anchorB.set(offset1);

        if (sharedTransform == null) {
            sharedTransform = new AffineTrans();
        }
        this.smoothing = smoothing;
    }

    public ChaseCamera(int width, int height) {
        this(width, height, null, new Vector3D(0, 0, 0), new Vector3D(0, 0, 0), 100);
    }

    public Vector3D getPosition(Vector3D out) {
        out.set(eye.x, eye.y, eye.z);
        return out;
    }

    public Vector3D getZAxis(Vector3D out) {
        out.set(transform.m02, transform.m12, transform.m22);
        return out;
    }

    public Vector3D getXAxis(Vector3D out) {
        out.set(transform.m00, transform.m10, transform.m20);
        return out;
    }

    public Vector3D getYAxis(Vector3D out) {
        out.set(transform.m01, transform.m11, transform.m21);
        return out;
    }

    public void setTarget(SceneNode trgt) {
        this.target = trgt;
    }

    public void setAnchorA(Vector3D anchor) {
        this.anchorA.set(anchor);
    }

    public void setAnchorB(Vector3D anchor) {
        this.anchorB.set(anchor);
    }

    public void setPosition(int x, int y, int z) {
        eye.x = x;
        eye.y = y;
        eye.z = z;
    }

    public void movePosition(int dx, int dy, int dz) {
        eye.x += dx;
        eye.y += dy;
        eye.z += dz;
    }

    public void update(long elapsedTime) {

        if (target == null) {
            return;
        }
        sharedTransform = target.copyTransform(sharedTransform);

        focus = MathUtil.transformPoint(sharedTransform, anchorB, focus);
        // Integer easing: with eye.x 0 and focus.x 90, eye.x becomes 30, then 50. The division
        // truncates, so the eye stops up to two units short. The step is made per call and ignores
        // elapsedTime.
        eye.x -= ((eye.x - focus.x) / 3);
        eye.y -= ((eye.y - focus.y) / 3);
        eye.z -= ((eye.z - focus.z) / 3);

        focus = MathUtil.transformPoint(sharedTransform, anchorA, focus);
        // lookAt takes a direction, so the aim point is turned into a vector from the eye.
        focus.x -= eye.x;
        focus.y -= eye.y;
        focus.z -= eye.z;

        transform.lookAt(eye, focus, up);
    }

}
