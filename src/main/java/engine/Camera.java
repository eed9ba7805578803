/*
 * Base for cameras. It holds the view transform and the FigureLayout that renderers load with
 * combined transforms, keeps near, far and field of view in step with the layout's perspective,
 * and offers a sphere test against a square view cone. Subclasses set transform in update and
 * report its axes and the eye position.
 */
package engine;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

public abstract class Camera {
    
    public AffineTrans transform = new AffineTrans();
    public FigureLayout layout;

    private int nearPlane;
    private int farPlane;
    private int fov;
    private float tanHalfFov;

    public Camera(int near, int far, int angle, int width, int height) {

        transform.lookAt(
                new Vector3D(0, 0, 0),
                new Vector3D(0, 0, 4096),
                new Vector3D(0, 4096, 0));

        layout = new FigureLayout();

        nearPlane = near;
        farPlane = far;
        fov = angle;
        // Divides sin by cos of half the angle, so Util3D's fixed-point scale cancels. fov / 2 is
        // integer division, so an odd angle loses one unit.
        tanHalfFov = ((float)Util3D.sin(fov / 2)) / (float)Util3D.cos(fov / 2);

        layout.setPerspective(near, far, angle);
        layout.setCenter(width / 2, height / 2);
    }
    
    public void setFov(int f) {
        fov = f;
        tanHalfFov = ((float)Util3D.sin(fov / 2)) / (float)Util3D.cos(fov / 2);
        layout.setPerspective(nearPlane, farPlane, fov);
    }

    /**
     * The angle is unchanged here, so tanHalfFov stays valid and is not recomputed.
     */
    public void setClipRange(int near, int far) {
        nearPlane = near;
        farPlane = far;
        layout.setPerspective(nearPlane, farPlane, fov);
    }

    public void setPerspective(int near, int far, int angle) {
        nearPlane = near;
        farPlane = far;
        fov = angle;
        tanHalfFov = ((float)Util3D.sin(fov / 2)) / (float)Util3D.cos(fov / 2);
        layout.setPerspective(nearPlane, farPlane, fov);
    }

    /**
     * Takes a sphere centre in camera space. Both axes use the same tangent, so the cone is square
     * whatever the screen shape. With tanHalfFov 1.0, near 10 and far 32767, centre (50, 20, 100)
     * with radius 10 passes, since 110 > 10, 90 < 32767 and 50 - 10 = 40 < 100.
     */
    public boolean isInView(int x, int y, int z, int radius) {

        // Inside near/far planes?
        if (((z + radius) > nearPlane) && ((z - radius) < farPlane)) {
            // Inside FOV?
            if ((Math.max(Math.abs(x), Math.abs(y)) - radius) < (z * tanHalfFov)) {
                return true;
            }
        }
        return false;
    }

    public float getTanHalfFov() {
        return tanHalfFov;
    }

    public int getFov() {
        return fov;
    }

    abstract public Vector3D getPosition(Vector3D out);

    abstract public Vector3D getZAxis(Vector3D out);

    abstract public Vector3D getYAxis(Vector3D out);

    abstract public Vector3D getXAxis(Vector3D out);

    abstract public void update(long elapsedTime);
}
