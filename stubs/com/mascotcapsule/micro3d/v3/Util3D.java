/*
 * Stand-in for the MascotCapsule Micro3D v3 API (com.mascotcapsule.micro3d.v3), which no
 * registry serves: fixed point trigonometry, angle 4096 = a full turn, results 4096 = 1.0.
 */
package com.mascotcapsule.micro3d.v3;

public class Util3D {
	public static int sin(int angle) {
		return (int) Math.round(Math.sin(angle * Math.PI / 2048) * 4096);
	}

	public static int cos(int angle) {
		return (int) Math.round(Math.cos(angle * Math.PI / 2048) * 4096);
	}
}
