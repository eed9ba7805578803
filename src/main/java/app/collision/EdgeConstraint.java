/*
 * Pushes particles out of an axis-aligned rectangle on the x/z plane through one chosen side, and
 * draws that rectangle as a line outline. ParticleSystem passes collide a particle's slot offset;
 * the particle is snapped to the chosen edge, and its previous position is pulled toward the new
 * one to damp its motion. TileMap calls move to shift the base rectangle to a tile's origin before
 * use. move also drops the cached draw commands, so draw rebuilds them at the new place.
 */
package app.collision;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import engine.Camera;

public class EdgeConstraint implements Constraint
{
    /**
     * Values for side; each one picks which coordinate collide snaps and which bound it is snapped
     * to.
     */
    public static final short SIDE_MIN_X = 0,SIDE_MAX_X = 1,SIDE_MIN_Z = 2,SIDE_MAX_Z = 3;
    private short side = 0;	// either minX,maxX,minZ,maxZ
    /**
     * The bounds given at construction; move adds an offset to these to get the live bounds, so
     * repeated moves never add up.
     */
    private float baseMinX,baseMaxX,baseMinZ,baseMaxZ;
    private float minX,maxX,minZ,maxZ;
    private int[] commandList;

    public EdgeConstraint(float minX,float maxX,float minZ,float maxZ,short side)
    {
        baseMinX = this.minX = minX;
        baseMaxX = this.maxX = maxX;
        baseMinZ = this.minZ = minZ;
        baseMaxZ = this.maxZ = maxZ;
        this.side = side;
        commandList = null;
    }

    /**
     * The test is strictly inside on x (slot +4) and z (slot +6), so a particle lying exactly on a
     * bound is left alone. It always returns false, so the caller keeps trying later constraints
     * for the same particle.
     */
    public boolean collide(ParticleGroup pm,int idx)
    {
        if(pm.positions[idx + 4] > minX && pm.positions[idx + 4] < maxX)
            if(pm.positions[idx + 6] > minZ && pm.positions[idx + 6] < maxZ)
            {
                // reset coordinate
                switch(side)
                {
                    case SIDE_MIN_X:
                        pm.positions[idx + 4] = minX;
                        break;
                    case SIDE_MAX_X:
                        pm.positions[idx + 4] = maxX;
                        break;
                    case SIDE_MIN_Z:
                        pm.positions[idx + 6] = minZ;
                        break;
                    case SIDE_MAX_Z:
                        pm.positions[idx + 6] = maxZ;
                        break;
                }
                // alter origin of motion
                pm.positions[idx + 7] += (pm.positions[idx + 4] - pm.positions[idx + 7]) * pm.damping;
                pm.positions[idx + 8] += (pm.positions[idx + 5] - pm.positions[idx + 8]) * pm.damping;
                pm.positions[idx + 9] += (pm.positions[idx + 6] - pm.positions[idx + 9]) * pm.damping;
                pm.dirty = true;
            }

        return false;
    }
    public void draw(Camera c,Graphics3D g3d,Effect3D fx){
        // The list is built once from the live bounds and reused, so move must null it whenever
        // the bounds change.
        if(commandList == null){
            int i = 0;
            commandList = new int[31];
            commandList[i++] = 0xFE000001;		//command list header
            commandList[i++] = 0x02040800;	//primitive header: 4 lines
            // Each pair of tuples is one edge at y = 0: (minX,minZ)-(maxX,minZ), then the maxX
            // side, the maxZ side and the minX side; the float bounds are truncated to int.
            commandList[i++] = (int) minX;	//vertex tuple 1
            commandList[i++] = 0;
            commandList[i++] = (int) minZ;
            commandList[i++] = (int) maxX;		//vertex tuple 2
            commandList[i++] = 0;
            commandList[i++] = (int) minZ;
            commandList[i++] = (int) maxX;		//vertex tuple 3
            commandList[i++] = 0;
            commandList[i++] = (int) minZ;
            commandList[i++] = (int) maxX;		//vertex tuple 4
            commandList[i++] = 0;
            commandList[i++] = (int) maxZ;
            commandList[i++] = (int) maxX;		//vertex tuple 5
            commandList[i++] = 0;
            commandList[i++] = (int) maxZ;
            commandList[i++] = (int) minX;		//vertex tuple 6
            commandList[i++] = 0;
            commandList[i++] = (int) maxZ;
            commandList[i++] = (int) minX;		//vertex tuple 7
            commandList[i++] = 0;
            commandList[i++] = (int) maxZ;
            commandList[i++] = (int) minX;		//vertex tuple 8
            commandList[i++] = 0;
            commandList[i++] = (int) minZ;
            commandList[i++] = 0x00800000;	//one color per line
            commandList[i++] = 0x00800000;
            commandList[i++] = 0x00800000;
            commandList[i++] = 0x00800000;
            commandList[i++] = 0x80000000;
        }
        Texture t = null;
        // The camera transform is put into the layout before every draw, so the world-space
        // outline is projected through the current view.
        c.layout.setAffineTrans(c.transform);
        //can move transform here, or include in polyCommand list as explicit setAffineTrans
        g3d.drawCommandList(t,0,0,c.layout,fx,commandList);
    }
    public void move(int startX,int startY){
        // The startY argument shifts the Z bounds, and offsets are added to the base bounds rather
        // than the current ones.
        minX = baseMinX + startX;
        maxX = baseMaxX + startX;
        minZ = baseMinZ + startY;
        maxZ = baseMaxZ + startY;
        commandList = null;
    }
}
