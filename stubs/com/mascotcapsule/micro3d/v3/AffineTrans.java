/*
 * Stand-in for the MascotCapsule Micro3D v3 API (com.mascotcapsule.micro3d.v3), which no
 * registry serves: a 3x4 affine matrix in fixed point (4096 = 1.0, products shifted right
 * by 12). The game's physics and cameras use it, so it computes for real.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
	public int m00, m01, m02, m03;
	public int m10, m11, m12, m13;
	public int m20, m21, m22, m23;

	public void setIdentity() {
		m00 = m11 = m22 = 4096;
		m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
	}

	public void set(AffineTrans a) {
		m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
		m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
		m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
	}

	/** this = this * a */
	public void mul(AffineTrans a) {
		mul(this, a);
	}

	/** this = a * b */
	public void mul(AffineTrans a, AffineTrans b) {
		int r00 = (int) (((long) a.m00 * b.m00 + (long) a.m01 * b.m10 + (long) a.m02 * b.m20) >> 12);
		int r01 = (int) (((long) a.m00 * b.m01 + (long) a.m01 * b.m11 + (long) a.m02 * b.m21) >> 12);
		int r02 = (int) (((long) a.m00 * b.m02 + (long) a.m01 * b.m12 + (long) a.m02 * b.m22) >> 12);
		int r03 = (int) (((long) a.m00 * b.m03 + (long) a.m01 * b.m13 + (long) a.m02 * b.m23) >> 12) + a.m03;
		int r10 = (int) (((long) a.m10 * b.m00 + (long) a.m11 * b.m10 + (long) a.m12 * b.m20) >> 12);
		int r11 = (int) (((long) a.m10 * b.m01 + (long) a.m11 * b.m11 + (long) a.m12 * b.m21) >> 12);
		int r12 = (int) (((long) a.m10 * b.m02 + (long) a.m11 * b.m12 + (long) a.m12 * b.m22) >> 12);
		int r13 = (int) (((long) a.m10 * b.m03 + (long) a.m11 * b.m13 + (long) a.m12 * b.m23) >> 12) + a.m13;
		int r20 = (int) (((long) a.m20 * b.m00 + (long) a.m21 * b.m10 + (long) a.m22 * b.m20) >> 12);
		int r21 = (int) (((long) a.m20 * b.m01 + (long) a.m21 * b.m11 + (long) a.m22 * b.m21) >> 12);
		int r22 = (int) (((long) a.m20 * b.m02 + (long) a.m21 * b.m12 + (long) a.m22 * b.m22) >> 12);
		int r23 = (int) (((long) a.m20 * b.m03 + (long) a.m21 * b.m13 + (long) a.m22 * b.m23) >> 12) + a.m23;
		m00 = r00; m01 = r01; m02 = r02; m03 = r03;
		m10 = r10; m11 = r11; m12 = r12; m13 = r13;
		m20 = r20; m21 = r21; m22 = r22; m23 = r23;
	}

	/*
	 * Rotations about one axis, counter-clockwise seen from the axis' positive end: the game
	 * places the car with rotationY(3072) to face -x out of the free ride's dead end.
	 */
	public void rotationX(int angle) {
		setIdentity();
		int s = Util3D.sin(angle), c = Util3D.cos(angle);
		m11 = c; m12 = -s;
		m21 = s; m22 = c;
	}

	public void rotationY(int angle) {
		setIdentity();
		int s = Util3D.sin(angle), c = Util3D.cos(angle);
		m00 = c; m02 = s;
		m20 = -s; m22 = c;
	}

	public void rotationZ(int angle) {
		setIdentity();
		int s = Util3D.sin(angle), c = Util3D.cos(angle);
		m00 = c; m01 = -s;
		m10 = s; m11 = c;
	}

	/**
	 * Sets the view matrix of a camera at pos looking along dir (a direction, not a point),
	 * with up giving the vertical: rows are the camera's x, y and z axes, so a point in front
	 * of the camera gets a positive z.
	 */
	public void lookAt(Vector3D pos, Vector3D dir, Vector3D up) {
		double zx = dir.x, zy = dir.y, zz = dir.z;
		double zl = Math.sqrt(zx * zx + zy * zy + zz * zz);
		if (zl == 0) {
			return;
		}
		zx /= zl; zy /= zl; zz /= zl;
		double xx = up.y * zz - up.z * zy, xy = up.z * zx - up.x * zz, xz = up.x * zy - up.y * zx;
		double xl = Math.sqrt(xx * xx + xy * xy + xz * xz);
		if (xl == 0) {
			return;
		}
		xx /= xl; xy /= xl; xz /= xl;
		double yx = zy * xz - zz * xy, yy = zz * xx - zx * xz, yz = zx * xy - zy * xx;
		m00 = (int) (xx * 4096); m01 = (int) (xy * 4096); m02 = (int) (xz * 4096);
		m10 = (int) (yx * 4096); m11 = (int) (yy * 4096); m12 = (int) (yz * 4096);
		m20 = (int) (zx * 4096); m21 = (int) (zy * 4096); m22 = (int) (zz * 4096);
		m03 = -(int) (xx * pos.x + xy * pos.y + xz * pos.z);
		m13 = -(int) (yx * pos.x + yy * pos.y + yz * pos.z);
		m23 = -(int) (zx * pos.x + zy * pos.y + zz * pos.z);
	}
}
