/*
 * Declares a collision shape that tests a particle group at an offset, draws through a camera and
 * moves by x and y.
 */
package app.collision;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import engine.Camera;

public interface Constraint {
    public boolean collide(ParticleGroup group, int offset);
    public void draw(Camera camera, Graphics3D g3d, Effect3D et3d);
    public void move(int x, int y);
}
