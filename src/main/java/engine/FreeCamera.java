/*
 * Stores a position and three angles and turns them into a view matrix only when update runs.
 * Setters and moves change the stored values. The move helpers step along the axes of the last
 * matrix built, so they use the orientation from the previous update.
 */
package engine;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

// Camera placed by a position and three rotation angles, free to move along its own axes.
public class FreeCamera extends Camera {
	
	/**
	 * Shared by all free cameras and overwritten on every rebuild.
	 */
	private static AffineTrans scratchA;
	private static AffineTrans scratchB;
	
	private int rotX;
	private int rotY;
	private int rotZ;

	private int x;
	private int y;
	private int z;

	public FreeCamera(int width, int height) {
		super(10, 32767, 1024, width, height);
		if (FreeCamera.scratchA == null) {
			FreeCamera.scratchA = new AffineTrans();
		}
		if (FreeCamera.scratchB == null) {
			FreeCamera.scratchB = new AffineTrans();
		}
		this.z = 0;
		this.y = 0;
		this.x = 0;
		this.rotZ = 0;
		this.rotY = 0;
		this.rotX = 0;
	}

	public Vector3D getPosition(Vector3D dest) {
		dest.set(this.x, this.y, this.z);
		return dest;
	}

	/**
	 * The view matrix is the inverse of the camera's orientation, so its rows are the camera's
	 * axes in world space. The orbit camera reads columns instead.
	 */
	public Vector3D getZAxis(Vector3D dest) {
		dest.set(this.transform.m20, this.transform.m21, this.transform.m22);
		return dest;
	}

	public Vector3D getYAxis(Vector3D dest) {
		dest.set(this.transform.m10, this.transform.m11, this.transform.m12);
		return dest;
	}

	public Vector3D getXAxis(Vector3D dest) {
		dest.set(this.transform.m00, this.transform.m01, this.transform.m02);
		return dest;
	}

	public int getRotX() {
		return this.rotX;
	}

	public int getRotY() {
		return this.rotY;
	}

	public int getRotZ() {
		return this.rotZ;
	}

	public void setRotX(int value) {
		this.rotX = value;
	}

	public void setRotY(int value) {
		this.rotY = value;
	}

	public void setRotZ(int value) {
		this.rotZ = value;
	}

	public void setPosition(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

    public void setRotation(int rX, int rY, int rZ) {
        this.rotX = rX;
        this.rotY = rY;
        this.rotZ = rZ;
    }

    public void setPose(int x, int y, int z, int rX, int rY, int rZ) {
        this.rotX = rX;
        this.rotY = rY;
        this.rotZ = rZ;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void translate(int dx, int dy, int dz) {
        this.x += dx;
        this.y += dy;
        this.z += dz;
    }

    public void rotate(int dRotX, int dRotY, int dRotZ) {
        this.rotX += dRotX;
        this.rotY += dRotY;
        this.rotZ += dRotZ;
    }

	public void moveHorizontalZ(int dist) {
		// Matrix entries are fixed-point with 4096 meaning one. With m20 = 4096 and dist = 100, x
		// grows by 100. Leaving out y keeps the move level, and a pitched camera covers less than
		// dist.
		this.x += (this.transform.m20 * dist >> 12);
		this.z += (this.transform.m22 * dist >> 12);
	}

	public void moveAlongZ(int dist) {
		this.x += (this.transform.m20 * dist >> 12);
		this.y += (this.transform.m21 * dist >> 12);
		this.z += (this.transform.m22 * dist >> 12);
	}

	public void moveHorizontalX(int dist) {
		this.x += (this.transform.m00 * dist >> 12);
		this.z += (this.transform.m02 * dist >> 12);
	}

	/**
	 * Builds the inverse of the camera's placement from negated angles and position. The result is
	 * translation first, then Z·X·Y rotation, because mul(A, B) applies B to a point before A.
	 */
	private void rebuildTransform() {
		FreeCamera.scratchA.setIdentity();
		FreeCamera.scratchB.setIdentity();
		FreeCamera.scratchA.rotationZ(-this.rotZ + 2048);
		FreeCamera.scratchB.rotationX(-this.rotX);
		FreeCamera.scratchA.mul(FreeCamera.scratchB);
		FreeCamera.scratchB.rotationY(-this.rotY);
		FreeCamera.scratchA.mul(FreeCamera.scratchB);
		FreeCamera.scratchB.setIdentity();
		FreeCamera.scratchB.m03 = -this.x;
		FreeCamera.scratchB.m13 = -this.y;
		FreeCamera.scratchB.m23 = -this.z;
		this.transform.mul(FreeCamera.scratchA, FreeCamera.scratchB);
	}

	/**
	 * Any pose change made since the last update becomes visible only here.
	 */
	public void update(long time) {
		this.rebuildTransform();
	}
}
