/*
 * A camera at a settable position that keeps turning to face a scene node. update reads the
 * target's translation and aims along the vector from the eye to it. setPosition and movePosition
 * change only the stored eye, which reaches the view on the next update.
 */
package engine;

import com.mascotcapsule.micro3d.v3.Vector3D;

public class TargetCamera extends Camera {
    
    private Vector3D targetPosition;
    private Vector3D upVector;
    private SceneNode target;
    private Vector3D position;

    public TargetCamera(int width, int height, SceneNode trgt) {
        super(10, 32767, 1024, width, height);
        target = trgt;
        position = new Vector3D(0, 0, 0);
        targetPosition = new Vector3D(0, 0, 4096);
        upVector = new Vector3D(0, 4096, 0);
    }
    
    public TargetCamera(int width, int height) {
        this(width, height, null);
    }

    public Vector3D getPosition(Vector3D out) {
        out.set(position.x, position.y, position.z);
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

    public void setPosition(int x, int y, int z) {
        position.x = x;
        position.y = y;
        position.z = z;
    }

    public void movePosition(int dx, int dy, int dz) {
        position.x += dx;
        position.y += dy;
        position.z += dz;
    }

    public void update(long elapsedTime) {

        // With no target, transform keeps its last value, or the constructor's view along +z.
        if (target != null) {
            targetPosition = target.getTranslation(targetPosition);
            // lookAt wants a direction, so the target point becomes a vector from the eye. A
            // target at (100, 0, 50) seen from (0, 0, 50) gives (100, 0, 0).
            targetPosition.x -= position.x;
            targetPosition.y -= position.y;
            targetPosition.z -= position.z;

            transform.lookAt(position, targetPosition, upVector);
        }
    }
}
