/*
 * A node stores only a link to its parent, never a list of children. Render and update on a node
 * do their own work and then call the parent, so calling them on a leaf covers its chain up to the
 * root. Pose setters rebuild the rotation part from stored angles using two static scratch
 * matrices shared by all nodes.
 */
package engine;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

public abstract class SceneNode {
	/**
	 * During static initialisation this instance is built while root is still null, so root's own
	 * parent is null and its methods must never call through it.
	 */
	public static final SceneNode root = new RootNode();

	protected SceneNode parent = SceneNode.root;
	protected AffineTrans transform;
	
	protected static AffineTrans scratchA;
	protected static AffineTrans scratchB;
	protected int rotX, rotY, rotZ;

	/**
	 * Each new node resets the shared scratch matrices, which every setter fully overwrites
	 * anyway.
	 */
	public SceneNode() {
		this.transform = new AffineTrans();
		this.transform.setIdentity();
		if (SceneNode.scratchA == null) {
			SceneNode.scratchA = new AffineTrans();
		}
		SceneNode.scratchA.setIdentity();
		if (SceneNode.scratchB == null) {
			SceneNode.scratchB = new AffineTrans();
		}
		SceneNode.scratchB.setIdentity();
	}

	/**
	 * Returns the child so calls can be chained. A null child leaves the tree unchanged and
	 * returns this.
	 */
	public SceneNode addChild(SceneNode child) {
		if (child == null) {
			return this;
		}
		child.parent = this;
		return child;
	}

	/**
	 * Walks up the parent chain and splices out the given node. In the chain C→B→A→root,
	 * C.removeChild(B) makes C's parent A. If the node is not in the chain, each parent is
	 * reassigned to itself, and the walk stops at root.
	 */
	public SceneNode removeChild(SceneNode child) {
		if (this == SceneNode.root) {
			return this;
		}
		if (this == child) {
			return this.parent;
		}
		this.parent = this.parent.removeChild(child);
		return this;
	}

    public void setTranslation(int x, int y, int z) {
        this.transform.m03 = x;
        this.transform.m13 = y;
        this.transform.m23 = z;
    }

    /**
     * Builds Z·X·Y rotation from the absolute angles and copies only the 3×3 part, so the
     * translation column survives.
     */
    public void setRotation(int rX, int rY, int rZ) {
        this.rotX = rX;
        this.rotY = rY;
        this.rotZ = rZ;
        SceneNode.scratchA.rotationZ(this.rotZ);
        SceneNode.scratchB.rotationX(this.rotX);
        SceneNode.scratchA.mul(SceneNode.scratchB);
        SceneNode.scratchB.rotationY(this.rotY);
        SceneNode.scratchA.mul(SceneNode.scratchB);
        this.transform.m00 = SceneNode.scratchA.m00;
        this.transform.m01 = SceneNode.scratchA.m01;
        this.transform.m02 = SceneNode.scratchA.m02;
        this.transform.m10 = SceneNode.scratchA.m10;
        this.transform.m11 = SceneNode.scratchA.m11;
        this.transform.m12 = SceneNode.scratchA.m12;
        this.transform.m20 = SceneNode.scratchA.m20;
        this.transform.m21 = SceneNode.scratchA.m21;
        this.transform.m22 = SceneNode.scratchA.m22;
    }

    public void setPose(int x, int y, int z, int rX, int rY, int rZ) {
        this.setTranslation(x, y, z);
        this.setRotation(rX, rY, rZ);
    }

    public void translate(int dx, int dy, int dz) {
        this.transform.m03 += dx;
        this.transform.m13 += dy;
        this.transform.m23 += dz;
    }

    /**
     * Adds to the stored angles and rebuilds from the totals rather than multiplying onto the
     * current matrix.
     */
    public void rotate(int dRotX, int dRotY, int dRotZ) {
        this.rotX += dRotX;
        this.rotY += dRotY;
        this.rotZ += dRotZ;
        SceneNode.scratchA.rotationZ(this.rotZ);
        SceneNode.scratchB.rotationX(this.rotX);
        SceneNode.scratchA.mul(SceneNode.scratchB);
        SceneNode.scratchB.rotationY(this.rotY);
        SceneNode.scratchA.mul(SceneNode.scratchB);
        this.transform.m00 = SceneNode.scratchA.m00;
        this.transform.m01 = SceneNode.scratchA.m01;
        this.transform.m02 = SceneNode.scratchA.m02;
        this.transform.m10 = SceneNode.scratchA.m10;
        this.transform.m11 = SceneNode.scratchA.m11;
        this.transform.m12 = SceneNode.scratchA.m12;
        this.transform.m20 = SceneNode.scratchA.m20;
        this.transform.m21 = SceneNode.scratchA.m21;
        this.transform.m22 = SceneNode.scratchA.m22;
    }

	public void setTransform(AffineTrans trans) {
		this.transform.set(trans);
	}

	public Vector3D getTranslation(Vector3D dest) {
		dest.set(this.transform.m03, this.transform.m13, this.transform.m23);
		return dest;
	}

	public int getX() {
		return this.transform.m03;
	}

	public int getY() {
		return this.transform.m13;
	}

	public int getZ() {
		return this.transform.m23;
	}

    public Vector3D getAxisZ(Vector3D dest) {
        dest.set(this.transform.m02, this.transform.m12, this.transform.m22);
        return dest;
    }

    public Vector3D getAxisY(Vector3D dest) {
        dest.set(this.transform.m01, this.transform.m11, this.transform.m21);
        return dest;
    }

	/**
	 * Returns the live matrix, so changes made by the caller move the node. Use copyTransform for
	 * a snapshot.
	 */
	public AffineTrans getTransform() {
		return this.transform;
	}

	public AffineTrans copyTransform(AffineTrans out) {
		out.set(this.transform);
		return out;
	}

	public abstract void render(Camera camera, Graphics3D g3d, Effect3D effects);

	public abstract void update(long time);

}
