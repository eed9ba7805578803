/*
 * An empty node that ends the upward render and update chains.
 */
package engine;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class RootNode extends SceneNode {
	public void render(Camera camera, Graphics3D g3d, Effect3D effects) {
	}

	public void update(long time) {
	}
}
