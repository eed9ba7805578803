/*
 * Drives a kart built on a SoftBody. Input methods set speed and steer; update, called once per
 * frame after input, turns them into displacement of two body particles, syncs the scene models,
 * decays speed and clears steer. The heading is read from the body's own particle positions, so
 * the kart turns only as its body turns. update also steps through a waypoint list and tracks
 * whether the kart faces the next one; isCourseDone and progressKey need setWaypoints called
 * first.
 */
package app.collision;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import engine.Camera;
import engine.SceneNode;

import javax.microedition.lcdui.Display;

public class Kart {

    private SceneNode bodyModel;
    private SceneNode flameModel;
    private SoftBody body;
    private float forwardX, forwardY, forwardZ;
    private float speed, steer;
    private static float MAX_SPEED = 0.7f;
    private static float BOOST_SPEED = 1.0f;
    private static int BOOST_FRAMES = 40;
    private int boostTimer = 0;
    private int boostCharges = 0;
    private static float ACCELERATION = 0.00875f;
    private static float STEER_ANGLE = 0.4f;
    private static float DAMPING = 0.2f;
    public static Display display;
	public static boolean vibrateEnabled = false;
	
	int[] waypoints;
	int waypointIndex = 0;
    
    boolean facingForward = true;

    public Kart(
    	float x, float y, float z,
    	float x2, float y2, float z2,
    	SceneNode bodyModel, SceneNode flameModel
    ) {
        this.bodyModel = bodyModel;
        this.flameModel = flameModel;
        this.body = new SoftBody(x, y, z, x2, y2, z2, DAMPING);
        this.steer = 0;
        this.speed = 0;
        this.forwardZ = this.forwardY = this.forwardX = 0;
        this.body.state.setCollidable(true);
    }

    public void attachTo(ParticleSystem system) {
        body.attachTo(system);
    }

    /**
     * Adds twice ACCELERATION per call while below MAX_SPEED, and update then subtracts one.
     * Holding it gains 0.00875 per frame and reaches 0.7 in about 80 frames. A negative speed
     * snaps straight to 0.
     */
    public void accelerate(long dt) {
        if (speed < MAX_SPEED) {
            speed += ACCELERATION + ACCELERATION;
        }
        if (speed < 0) {
            speed = 0;
        }
    }

    public void activateBoost() {
        if (boostTimer <= 0 && boostCharges > 0) {
            boostTimer = BOOST_FRAMES;
            boostCharges--;
        }
    }

    public void setBoostCharges(int charges) {
        boostCharges = charges;
    }

    public int getBoostCharges() {
        return boostCharges;
    }

    /**
     * Mirrors accelerate: a positive speed snaps to 0, then reverse speed grows toward -MAX_SPEED.
     */
    public void brake(long dt) {
        if (speed > -MAX_SPEED) {
            speed -= ACCELERATION + ACCELERATION;
        }
        if (speed > 0) {
            speed = 0;
        }
    }

    /**
     * Steer lasts only until the next update resets it to 0, so it must be called every frame the
     * turn is wanted.
     */
    public void steerLeft(long dt) {
        steer = STEER_ANGLE;
    }

    public void steerRight(long dt) {
        steer = -STEER_ANGLE;
    }

