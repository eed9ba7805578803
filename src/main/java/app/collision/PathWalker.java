/*
 * Drives a soft-body pawn across a tile map by following per-tile paths, keeping a scene node's
 * transform in step with it. startPath fetches a path for a tile and direction, places the pawn
 * midway between its first two points and syncs the mesh. While the pawn is near the rendered
 * tile, update nudges its grounded particles toward the current path point and moves on point by
 * point. When a tile's points run out, it moves to the neighbouring tile in the path's direction,
 * loads that tile's path and updates the map's walkable flags for both tiles.
 */
package app.collision;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;
import engine.SceneNode;

public class PathWalker
{
    private SoftBody pawn;
    private SceneNode mesh;
    private TileMap tileMap;
    /* destination of pawn, stitching from tile-to-tile */
    private int[] path;
    /**
     * Tile origin in world units, added to the tile-local path coordinates; element 0 of path is
     * the direction code, followed by x,y,z triples.
     */
    private int worldX,worldZ;
    private int tileX,tileZ;
    private AffineTrans transform;
    private int[] scratch = new int[3];
    /**
     * Index of the x of the point being walked to; it starts at 1 to skip the direction element.
     */
    private int pathIndex; // internal

    public PathWalker(float sizeX,float sizeY,float sizeZ,float offsetX,float offsetY,float offsetZ,SceneNode charMesh,TileMap tm)
    {
        mesh = charMesh;
        tileMap = tm;
        pawn = new SoftBody(sizeX,sizeY,sizeZ,offsetX,offsetY,offsetZ,.2f);
        path = null;
        tileX = tileZ = worldX = worldZ = 0;
        pathIndex = 1; // start here-- walkfrom current tile to next
        transform = new AffineTrans();
    }

    public void attachTo(ParticleSystem ps)
    {
        pawn.attachTo(ps);
    }
    public void startPath(int startX,int startZ,short direction)
    {
        // A null path leaves the walker unchanged.
        path = tileMap.getTileData(startX,startZ,direction);
        if(path != null)
        {
            pathIndex = 1;
            tileX = startX;
            tileZ = startZ;
            tileMap.setWalkable(startX,startZ,true);
            // tile origin in world coordinates
            worldX = startX << TileMap.TILE_SHIFT;
            worldZ = startZ << TileMap.TILE_SHIFT;
            //transform is centered between the first two path points
            transform.setIdentity();
            //[0,1,2,3] -> [90,180,-90,0] degrees
            switch(direction)
            {
                case 0:
                    transform.rotationY(1024);
                    break;
                case 1:
                    transform.rotationY(2048);
                    break;
                case 2:
                    transform.rotationY(-1024);
                    break;
                default:
                    break;
            }
            // The midpoint of points one and two, with y raised by 50; for example, x values 1000
            // and 3000 give 2000 plus the tile origin.
            transform.m03 = ((path[1] + path[4]) >> 1) + worldX;
            transform.m13 = ((path[2] + path[5]) >> 1) + 50;
            transform.m23 = ((path[3] + path[6]) >> 1) + worldZ;
            pawn.applyTransform(transform);
            mesh.setTransform(pawn.toTransform(mesh.getTransform()));
        }
    }
    public float[] exportFrame(float[] dest)
    {
        return pawn.exportFrame(dest);
    }
    public Vector3D getHalfSize()
    {
        return pawn.getHalfSize();
    }
    public void update(int renderX,int renderZ)
    {
        // The pawn simulates only within two tiles of the render tile on both axes; marking it
        // inactive also makes the particle system skip it.
        if(Math.abs(tileX - renderX) <= 2 && Math.abs(tileZ - renderZ) <= 2)
            pawn.state.setActive(true);
        else
            pawn.state.setActive(false);
        if(path != null && pawn.state.isActive())
        {
            // Syncs the mesh from the positions left by the last step, before this call's push.
            mesh.setTransform(pawn.toTransform(mesh.getTransform()));
            // move in the direction of the next node
            float dx = path[pathIndex] - pawn.state.positions[4] + worldX;
            float dy = path[pathIndex + 1] - pawn.state.positions[5];
            float dz = path[pathIndex + 2] - pawn.state.positions[6] + worldZ;
            // scale the direction to a step of 20 units
            float plen = 20.0F / (float) Math.sqrt(dx*dx + dy*dy + dz*dz);
            dx *= plen;
            dy *= plen;
            dz *= plen;
            // push particles 2 and 3 while they are grounded
            if (pawn.state.grounded[2])
            {
                pawn.state.positions[24] += dx;
                pawn.state.positions[25] += dy;
                pawn.state.positions[26] += dz;
            }
            if (pawn.state.grounded[3])
            {
                pawn.state.positions[34] += dx;
                pawn.state.positions[35] += dy;
                pawn.state.positions[36] += dz;
            }
            // did we arrive?
            if(Math.abs((int)pawn.state.positions[4] -  path[pathIndex] - worldX) < 1000
                    && Math.abs((int)pawn.state.positions[6] - path[pathIndex + 2] - worldZ) < 1000)
            {
                pathIndex += 3;
            }
            // Once every triple is consumed, the tile left gets its flag set false and the tile
            // entered gets it set true, and the new tile's path is requested in the same
            // direction. A null result stops walking on later updates.
            if(pathIndex >= path.length)
            {
                tileMap.setWalkable(tileX,tileZ,false);
                // step to the neighbouring tile in the path direction
                switch(path[0])
                {
                    case 0:
                        tileX--;
                        break;
                    case 1:
                        tileZ--;
                        break;
                    case 2:
                        tileX++;
                        break;
                    case 3:
                        tileZ++;
                        break;
                    default:
                        break;
                }
                tileMap.setWalkable(tileX,tileZ,true);
                worldX = tileX << TileMap.TILE_SHIFT;
                worldZ = tileZ << TileMap.TILE_SHIFT;
                path = tileMap.getTileData(tileX,tileZ,(short)path[0]);
                pathIndex = 1;
            }
        }
    }
    public void setActive(boolean active)
    {
        pawn.state.setActive(active);
    }
}
