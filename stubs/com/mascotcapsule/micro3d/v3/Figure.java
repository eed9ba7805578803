/*
 * Stand-in for the MascotCapsule Micro3D v3 API (com.mascotcapsule.micro3d.v3), which no
 * registry serves: a plain renderer that loads its resource and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Figure {
	private byte[] data;
	private Texture[] textures;

	public Figure(String name) throws IOException {
		data = load(name);
	}

	/** Reads a whole resource; a missing one is an IOException, as on the phone. */
	static byte[] load(String name) throws IOException {
		InputStream in = Figure.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("resource not found: " + name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	public void setTexture(Texture texture) {
		textures = new Texture[] { texture };
	}

	public void setTexture(Texture[] textures) {
		this.textures = textures;
	}

	public void setPosture(ActionTable action, int index, int frame) {
	}

	public void dispose() {
		data = null;
		textures = null;
	}
}