    public void update(long dt) {
        bodyModel.setTransform(body.toTransform(bodyModel.getTransform()));
        if (boostTimer > 0) {
            flameModel.setTransform(bodyModel.getTransform());
        }
        // heading from the particle at 4..6 toward 34..36, blended toward 14..16 by the steer amount
        forwardX = (body.state.positions[34] - body.state.positions[4]) * (1f - Math.abs(steer)) + (body.state.positions[14] - body.state.positions[4]) * steer;
        forwardY = (body.state.positions[35] - body.state.positions[5]) * (1f - Math.abs(steer)) + (body.state.positions[15] - body.state.positions[5]) * steer;
        forwardZ = (body.state.positions[36] - body.state.positions[6]) * (1f - Math.abs(steer)) + (body.state.positions[16] - body.state.positions[6]) * steer;
        // Rescales the blended heading to length speed. With steer 0.4 the mix is 0.6 of the
        // forward span plus 0.4 of the side span; steering right uses -0.4.
        float n = speed / (float) Math.sqrt(forwardX * forwardX + forwardY * forwardY + forwardZ * forwardZ);
        forwardX *= n;
        forwardY *= n;
        forwardZ *= n;
        // Thrust only moves a particle whose grounded flag is set, so an airborne end keeps its
        // position; dt scales the step.
        if (body.state.grounded[2]) {
            body.state.positions[24] += (forwardX * dt);
            body.state.positions[25] += (forwardY * dt);
            body.state.positions[26] += (forwardZ * dt);
        }
        if (body.state.grounded[3]) {
            body.state.positions[34] += (forwardX * dt);
            body.state.positions[35] += (forwardY * dt);
            body.state.positions[36] += (forwardZ * dt);
        }
        // Boost overrides speed after this frame's movement, so it takes effect from the next
        // update. When it ends, speed decays from BOOST_SPEED by ACCELERATION per frame.
        if (boostTimer > 0) {
            speed = BOOST_SPEED;
        	boostTimer--;
        } else {
            if (speed > 0) {
                speed -= ACCELERATION;
            }
            if (speed < 0) {
                speed += ACCELERATION;
            }
        }
        steer = 0;
        
        // waypoints holds x, y, z triples, of which only x and z are read, so its length must be a
        // multiple of 3.
        if(waypoints != null && waypointIndex < waypoints.length) {
        	float deltaX = waypoints[waypointIndex] - body.state.positions[4];
        	float deltaZ = waypoints[waypointIndex + 2] - body.state.positions[6];
        	float dX = body.state.positions[34] - body.state.positions[4];
        	float dZ = body.state.positions[36] - body.state.positions[6];
        	float invLengthA = 1f / (float) Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        	float invLengthB = 1f / (float) Math.sqrt(dX * dX + dZ * dZ);
        	// This is the cosine of the XZ angle between the direction to the waypoint and the
        	// heading. Below -0.5, an angle over 120 degrees, counts as facing backwards.
        	if(deltaX * invLengthA * (dX * invLengthB) + deltaZ * invLengthA * (dZ * invLengthB) < -0.5f) {
        		facingForward = false;
        	} else {
        		facingForward = true;
        	}
        	// A waypoint is reached when both truncated x and z lie within 1000 of it; at most one
        	// waypoint is passed per update.
        	if(Math.abs((int) (body.state.positions[4]) - waypoints[waypointIndex]) < 1000 && Math.abs((int) (body.state.positions[6]) - waypoints[waypointIndex + 2]) < 1000) {
				waypointIndex += 3;
        	}
        	
        }
        if(vibrateEnabled) {
        	// display must be assigned before vibrateEnabled is set. Vibration lasts 100 ms on
        	// each frame the body's state is dirty.
        	if(body.state.dirty) {
        		display.vibrate(100);
        	}
        }

    }

    public Vector3D getPosition(Vector3D position) {
        // Returns the point half the 4-to-34 span behind the entry at 4; x values 100 and 300 give
        // 0. Fills and returns the caller's vector.
        position.set(
            (int) (body.state.positions[4] - 0.5f * (body.state.positions[34] - body.state.positions[4])),
            (int) (body.state.positions[5] - 0.5f * (body.state.positions[35] - body.state.positions[5])),
            (int) (body.state.positions[6] - 0.5f * (body.state.positions[36] - body.state.positions[6])));
        return position;
    }
    
    public float[] exportFrame(float[] buffer) {
    	return body.exportFrame(buffer);
    }

    public Vector3D getHalfSize() {
    	return body.getHalfSize();
    }

    public void place(int x, int y, int z, int rotY) {
		AffineTrans transform = new AffineTrans();
		transform.setIdentity();
		transform.rotationY(rotY);
        transform.m03 = x; transform.m13 = y; transform.m23 = z;
        body.applyTransform(transform);
        bodyModel.setTransform(body.toTransform(bodyModel.getTransform()));
    }
    public void setWaypoints(int[] points) {
		waypoints = points;
		waypointIndex = 0;
	}
    public boolean isFacingForward() {
    	return facingForward;
    }
	public boolean isCourseDone() {
		return waypointIndex >= waypoints.length;
	}
	public int progressKey() {
		// A lower key means further along: the larger XZ axis distance to the next waypoint plus
		// 65536 per remaining array entry. For example, 9 entries, index 3 and distance 500 give
		// 500 + 6 * 65536 = 393716; a finished course gives 0.
		if(waypointIndex < waypoints.length) {
			return Math.max(Math.abs((int) body.state.positions[4] - waypoints[waypointIndex]), Math.abs((int) body.state.positions[6] - waypoints[waypointIndex + 2])) + ((waypoints.length - waypointIndex) * 65536);
		} else {
			return 0;
		}
		
	}

    public void draw(Camera camera, Graphics3D graphics, Effect3D effect) {
        bodyModel.render(camera, graphics, effect);
        if (boostTimer > 0) {
            flameModel.render(camera, graphics, effect);
        }
    }
}
