/*
 * Draws a figure using only the camera's rotation, so it stays centred on the viewer, then
 * continues rendering up the parent chain.
 */
package engine;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class FigureNode extends SceneNode {
	private Figure figure;
	private static AffineTrans scratch;

	public FigureNode(Figure figure) {
		this.figure = figure;
		if (FigureNode.scratch == null) {
			FigureNode.scratch = new AffineTrans();
		}
		FigureNode.scratch.setIdentity();
	}

	public void render(Camera camera, Graphics3D g3d, Effect3D effects) {
		FigureNode.scratch.set(camera.transform);
		// Clearing the translation column keeps the camera's orientation but drops its position,
		// so the figure's origin stays at the eye.
		FigureNode.scratch.m23 = 0;
		FigureNode.scratch.m13 = 0;
		FigureNode.scratch.m03 = 0;
		camera.layout.setAffineTrans(FigureNode.scratch);
		g3d.drawFigure(this.figure, 0, 0, camera.layout, effects);
		this.parent.render(camera, g3d, effects);
	}

	public void update(long time) {
		this.parent.update(time);
	}
}
