/*
 * Contract for spring sets over a ParticleGroup: compute rest lengths once, satisfy the
 * constraints each step, copy onto another group, and draw.
 */
package app.collision;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import engine.Camera;

public interface Cloth {
    public abstract void satisfyConstraints();
    public abstract void computeRestLengths();
    public abstract Cloth copyFor(ParticleGroup world);
    public void draw(Camera camera, Graphics3D graphics, Effect3D effect);
}
