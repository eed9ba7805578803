/*
 * Stand-in for the MascotCapsule Micro3D v3 API (com.mascotcapsule.micro3d.v3), which no
 * registry serves: the projection and view matrix the game hands to the plain renderer,
 * which draws nothing and so keeps none of them.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
	public void setPerspective(int near, int far, int angle) {
	}

	public void setCenter(int x, int y) {
	}

	public void setAffineTrans(AffineTrans trans) {
	}
}
