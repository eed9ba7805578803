/*
 * Stand-in for the MascotCapsule Micro3D v3 API (com.mascotcapsule.micro3d.v3), which no
 * registry serves: a plain animation table that loads its resource and holds no frames.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class ActionTable {
	private byte[] data;

	public ActionTable(String name) throws IOException {
		data = Figure.load(name);
	}

	public int getNumFrames(int action) {
		return 0;
	}
}
