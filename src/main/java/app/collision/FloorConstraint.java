/*
 * Keeps particles from sinking below a fixed height and damps their motion on contact; it also
 * records, per particle, whether the latest check touched the floor. It draws nothing and ignores
 * move.
 */
package app.collision;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import engine.Camera;

public class FloorConstraint implements Constraint
{
    private float floorY; // minimum Y value

    public FloorConstraint(float floorY)
    {
        this.floorY = floorY;
    }

    public boolean collide(ParticleGroup pm,int idx)
    {
        // Slot +5 is the current y; idx is a slot offset, so idx/10 is the particle number for
        // grounded. Returning true stops the caller from testing later constraints for this
        // particle, and any call without contact resets grounded to false.
        if((pm.positions[idx + 5]) < floorY)
        {
            pm.positions[idx + 5] = floorY;
            // alter origin of motion - friction
            pm.positions[idx + 7] += (pm.positions[idx + 4] - pm.positions[idx + 7]) * pm.damping;
            pm.positions[idx + 8] += (pm.positions[idx + 5] - pm.positions[idx + 8]) * pm.damping;
            pm.positions[idx + 9] += (pm.positions[idx + 6] - pm.positions[idx + 9]) * pm.damping;
            pm.grounded[idx/10] = true;
            return true;
        }
        else
        {
            pm.grounded[idx/10] = false;
        }
        return false;
    }
    public void draw(Camera c,Graphics3D g3d,Effect3D fx) {
        // do nothing
    };
    public void move(int startX,int startY){
        // do nothing
    }
}
