/*
 * Stand-in for the MascotCapsule Micro3D v3 API (com.mascotcapsule.micro3d.v3), which no
 * registry serves: a plain texture that keeps its bitmap bytes and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {
	private byte[] data;

	public Texture(String name, boolean isForModel) throws IOException {
		data = Figure.load(name);
	}

	public Texture(byte[] data, boolean isForModel) {
		this.data = data;
	}

	public void dispose() {
		data = null;
	}
}
