/*
 * Stand-in for the MascotCapsule Micro3D v3 API (com.mascotcapsule.micro3d.v3), which no
 * registry serves: the render settings the game hands to the plain renderer.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
	/**
	 * Every argument is dropped here, unlike Micro3D, whose Effect3D keeps them.
	 */
	public Effect3D(Object light, int shading, boolean isTransparency, Texture toonTexture) {
	}
}
