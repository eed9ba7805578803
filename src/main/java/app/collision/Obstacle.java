/*
 * Couples a SoftBody, damped at 0.1, to a scene node; each update copies the body's transform onto
 * the node.
 */
package app.collision;

import engine.SceneNode;

public class Obstacle {
    private SoftBody body;
    private SceneNode world;

    public Obstacle(float x, float y, float z, float x2, float y2, float z2, SceneNode world) {
        this.world = world;
        this.body = new SoftBody(x, y, z, x2, y2, z2, 0.1f);
    }

    public void attachTo(ParticleSystem system) {
        body.attachTo(system);
    }

    public void update(long dt) {
        world.setTransform(body.toTransform(world.getTransform()));
    }
}
