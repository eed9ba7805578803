package app.collision;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import engine.Camera;
import engine.SceneNode;

/**
 * Grid of width x height tiles, each TILE_SIZE world units square. All per-tile arrays are indexed
 * col + row*width.
 */
public class TileMap {
    public static final int TILE_SHIFT = 12;
    /**
     * Must stay equal to 1 << TILE_SHIFT.
     */
    public static final int TILE_SIZE = 4096; // 1 << TILE_SHIFT
    private SceneNode[] floors,walls;
    private int[] tileIndices;
    private Vector3D viewPos;
    private int width,height;
    private int radius;
    /* collision constraints per tile type */
    private Constraint[][] chunks;
    private int minCol,minRow,maxCol,maxRow,curCol,curRow;
    public boolean[] walkable;
    private RandomPicker[] tileTypes;
    private static final short DIR_MINUS_X = 0;
    private static final short DIR_MINUS_Z = 1;
    private static final short DIR_PLUS_X = 2;
    private static final short DIR_PLUS_Z = 3;

    /*
    * tileMap:		tileMap indices
    * chunks:		collisiongroups for each tileMap
    * tileTypes:	random indices generators for each tileMap
    * width/height:	number of columns/rows of tiles
    * radius:		number of columns/rows of tiles rendered around the camera
    */
    public TileMap(SceneNode[] floor,SceneNode[] walls,int[] tileMap,Constraint[][] chunks,RandomPicker[] tileTypes,int width,int height,int radius) {
        this.floors = floor;
        this.walls = walls;
        tileIndices = tileMap;
        this.chunks = chunks;
        /* path bounds in terms of rows,cols */
        curRow = curCol = maxRow = maxCol = minRow = minCol = 0;
        this.tileTypes = tileTypes;
        this.width = width;	// number of cols
        this.height = height;	// number of rows
        this.radius = radius;

        int i,j;
        // Tile (i,j) is placed at origin (i*4096, 0, j*4096). floor and walls need width*height
        // entries, with null for empty cells.
        for(i = 0; i < width; i++)
            for(j = 0; j < height; j++){
                if(floor[i + j*width] != null)
                    floor[i + j*width].setTranslation(i << TILE_SHIFT,0,j << TILE_SHIFT);
            }
        for(i = 0; i < width; i++)
            for(j = 0; j < height; j++){
                if(walls[i + j*width] != null)
                    walls[i + j*width].setTranslation(i << TILE_SHIFT,0,j << TILE_SHIFT);
            }
        walkable = new boolean[width*height];
        for(i  = 0; i < walkable.length;i++)
            walkable[i] = true;
        viewPos = new Vector3D();
    }

    /* renders only those tiles visible */
    public void render(Camera c, Graphics3D g3d, Effect3D fx) {
        viewPos = c.getPosition(viewPos);
        // Adding half a tile rounds to the nearest tile origin, e.g. x 6000 gives 8048 >> 12 = 1.
        // The loops draw the (2*radius+1) squared block around it and skip cells off the map.
        int col = ((viewPos.x + TILE_SIZE/2) >> TILE_SHIFT) - radius;
        int row = ((viewPos.z + TILE_SIZE/2) >> TILE_SHIFT) - radius;
        for (int i = col; i <= col + 2*radius; i++) {
            for (int j = row; j <= row + 2*radius; j++) {
                if (i < 0 || i >= width || j < 0 || j >= height) continue;
                if(floors[i + j*width] != null) floors[i + j*width].render(c, g3d, fx);
                if(walls[i + j*width] != null) walls[i + j*width].render(c, g3d, fx);
            }
        }
    }

    /*
    * Returns the path data of the tile for the given direction
    */
    public int[] getTileData(int x,int z,short dir) {
        // The tile index selects a RandomPicker, and the direction is passed through unchanged.
        return tileTypes[tileIndices[x + z*width]].pickRandom(dir);
    }

    /*
    * Sets neighbor[0] to -1 if no neighbor. Otherwise {x,z,kind}
    */
    public int[] findWalkableNeighbor(int[] neighbor,int x,int z) {
        // Scans the 3x3 block clipped to the map, column by column, skipping the centre; the first
        // match wins. neighbor needs at least 3 entries.
        for(int m = Math.max(x - 1,0); m < Math.min(x + 2,width); m++)
            for(int n = Math.max(z - 1,0); n < Math.min(z + 2,height); n++)
            {
                int idx = m + n*width;
                // n = rows,m = columns
                if(walkable[idx] && tileIndices[idx] < 19 && (m != x || n != z))
                {
                    neighbor[0] = m;
                    neighbor[1] = n;
                    neighbor[2] = tileTypes[tileIndices[idx]].firstAvailableKind();
                    return neighbor;
                }
            }
        neighbor[0] = -1;//signal no neighbor
        return neighbor;
    }

    public void setWalkable(int x,int z,boolean walkable) {
        this.walkable[x + z*width] = walkable;
    }

    /*
    * converts the distance from the caller to min/max tile bounds,
    * clamped to the map, and restarts the chunk iteration
    */
    public void updateBounds(int startX,int startZ,int maxDist) {
        /* non-optimal; could check heading and adjust bounds. */
        minCol = (startX - maxDist + TILE_SIZE/2) >> TILE_SHIFT;
        minRow = (startZ - maxDist + TILE_SIZE/2) >> TILE_SHIFT;
        maxCol = (startX + maxDist + TILE_SIZE/2) >> TILE_SHIFT;
        maxRow = (startZ + maxDist + TILE_SIZE/2) >> TILE_SHIFT;
        // Example: startX 10000 and maxDist 500 give columns 11548 >> 12 = 2 to 12548 >> 12 = 3.
        // Clamping keeps all bounds inside the map, even for positions off the map.
        minCol = Math.max(Math.min(minCol,width - 1),0);
        minRow = Math.max(Math.min(minRow,height - 1),0);
        maxCol = Math.max(Math.min(maxCol,width - 1),0);
        maxRow = Math.max(Math.min(maxRow,height - 1),0);
        curCol = minCol;
        curRow = minRow;
    }

    /**
     * Returns the current tile type's constraints, moved to that tile's origin. These arrays are
     * shared by all tiles of a type, so the positions hold only until the next call. Iteration
     * runs row by row through the bounds.
     */
    public Constraint[] nextChunk() {
        Constraint[] c = chunks[tileIndices[curCol + curRow*width]];
        for(int i = 0; i < c.length; i++)
            c[i].move(curCol << TILE_SHIFT,curRow << TILE_SHIFT);
        // A single-tile bound finishes after one call, since curCol passes maxCol at once.
        if(curCol == maxCol && curRow < maxRow) { curCol = minCol; curRow++; }
        else curCol++;
        return c;
    }

    public boolean isDone() {
        // Meaningful only after updateBounds. Becomes true once the last column of the last row
        // has been returned.
        return (curCol > maxCol && curRow >= maxRow);
    }
}
