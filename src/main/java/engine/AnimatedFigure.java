/*
 * Moves a figure along a looping keyframe path and draws it. Each update advances a phase
 * fraction, steps through the keyframes table four entries at a time, and sets the pose from
 * values interpolated between the current group and the next. Render combines the camera and node
 * transforms, draws only when the camera's view test passes, then hands off to the parent.
 */
package engine;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class AnimatedFigure extends SceneNode {

	private Figure figure;
	/**
	 * Shared by all instances and fully overwritten by each render, so it carries nothing between
	 * calls.
	 */
	private static AffineTrans scratch;
	private int cullRadius;

	private int posX = 0;
	private int posZ = 0;
	private int spinY = 0;
	private float phase = 0.0f;
	private int index = 0;

	/**
	 * Read in strides of four from index: the entry at index sets the phase step, and the next
	 * three give x, z and Y rotation. With 40 entries, index reaches at most 32 before the wrap
	 * test resets it.
	 */
	private static final int[] keyframes = {
			38912, 63488, 3072, 1024, 1590,
			24576, 3072, 1024, 1590,
			23040, 3483, 1366, 1590,
			21915, 4608, 1708,
			18432, 21504, 6144, 2048, 1590,
			21504, 24576, 2048, 1590,
			21093, 26112, 1708, 1590,
			19968, 27237, 1366,
			18432, 18432, 27648, 1024,
			0, 0, 27648, 1024
	};

	public AnimatedFigure(Figure fig, int cullRadius, float phase) {
		this.figure = fig;
		this.cullRadius = cullRadius;
		if (scratch == null) {
			scratch = new AffineTrans();
		}

		scratch.setIdentity();
		posX = keyframes[1];
		posZ = keyframes[2];
		spinY = keyframes[3];
		this.phase = phase;
	}

	@Override
	public void render(Camera camera, Graphics3D g3d, Effect3D effects) {
		scratch.mul(camera.transform, this.transform);
		camera.layout.setAffineTrans(scratch);
		if (camera.isInView(scratch.m03, scratch.m13, scratch.m23, cullRadius)) {
			g3d.renderFigure(figure, 0, 0, camera.layout, effects);
		}
		this.parent.render(camera, g3d, effects);
	}

	@Override
	public void update(long time) {
		// With keyframes[0] = 38912, each update adds about 0.0026, so the first segment lasts
		// about 390 updates.
		phase += 100f / keyframes[index];
		if (phase > 1f) {
			phase = 0f;
			index += 4;
		}
		if (index >= keyframes.length - 4) {
			phase = 0;
			index = 0;
		}

		// lerp position and rotation
		posX = (int) (keyframes[index + 1] * (1f - phase) + keyframes[index + 5] * phase);
		posZ = (int) (keyframes[index + 2] * (1f - phase) + keyframes[index + 6] * phase);
		spinY = (int) (keyframes[index + 3] * (1f - phase) + keyframes[index + 7] * phase);
		// set pose
		setPose(posX, 800, posZ, 0, spinY, 0);

		// Updates pass up the parent chain in the same way renders do.
		this.parent.update(time);
	}
}
