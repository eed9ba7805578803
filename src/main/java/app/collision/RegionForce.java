/*
 * Applies a constant force to particles inside an axis-aligned region, as one link in the system's
 * chain of behaviors.
 */
package app.collision;

public class RegionForce extends Behavior {
    private float minY,maxY;
    private float minX,maxX;
    private float dx,dy,dz;
    public RegionForce(float minX,float maxX,float minY,float maxY,float dX,float dY,float dZ){
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        dx = dX;
        dy = dY;
        dz = dZ;
    }
    public void update(){};
    public boolean isActive(){return true;};
    /**
     * The x test uses slot +4, and minY and maxY are compared against z at slot +6; all bounds are
     * exclusive. The force is added to the accumulator, and the step later multiplies it by its
     * time scale.
     */
    public float[] transform(ParticleGroup group,int index,float[] force){
        if(group.positions[index + 4] > minX && group.positions[index + 4] < maxX)
            if(group.positions[index + 6] > minY && group.positions[index + 6] < maxY){
                force[0] += dx;
                force[1] += dy;
                force[2] += dz;
            }
        return force;
    }
    public void advance(long delta){}
}
