/*
 * A camera that rides on a transform supplied from outside. update places the eye at offset run
 * through attachTransform and looks along that transform's third column, with +y up.
 * setAttachTransform and setOffset only copy values in, so a new pose reaches the view on the next
 * update.
 */
package engine;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public class AttachedCamera extends Camera {

    private AffineTrans attachTransform;
    private Vector3D offset;
    private Vector3D position;
    private Vector3D direction;
    private Vector3D up;

    public AttachedCamera(int width, int height, Vector3D off) {
        super(10, 32767, 1024, width, height);
        attachTransform = new AffineTrans();
        // Keeps the caller's vector itself, so later setOffset calls write into that same object.
        offset = off;
        up = new Vector3D(0, 4096, 0);
        direction = new Vector3D();
        position = new Vector3D();
    }

    public AttachedCamera(int width, int height) {
        this(width, height, new Vector3D(0, 0, 0));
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

    public void setOffset(Vector3D offset) {
        this.offset.set(offset);
    }

    public void setAttachTransform(AffineTrans trans) {
        this.attachTransform.set(trans);
    }

    public void update(long deltaTime) {

        position = MathUtil.transformPoint(attachTransform, offset, position);

        // The look vector is a direction, not a point: it is the z column of attachTransform,
        // truncated to int.
        direction.x = (int)attachTransform.m02;
        direction.y = (int)attachTransform.m12;
        direction.z = (int)attachTransform.m22;

        transform.lookAt(position, direction, up);
    }
}
