/*
 * Aims the camera from a settable position at a point given in the followed node's local space.
 * Each update carries that point through the node's own transform and rebuilds the view with
 * lookAt. With no node to follow, update leaves the view matrix unchanged.
 */
package engine;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

// Camera at a fixed position that looks at a point attached to a followed node.
public class OrbitCamera extends Camera {
	private SceneNode follow;

	private Vector3D position;
	private Vector3D target;
	/**
	 * Given in the followed node's local space. The constructor copies it in, so later changes to
	 * the caller's vector do not affect it.
	 */
	private Vector3D localTarget;

	private static AffineTrans scratch;

	private Vector3D up;

	public OrbitCamera(int width, int height, SceneNode follow, Vector3D initialLocalTarget) {
		super(10, 32767, 1024, width, height);
		this.follow = follow;
		this.position = new Vector3D(0, 0, 0);
		this.target = new Vector3D(0, 0, 4096);
		// Points straight up, with 4096 used as one unit.
		this.up = new Vector3D(0, 4096, 0);
		this.localTarget = new Vector3D();
		this.localTarget.set(initialLocalTarget);

		if (scratch == null) {
			scratch = new AffineTrans();
		}
	}

	/**
	 * Follows nothing until setFollow is called, so update changes nothing until then.
	 */
	public OrbitCamera(int width, int height) {
		this(width, height, null, new Vector3D(0, 0, 0));
	}

	public Vector3D getPosition(Vector3D dest) {
		dest.set(this.position.x, this.position.y, this.position.z);
		return dest;
	}

	public Vector3D getZAxis(Vector3D dest) {
		dest.set(this.transform.m02, this.transform.m12, this.transform.m22);
		return dest;
	}

	public Vector3D getXAxis(Vector3D dest) {
		dest.set(this.transform.m00, this.transform.m10, this.transform.m20);
		return dest;
	}

	public Vector3D getYAxis(Vector3D dest) {
		dest.set(this.transform.m01, this.transform.m11, this.transform.m21);
		return dest;
	}

	public void setFollow(SceneNode follow) {
		this.follow = follow;
	}

	public void setLocalTarget(Vector3D v) {
		this.localTarget.set(v);
	}

	public void setPosition(int x, int y, int z) {
		this.position.x = x;
		this.position.y = y;
		this.position.z = z;
	}

	public void movePosition(int dx, int dy, int dz) {
		this.position.x += dx;
		this.position.y += dy;
		this.position.z += dz;
	}

	public void update(long time) {
		if (this.follow != null) {
			// Only the followed node's own transform is used. Its parents' transforms are not
			// combined in.
			scratch = this.follow.copyTransform(scratch);
			this.target = MathUtil.transformPoint(scratch, this.localTarget, this.target);
			// Subtracting the position turns the world target into an offset from the camera, and
			// that offset is what lookAt receives.
			this.target.x -= this.position.x;
			this.target.y -= this.position.y;
			this.target.z -= this.position.z;
			this.transform.lookAt(this.position, this.target, this.up);
		}
	}
}
