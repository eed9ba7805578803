/*
 * Abstract base for a body: it pairs a CollisionSpheres model with a ParticleGroup holding its
 * state, and the next field lets bodies be chained in a singly linked list.
 */
package app.collision;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public abstract class PhysicsBody {
    public CollisionSpheres model;
    public ParticleGroup state;
    public PhysicsBody next = null;

    public abstract void collideWith(CollisionSpheres other);
    public abstract void update();
    public abstract void reset();
    public abstract void attachTo(ParticleSystem system);
    public abstract AffineTrans toTransform(AffineTrans dest);
    public abstract void applyTransform(AffineTrans transform);
    public abstract Vector3D getHalfSize();
}
