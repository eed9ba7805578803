/*
 * Advances and draws a simulation built from linked chains of particle groups, forces and physics
 * bodies. Each step runs in a fixed order: it moves every active group using its previous
 * positions plus gravity and forces, then collides nearby bodies pairwise. Next it clamps
 * particles against the static constraint array and against the constraint chunks of tiles near
 * each group. Finally it lets each group's components pull their particles back into shape. Each
 * stage sees the positions left by the stages before it, so reordering them changes the result.
 */
package app.collision;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import engine.Camera;

public class ParticleSystem {
    private int iterations = 1;
    private float gravityX = 0,gravityY = -4,gravityZ = 0;
    private Behavior forces = null;
    private Constraint[] constraints = null;
    private TileMap tileMap = null;
    private ParticleGroup particles = null;
    private PhysicsBody bodies = null;
    /**
     * A force accumulator reused for every particle; a behavior may return a different array,
     * which then replaces it.
     */
    private float[] scratch = new float[3];
    public void reset() {
        ParticleGroup p = particles;
        /* restores all particle groups to initial positions */
        while (p != null) {
            p.restorePositions();
            p = p.next;
        }
    }
    public void step(long delta) {
        int idx;
        // Gravity and forces scale with the square of the step time: delta 20 gives 400 * 0.0005 =
        // 0.2, so the default gravity y of -4 adds -0.8 per step.
        float scale = (float) delta * delta * 0.0005F;
        float fx = gravityX * scale;
        float fy = gravityY * scale;
        float fz = gravityZ * scale;
        float prevX, prevY, prevZ;
        ParticleGroup ps = particles;
        Behavior f = forces;
        /* particle system flows here. Update particle positions first */
        while (ps != null) {
            if ( ps.isActive() ) {
                idx = 0;
                for (int i = 0; i < ps.count; i++) {
                    // include external forces, if any
                    prevX = ps.positions[idx + 7];
                    prevY = ps.positions[idx + 8];
                    prevZ = ps.positions[idx + 9];

                    ps.positions[idx + 7] = ps.positions[idx + 4];  // organize previous frame
                    ps.positions[idx + 8] = ps.positions[idx + 5];
                    ps.positions[idx + 9] = ps.positions[idx + 6];
                    // Zeroed for each particle, so each particle gets only the sum of the forces
                    // acting on it.
                    scratch[0] = scratch[1] = scratch[2] = 0;
                    f = forces;

                    while (f != null) {
                        scratch = f.transform(ps,idx,scratch);
                        f = f.next;
                    }
                    // New position = current + (current - old previous) + gravity + scaled force;
                    // with x 100, old previous 96, zero gravity and no force, x becomes 104.
                    ps.positions[idx + 4] += ps.positions[idx + 4] - prevX + fx + scratch[0] * scale;
                    ps.positions[idx + 5] += ps.positions[idx + 5] - prevY + fy + scratch[1] * scale;
                    ps.positions[idx + 6] += ps.positions[idx + 6] - prevZ + fz + scratch[2] * scale;
                    idx += 10;
                }
                ps.dirty = false;
            }
            ps = ps.next;
        }
        /* update bodies - collide bodies that are close to each other */
        PhysicsBody s1 = bodies;
        PhysicsBody s2;
        // Only the head body's update is called here.
        if (bodies != null) bodies.update();
        // Each unordered pair is visited once and collided only when both bodies are active and
        // within 1000 units on both x and z; only s1 is handed s2's model.
        for (; s1 != null && s1.next != null; s1 = s1.next) {
            for (s2 = s1.next; s2 != null; s2 = s2.next) {
                if(s1.state.isActive() && s2.state.isActive())
                {   //less than 1000 units apart in xz
                    if ((Math.abs(s1.state.positions[4] - s2.state.positions[4]) < 1000)
                            &&
                            (Math.abs(s1.state.positions[6] - s2.state.positions[6]) < 1000)) {
                        s1.collideWith(s2.model);
                    }
                }
            }
        }
        /* static environmental constraints come second */
        if (constraints != null) {
            ps = particles;
            while (ps != null) {
                if(ps.isActive() && ps.isCollidable()) {
                    idx = 0;
                    for (int i = 0; i < ps.count; i++) {
                        for (int j = 0; j < constraints.length; j++) {
                            // Constraints are tried in array order, and the first one that reports
                            // a collision ends the checks for that particle.
                            if (constraints[j].collide(ps, idx))
                                break;
                        }
                        idx += 10;
                    }
                }
                ps = ps.next;
            }
        }
        /* check tilemap for tile-based bounds*/
        if (tileMap != null) {
            Constraint[] cs = null;
            ps =particles;
            while (ps != null) {
                // Unlike the static pass, this pass does not check isCollidable. The tile window
                // is centred on the group's first particle (slots 4 and 6) with a reach of 500, so
                // particles far from it only meet those tiles.
                if(ps.isActive()) {
                    tileMap.updateBounds((int)ps.positions[4],(int)ps.positions[6],500);
                    while (!tileMap.isDone()) {
                        // nextChunk moves the shared tile constraints to the current tile's origin
                        // before returning them, so each chunk must be fully used before the next
                        // call.
                        cs = tileMap.nextChunk();
                        idx = 0;
                        for (int i = 0; i < ps.count; i++) {
                            for (int j = 0; j < cs.length; j++) {
                                if (cs[j].collide(ps, idx))
                                    break;
                            }
                            idx += 10;
                        }
                    }
                }
                ps = ps.next;
            }
        }
        /* other particle interactions come last */
        ps = particles;
        while (ps != null) {
            if(ps.isActive()) {
                // Runs last, on positions already clamped by the collision passes.
                ps.updateComponents();
            }
            ps = ps.next;
        }
    }
    /**
     * New behaviors are prepended, so the most recently added force is applied first.
     */
    public void addForce(Behavior f){
        if(f != null) {
            f.setSystem(this);
            f.next = forces;
        }
        forces = f;
    }
    public void removeForce(Behavior f){
        if((forces == null) || (f == null)) return;
        if(forces == f) forces = forces.next;
        Behavior f2 = forces;
        while(f2 != null){
            if(f2.next == f){
                f2.next = f2.next.next;
                return;
            }
            f2 = f2.next;
        }
    }
    public void addGroup(ParticleGroup p){
        // Prepending means groups are stepped and drawn newest first.
        if(p != null) p.next = particles;
        particles = p;
    }
    public void removeGroup(ParticleGroup p){
        if((particles == null) || (p == null)) return;
        if(particles == p) particles = particles.next;
        ParticleGroup g = particles;
        while(g != null){
            if(g.next == p){
                g.next = g.next.next;
                return;
            }
            g = g.next;
        }
    }
    public void addBody(PhysicsBody body){
        if(body != null) {
            body.next = bodies;
        }
        bodies = body;
    }
    public void removeBody(PhysicsBody body){
        if((bodies == null) || (body == null)) return;
        if(bodies == body) bodies = bodies.next;
        PhysicsBody s = bodies;
        while(s != null){
            if(s.next == body){
                s.next = s.next.next;
                return;
            }
            s = s.next;
        }
    }
    /* optional constraints to apply to particle groups */
    public void setConstraints(Constraint[] constraints) {
        this.constraints = constraints;
    }
    /* sets tilemap for tile-based collisions */
    public void setTileMap(TileMap tm) {
        tileMap = tm;
    }

    /* set gravity */
    public void setGravity(float gX,float gY,float gZ) {
        gravityX = gX;
        gravityY = gY;
        gravityZ = gZ;
    }

    /* sets number of iterations */
    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    /* renders particle groups, bodies and constraint list */
    public void render(Camera c, Graphics3D g3d, Effect3D fx) {
        // Draw order is groups, then static constraints, then each body's model; tile-map chunks
        // are not drawn here.
        ParticleGroup ps = particles;
        while (ps != null) {
            ps.render(c, g3d, fx);
            ps = ps.next;
        }

        if (constraints != null) {
            /* render constraints, if applicable - render bodies later */
            for (int i = 0; i < constraints.length; i++) {
                constraints[i].draw(c, g3d, fx);
            }
        }
        PhysicsBody s = bodies;
        while(s != null){
            s.model.draw(c,g3d,fx);
            s = s.next;
        }
    }
}
