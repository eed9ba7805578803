/*
 * Builds the playable course for a 16×16 grid of cells and hands it to a TileMap. TILES gives each
 * cell a tile code, and ROAD_SCENE gives each cell an optional prop index. buildCourse loads the
 * track and prop models and textures them. It then creates one scene node per occupied cell and
 * adds one collision set and one RandomPicker per tile code, built by buildWalls and buildPickers.
 * The walls, the pickers and the model switch all look entries up by tile code, so a new code
 * needs an entry in each. A failure while loading models ends the build with null.
 */
import app.collision.BoundsConstraint;
import app.collision.BoxBoundary;
import app.collision.Constraint;
import app.collision.EdgeBoundary;
import app.collision.EdgeConstraint;
import app.collision.ObliquePlaneBoundary;
import app.collision.RandomPicker;
import app.collision.RingConstraint;
import app.collision.TileMap;

import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;
import engine.SceneNode;
import engine.TexturedFigure;

/**
 * Has only static members and is never instantiated. All cell coordinates below are local to one
 * cell and span −2048 to 2048 on x and z, and the road is 2 × 438.857 = 877.714 wide.
 */
public final class CourseFactory {

    /**
     * T0 to T17 are the track tile codes. Each one indexes the wall and picker tables and selects
     * a model and a Y rotation in buildCourse.
     */
    public static final int T0 = 0;
    public static final int T1 = 1;
    public static final int T2 = 2;
    public static final int T3 = 3;
    public static final int T4 = 4;
    public static final int T5 = 5;
    public static final int T6 = 6;
    public static final int T7 = 7;
    public static final int T8 = 8;
    public static final int T9 = 9;
    public static final int T10 = 10;
    public static final int T11 = 11;
    public static final int T12 = 12;
    public static final int T13 = 13;
    public static final int T14 = 14;
    public static final int T15 = 15;
    public static final int T16 = 16;
    public static final int T17 = 17;

    /** Empty tile code — no track piece placed here. */
    public static final int T18 = 18;

    // ------------------------------------------------------------------
    //  Tile type per cell of the 16×16 grid (256 cells)
    // ------------------------------------------------------------------
    public static final int[] TILES = {18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 3, 1, 1, 1, 7, 1,
            7, 1, 7, 7, 13, 12, 11, 5, 18, 18, 0, 18, 18, 18, 0, 18, 8, 1, 10, 0, 18, 18, 3, 9, 5, 18, 0, 18, 18, 3, 2,
            1, 2, 1, 2, 10, 18, 18, 0, 18, 0, 18, 0, 18, 3, 6, 0, 18, 0, 18, 0, 0, 18, 18, 0, 18, 0, 18, 0, 18, 0, 18,
            8, 1, 2, 1, 2, 2, 17, 18, 4, 1, 10, 18, 0, 18, 0, 18, 0, 18, 0, 18, 0, 0, 18, 18, 18, 18, 0, 18, 8, 1, 9, 1,
            2, 1, 2, 1, 2, 2, 14, 16, 15, 1, 10, 18, 0, 18, 18, 18, 0, 18, 0, 18, 0, 4, 5, 18, 18, 18, 0, 18, 0, 18, 18,
            18, 8, 1, 9, 1, 10, 18, 0, 18, 18, 18, 0, 18, 0, 18, 18, 18, 0, 18, 18, 18, 0, 18, 0, 18, 3, 17, 0, 18, 8,
            1, 1, 1, 2, 1, 1, 1, 2, 1, 6, 18, 0, 18, 0, 18, 0, 18, 18, 18, 0, 18, 18, 18, 0, 18, 18, 18, 4, 5, 0, 18, 0,
            18, 18, 18, 0, 18, 18, 18, 0, 18, 18, 18, 18, 0, 0, 18, 4, 1, 1, 1, 9, 1, 1, 1, 9, 1, 13, 12, 11, 9, 6, 18,
            18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18};

    private static final int R0  = 0;
    private static final int R1  = 1;
    private static final int R2  = 2;
    private static final int R3  = 3;
    private static final int R4  = 4;
    private static final int R5  = 5;
    private static final int R6  = 6;
    private static final int R7  = 7;
    private static final int R8  = 8;
    private static final int R9  = 9;
    private static final int R10 = 10;
    private static final int R11 = 11;
    private static final int R12 = 12;
    private static final int R13 = 13;
    private static final int R14 = 14;
    private static final int R15 = 15;
    private static final int R16 = 16;
    private static final int R17 = 17;
    private static final int R18 = 18;
    private static final int R19 = 19;
    private static final int R20 = 20;
    private static final int R21 = 21;
    private static final int R22 = 22;
    private static final int R23 = 23;
    private static final int R24 = 24;
    private static final int R25 = 25;
    private static final int R26 = 26;
    private static final int R27 = 27;
    private static final int R28 = 28;
    private static final int R29 = 29;
    private static final int R30 = 30;
    private static final int R31 = 31;
    private static final int R32 = 32;
    private static final int R33 = 33;
    private static final int R34 = 34;
    private static final int R35 = 35;
    private static final int R36 = 36;
    private static final int R37 = 37;
    private static final int R38 = 38;
    private static final int R39 = 39;
    private static final int R40 = 40;
    private static final int R41 = 41;
    private static final int R42 = 42;
    private static final int R43 = 43;
    private static final int R44 = 44;
    private static final int R45 = 45;
    private static final int R46 = 46;
    private static final int R47 = 47;
    private static final int R48 = 48;
    private static final int R49 = 49;
    private static final int R50 = 50;
    private static final int R51 = 51;
    private static final int R52 = 52;
    private static final int R53 = 53;

    // ------------------------------------------------------------------
    //  Scene prop per cell: index into the 54 prop figures,
    //  NO_PIECE means no prop.
    // ------------------------------------------------------------------
    public static final int NO_PIECE = 54;

    /**
     * Uses the same cell order as TILES, with 256 entries. Values 0–53 pick a sceneRaw figure and
     * 54 leaves the cell bare. Props don't depend on the tile code: ROAD_SCENE[12] is 51 while
     * TILES[12] is the empty code 18, so that empty cell still gets the prop loaded from
     * "/data/wasser.mbac".
     */
    private static final int[] ROAD_SCENE = {54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 51, 54, 54, 54, 54, 54, 49, 54, 49,
            40, 2, 44, 4, 44, 41, 4, 51, 4, 4, 4, 54, 0, 50, 50, 50, 6, 54, 0, 47, 45, 0, 54, 51, 10, 11, 52, 54, 54,
            50, 16, 54, 6, 54, 45, 45, 15, 26, 54, 51, 12, 54, 33, 54, 0, 50, 54, 54, 6, 46, 54, 46, 45, 0, 54, 51, 14,
            54, 35, 54, 54, 50, 49, 50, 6, 54, 8, 45, 45, 54, 54, 51, 53, 13, 31, 54, 0, 50, 49, 50, 3, 46, 54, 54, 45,
            0, 24, 51, 27, 27, 22, 4, 36, 4, 4, 4, 5, 47, 29, 54, 45, 42, 54, 51, 54, 54, 38, 54, 54, 7, 7, 7, 54, 46,
            45, 46, 49, 54, 54, 51, 27, 27, 34, 54, 0, 7, 54, 7, 49, 54, 54, 54, 49, 9, 49, 51, 20, 27, 30, 54, 54, 7,
            7, 7, 54, 50, 48, 50, 54, 50, 49, 51, 54, 54, 21, 54, 37, 54, 54, 19, 18, 54, 54, 54, 49, 49, 23, 51, 28,
            20, 25, 54, 0, 7, 7, 7, 17, 54, 7, 7, 0, 54, 54, 51, 54, 54, 25, 54, 54, 7, 7, 7, 54, 7, 7, 7, 54, 54, 54,
            51, 20, 28, 25, 54, 54, 49, 1, 49, 43, 49, 1, 49, 39, 54, 54, 51, 54, 54, 22, 54, 54, 54, 54, 54, 54, 54,
            54, 54, 54, 54, 54, 51, 54, 54, 54};

    // ------------------------------------------------------------------
    //  Collision constraints — 19 sets, indexed by tile type.
    // ------------------------------------------------------------------
    private static Constraint[][] buildWalls() {
        // Has one slot for each code from 0 to 18, and every slot is filled below. A lookup by any
        // code that appears in TILES therefore finds a non-null constraint array. The slots are
        // filled out of numeric order (T13, T12, T11), but only the index matters.
        Constraint[][] w = new Constraint[19][];

        // Two rectangles block everything beyond x = ±438.857 over the full z range, which leaves
        // a corridor that runs along z. In every EdgeConstraint in this method, the final tag
        // follows the side where the blocked rectangle flanks the road: 0 at +x, 1 at −x, 2 at +z
        // and 3 at −z. The BoundsConstraint closes the cell at floor height 0.
        w[T0] = new Constraint[]{
                new EdgeConstraint(-2048f, -438.857f, -2048f, 2048f, (short) 1),
                new EdgeConstraint(438.857f, 2048f, -2048f, 2048f, (short) 0),
                new BoundsConstraint(-2048f, 2048f, -2048f, 2048f, 0f),
        };

        // Mirrors T0, with the blocked rectangles beyond z = ±438.857, so the corridor runs along
        // x.
        w[T1] = new Constraint[]{
                new EdgeConstraint(-2048f, 2048f, -2048f, -438.857f, (short) 3),
                new EdgeConstraint(-2048f, 2048f, 438.857f, 2048f, (short) 2),
                new BoundsConstraint(-2048f, 2048f, -2048f, 2048f, 0f),
        };

        // A four-way crossing. Each corner is blocked by two EdgeConstraint rectangles that stop
        // at 877.714 from the centre, so together they form an L. The square left inside each L,
        // from 438.857 to 877.714 on both axes, is covered by an EdgeBoundary instead. For
        // example, the −x/−z corner is x∈[−2048,−438.857], z∈[−2048,−877.714] plus
        // x∈[−2048,−877.714], z∈[−877.714,−438.857], with the square x,z∈[−877.714,−438.857] left
        // to the EdgeBoundary.
        w[T2] = new Constraint[]{
                new EdgeConstraint(-2048f, -438.857f, -2048f, -877.714f, (short) 1),
                new EdgeConstraint(-2048f, -877.714f, -877.714f, -438.857f, (short) 3),
                new EdgeConstraint(438.857f, 2048f, -2048f, -877.714f, (short) 0),
                new EdgeConstraint(877.714f, 2048f, -877.714f, -438.857f, (short) 3),
                new EdgeConstraint(-2048f, -438.857f, 877.714f, 2048f, (short) 1),
                new EdgeConstraint(-2048f, -877.714f, 438.857f, 877.714f, (short) 2),
                new EdgeConstraint(438.857f, 2048f, 877.714f, 2048f, (short) 0),
                new EdgeConstraint(877.714f, 2048f, 438.857f, 877.714f, (short) 2),
                new EdgeBoundary(-877.714f, -438.857f, -877.714f, -438.857f, (short) 3),
                new EdgeBoundary(438.857f, 877.714f, -877.714f, -438.857f, (short) 1),
                new EdgeBoundary(-877.714f, -438.857f, 438.857f, 877.714f, (short) 2),
                new EdgeBoundary(438.857f, 877.714f, 438.857f, 877.714f, (short) 0),
                new BoundsConstraint(-2048f, 2048f, -2048f, 2048f, 0f),
        };

        // A curve built from two rings centred on the cell corner (2048, 2048). The radii are 2048
        // − 438.857 = 1609.143 and 2048 + 438.857 = 2486.857, so the two rings sit one road
        // half-width either side of an arc of radius 2048. The inner ring is flagged true and the
        // outer one false.
        w[T3] = new Constraint[]{
                new RingConstraint(-2048f, 2048f, -2048f, 2048f, 1609.143f, 2048f, 2048f, true),
                new RingConstraint(-2048f, 2048f, -2048f, 2048f, 2486.857f, 2048f, 2048f, false),
                new BoundsConstraint(-2048f, 2048f, -2048f, 2048f, 0f),
        };

        // Same two rings as T3, centred on the corner (2048, −2048).
        w[T4] = new Constraint[]{
                new RingConstraint(-2048f, 2048f, -2048f, 2048f, 1609.143f, 2048f, -2048f, true),
                new RingConstraint(-2048f, 2048f, -2048f, 2048f, 2486.857f, 2048f, -2048f, false),
                new BoundsConstraint(-2048f, 2048f, -2048f, 2048f, 0f),
        };

        // Same two rings, centred on the corner (−2048, 2048).
        w[T5] = new Constraint[]{
                new RingConstraint(-2048f, 2048f, -2048f, 2048f, 1609.143f, -2048f, 2048f, true),
                new RingConstraint(-2048f, 2048f, -2048f, 2048f, 2486.857f, -2048f, 2048f, false),
                new BoundsConstraint(-2048f, 2048f, -2048f, 2048f, 0f),
        };

        // Same two rings, centred on the corner (−2048, −2048).
        w[T6] = new Constraint[]{
                new RingConstraint(-2048f, 2048f, -2048f, 2048f, 1609.143f, -2048f, -2048f, true),
                new RingConstraint(-2048f, 2048f, -2048f, 2048f, 2486.857f, -2048f, -2048f, false),
                new BoundsConstraint(-2048f, 2048f, -2048f, 2048f, 0f),
        };

        // A T-junction. One rectangle blocks the whole −z side (z < −438.857), and the +z corners
        // use the L plus EdgeBoundary pattern from T2. This leaves arms open toward −x, +x and +z.
        w[T7] = new Constraint[]{
                new EdgeConstraint(-2048f, 2048f, -2048f, -438.857f, (short) 3),
                new EdgeConstraint(-2048f, -438.857f, 877.714f, 2048f, (short) 1),
                new EdgeConstraint(-2048f, -877.714f, 438.857f, 877.714f, (short) 2),
                new EdgeConstraint(438.857f, 2048f, 877.714f, 2048f, (short) 0),
                new EdgeConstraint(877.714f, 2048f, 438.857f, 877.714f, (short) 2),
                new EdgeBoundary(-877.714f, -438.857f, 438.857f, 877.714f, (short) 2),
                new EdgeBoundary(438.857f, 877.714f, 438.857f, 877.714f, (short) 0),
                new BoundsConstraint(-2048f, 2048f, -2048f, 2048f, 0f),
        };

        // A T-junction with the −x side fully blocked and L-shaped corners on the +x side. The
        // arms are open toward −z, +z and +x.
        w[T8] = new Constraint[]{
                new EdgeConstraint(-2048f, -438.857f, -2048f, 2048f, (short) 1),
                new EdgeConstraint(438.857f, 2048f, -2048f, -877.714f, (short) 0),
                new EdgeConstraint(877.714f, 2048f, -877.714f, -438.857f, (short) 3),
                new EdgeConstraint(438.857f, 2048f, 877.714f, 2048f, (short) 0),
                new EdgeConstraint(877.714f, 2048f, 438.857f, 877.714f, (short) 2),
                new EdgeBoundary(438.857f, 877.714f, -877.714f, -438.857f, (short) 1),
                new EdgeBoundary(438.857f, 877.714f, 438.857f, 877.714f, (short) 0),
                new BoundsConstraint(-2048f, 2048f, -2048f, 2048f, 0f),
        };

        // A T-junction with the +z side fully blocked and L-shaped corners on the −z side. The
        // arms are open toward −x, +x and −z.
        w[T9] = new Constraint[]{
                new EdgeConstraint(-2048f, 2048f, 438.857f, 2048f, (short) 2),
                new EdgeConstraint(-2048f, -438.857f, -2048f, -877.714f, (short) 1),
                new EdgeConstraint(-2048f, -877.714f, -877.714f, -438.857f, (short) 3),
                new EdgeConstraint(438.857f, 2048f, -2048f, -877.714f, (short) 0),
                new EdgeConstraint(877.714f, 2048f, -877.714f, -438.857f, (short) 3),
                new EdgeBoundary(-877.714f, -438.857f, -877.714f, -438.857f, (short) 3),
                new EdgeBoundary(438.857f, 877.714f, -877.714f, -438.857f, (short) 1),
                new BoundsConstraint(-2048f, 2048f, -2048f, 2048f, 0f),
        };

        // A T-junction with the +x side fully blocked and L-shaped corners on the −x side. The
        // arms are open toward −z, +z and −x.
        w[T10] = new Constraint[]{
                new EdgeConstraint(438.857f, 2048f, -2048f, 2048f, (short) 0),
                new EdgeConstraint(-2048f, -438.857f, -2048f, -877.714f, (short) 1),
                new EdgeConstraint(-2048f, -877.714f, -877.714f, -438.857f, (short) 3),
                new EdgeConstraint(-2048f, -438.857f, 877.714f, 2048f, (short) 1),
                new EdgeConstraint(-2048f, -877.714f, 438.857f, 877.714f, (short) 2),
                new EdgeBoundary(-877.714f, -438.857f, -877.714f, -438.857f, (short) 3),
                new EdgeBoundary(-877.714f, -438.857f, 438.857f, 877.714f, (short) 2),
                new BoundsConstraint(-2048f, 2048f, -2048f, 2048f, 0f),
        };

        // A straight road along x whose floor is a sloped plane instead of a BoundsConstraint. The
        // plane runs through the line x = −2048 at height 0 and reaches 721.445 at x = 2048.
        w[T13] = new Constraint[]{
                new EdgeConstraint(-2048f, 2048f, -2048f, -438.857f, (short) 3),
                new EdgeConstraint(-2048f, 2048f, 438.857f, 2048f, (short) 2),
                new ObliquePlaneBoundary(-2048f, 2048f, -2048f, 2048f,
                        -2048f, 0f, 438.857f,
                        -2048f, 0f, -438.857f,
                        2048f, 721.445f, 438.857f),
        };

        // A straight road along x whose flat floor is at 721.445, the top height of the T13 slope.
        w[T12] = new Constraint[]{
                new EdgeConstraint(-2048f, 2048f, -2048f, -438.857f, (short) 3),
                new EdgeConstraint(-2048f, 2048f, 438.857f, 2048f, (short) 2),
                new BoundsConstraint(-2048f, 2048f, -2048f, 2048f, 721.445f),
        };

        // Mirrors T13: the floor plane is at 721.445 along x = −2048 and drops to 0 at x = 2048.
        // TILES holds the run 13, 12, 11 in consecutive cells. Taken along +x, the edge heights
        // there meet as 0→721.445, 721.445, 721.445→0.
        w[T11] = new Constraint[]{
                new EdgeConstraint(-2048f, 2048f, -2048f, -438.857f, (short) 3),
                new EdgeConstraint(-2048f, 2048f, 438.857f, 2048f, (short) 2),
                new ObliquePlaneBoundary(-2048f, 2048f, -2048f, 2048f,
                        -2048f, 721.445f, 438.857f,
                        -2048f, 721.445f, -438.857f,
                        2048f, 0f, 438.857f),
        };

        // A straight road along x with a floor plane that is at 0 at x = −2048 and sinks to
        // −721.445 at x = 2048.
        w[T14] = new Constraint[]{
                new EdgeConstraint(-2048f, 2048f, -2048f, -438.857f, (short) 3),
                new EdgeConstraint(-2048f, 2048f, 438.857f, 2048f, (short) 2),
                new ObliquePlaneBoundary(-2048f, 2048f, -2048f, 2048f,
                        -2048f, 0f, 438.857f,
                        -2048f, 0f, -438.857f,
                        2048f, -721.445f, 438.857f),
        };

        // Mirrors T14: the floor plane is at −721.445 at x = −2048 and rises to 0 at x = 2048.
        // TILES holds the run 14, 16, 15 in consecutive cells, and those edges meet at 0→−721.445,
        // −721.445, −721.445→0.
        w[T15] = new Constraint[]{
                new EdgeConstraint(-2048f, 2048f, -2048f, -438.857f, (short) 3),
                new EdgeConstraint(-2048f, 2048f, 438.857f, 2048f, (short) 2),
                new ObliquePlaneBoundary(-2048f, 2048f, -2048f, 2048f,
                        -2048f, -721.445f, 438.857f,
                        -2048f, -721.445f, -438.857f,
                        2048f, 0f, 438.857f),
        };

        // A straight road along x on a flat floor at −721.445, the bottom height of T14 and T15.
        w[T16] = new Constraint[]{
                new EdgeConstraint(-2048f, 2048f, -2048f, -438.857f, (short) 3),
                new EdgeConstraint(-2048f, 2048f, 438.857f, 2048f, (short) 2),
                new BoundsConstraint(-2048f, 2048f, -2048f, 2048f, -721.445f),
        };

        // A dead end with a single opening. A ring of radius 1600 around the cell centre is
        // flagged false, as the outer curve rings are, and applies only for x ≥ −1526.163. The
        // strip x < −1526.163 is closed by two boxes beyond z = ±438.857, so the only way in or
        // out is the gap of road width at the −x edge.
        w[T17] = new Constraint[]{
                new RingConstraint(-1526.163f, 2048f, -2048f, 2048f, 1600f, 0f, 0f, false),
                new BoxBoundary(-2048f, -1526.163f, -2048f, -438.857f),
                new BoxBoundary(-2048f, -1526.163f, 438.857f, 2048f),
                new BoundsConstraint(-2048f, 2048f, -2048f, 2048f, 0f),
        };

        // The empty code gets only a floor at height 0, with no walls.
        w[T18] = new Constraint[]{
                new BoundsConstraint(-2048f, 2048f, -2048f, 2048f, 0f),
        };

        return w;
    }

    // ------------------------------------------------------------------
    //  One RandomPicker per tile type, each built from four lists of
    //  seven-value entries (null where a list is absent).
    // ------------------------------------------------------------------
    private static RandomPicker[] buildPickers() {
        // Builds 19 pickers, one per tile code. In every seven-value entry below, the first value
        // names the cell edge that the last point lies on: 0 at x = −2048, 1 at z = −2048, 2 at x
        // = +2048 and 3 at z = +2048. The next three values are an intermediate x, y, z point and
        // the last three are the edge point.
        RandomPicker[] randoms = new RandomPicker[19];

        // For a road along z only lists 1 and 3 exist. Each has one entry that passes the midpoint
        // at z = ∓1024 and ends on the matching edge.
        randoms[T0] = new RandomPicker(
                null,
                new int[][]{{1, 0, 0, -1024, 0, 0, -2048}},
                null,
                new int[][]{{3, 0, 0, 1024, 0, 0, 2048}});

        // The along-x counterpart of T0: lists 0 and 2 pass x = ∓1024 and end on the −x or +x
        // edge.
        randoms[T1] = new RandomPicker(
                new int[][]{{0, -1024, 0, 0, -2048, 0, 0}},
                null,
                new int[][]{{2, 1024, 0, 0, 2048, 0, 0}},
                null);

        // Each list offers three exits. Going straight passes the half-way point (for example,
        // −1024 on x for edge 0), while turning uses the cell centre (0, 0, 0) as its middle
        // point. List k never offers code (k + 2) % 4: list 0 holds 0, 1 and 3 but not 2.
        randoms[T2] = new RandomPicker(
                new int[][]{{0, -1024, 0, 0, -2048, 0, 0}, {1, 0, 0, 0, 0, 0, -2048}, {3, 0, 0, 0, 0, 0, 2048}},
                new int[][]{{1, 0, 0, -1024, 0, 0, -2048}, {0, 0, 0, 0, -2048, 0, 0}, {2, 0, 0, 0, 2048, 0, 0}},
                new int[][]{{2, 1024, 0, 0, 2048, 0, 0}, {1, 0, 0, 0, 0, 0, -2048}, {3, 0, 0, 0, 0, 0, 2048}},
                new int[][]{{3, 0, 0, 1024, 0, 0, 2048}, {0, 0, 0, 0, -2048, 0, 0}, {2, 0, 0, 0, 2048, 0, 0}});

        // The curve pickers have two lists with one entry each. The middle point sits 600 from the
        // centre on both axes, toward the corner that the T3 rings are centred on, here (2048,
        // 2048).
        randoms[T3] = new RandomPicker(
                new int[][]{{3, 600, 0, 600, 0, 0, 2048}},
                new int[][]{{2, 600, 0, 600, 2048, 0, 0}},
                null,
                null);

        // Middle point (600, 0, −600), toward the T4 ring centre (2048, −2048).
        randoms[T4] = new RandomPicker(
                new int[][]{{1, 600, 0, -600, 0, 0, -2048}},
                null,
                null,
                new int[][]{{2, 600, 0, -600, 2048, 0, 0}});

        // Middle point (−600, 0, 600), toward the T5 ring centre (−2048, 2048).
        randoms[T5] = new RandomPicker(
                null,
                new int[][]{{0, -600, 0, 600, -2048, 0, 0}},
                new int[][]{{3, -600, 0, 600, 0, 0, 2048}},
                null);

        // Middle point (−600, 0, −600), toward the T6 ring centre (−2048, −2048).
        randoms[T6] = new RandomPicker(
                null,
                null,
                new int[][]{{1, -600, 0, -600, 0, 0, -2048}},
                new int[][]{{0, -600, 0, -600, -2048, 0, 0}});

        // The three non-null lists mirror the junction's three open arms, and each list has a
        // straight choice and a turn toward edge 3.
        randoms[T7] = new RandomPicker(
                new int[][]{{0, -1024, 0, 0, -2048, 0, 0}, {3, 0, 0, 0, 0, 0, 2048}},
                new int[][]{{0, 0, 0, 0, -2048, 0, 0}, {2, 0, 0, 0, 2048, 0, 0}},
                new int[][]{{2, 1024, 0, 0, 2048, 0, 0}, {3, 0, 0, 0, 0, 0, 2048}},
                null);

        // List 2 is null here, while the lists for the open sides each offer two exits.
        randoms[T8] = new RandomPicker(
                new int[][]{{1, 0, 0, 0, 0, 0, -2048}, {3, 0, 0, 0, 0, 0, 2048}},
                new int[][]{{1, 0, 0, -1024, 0, 0, -2048}, {2, 0, 0, 0, 2048, 0, 0}},
                null,
                new int[][]{{3, 0, 0, 1024, 0, 0, 2048}, {2, 0, 0, 0, 2048, 0, 0}});

        // List 1 is null, and each remaining list has two choices that include edge 1 or pairs
        // edges 0 and 2.
        randoms[T9] = new RandomPicker(
                new int[][]{{0, -1024, 0, 0, -2048, 0, 0}, {1, 0, 0, 0, 0, 0, -2048}},
                null,
                new int[][]{{2, 1024, 0, 0, 2048, 0, 0}, {1, 0, 0, 0, 0, 0, -2048}},
                new int[][]{{0, 0, 0, 0, -2048, 0, 0}, {2, 0, 0, 0, 2048, 0, 0}});

        // List 0 is null. The exits offered are edges 0, 1 and 3, matching the arms that T10's
        // walls leave open.
        randoms[T10] = new RandomPicker(
                null,
                new int[][]{{1, 0, 0, -1024, 0, 0, -2048}, {0, 0, 0, 0, -2048, 0, 0}},
                new int[][]{{1, 0, 0, 0, 0, 0, -2048}, {3, 0, 0, 0, 0, 0, 2048}},
                new int[][]{{3, 0, 0, 1024, 0, 0, 2048}, {0, 0, 0, 0, -2048, 0, 0}});

        // The slope and deck pickers keep x as the only horizontal axis, but y varies. The values
        // 721 and 360 are the whole-number deck height and about half of it, and they are placed
        // on the intermediate or edge points.
        randoms[T11] = new RandomPicker(
                new int[][]{{0, -1024, 360, 0, -2048, 721, 0}},
                null,
                new int[][]{{2, 1024, 360, 0, 2048, 0, 0}},
                null);

        randoms[T12] = new RandomPicker(
                new int[][]{{0, -1024, 721, 0, -2048, 721, 0}},
                null,
                new int[][]{{2, 1024, 721, 0, 2048, 721, 0}},
                null);

        randoms[T13] = new RandomPicker(
                new int[][]{{0, -1024, 360, 0, -2048, 0, 0}},
                null,
                new int[][]{{2, 1024, 360, 0, 2048, 721, 0}},
                null);

        randoms[T14] = new RandomPicker(
                new int[][]{{0, -1024, -360, 0, -2048, -721, 0}},
                null,
                new int[][]{{2, 1024, -360, 0, 2048, 0, 0}},
                null);

        randoms[T15] = new RandomPicker(
                new int[][]{{0, -1024, -360, 0, -2048, 0, 0}},
                null,
                new int[][]{{2, 1024, -360, 0, 2048, -721, 0}},
                null);

        randoms[T16] = new RandomPicker(
                new int[][]{{0, -1024, -721, 0, -2048, -721, 0}},
                null,
                new int[][]{{2, 1024, -721, 0, 2048, -721, 0}},
                null);

        // The only route ends on edge 0, the −x edge where the T17 walls leave their single
        // opening.
        randoms[T17] = new RandomPicker(
                null,
                null,
                new int[][]{{0, 0, 0, 0, -2048, 0, 0}},
                null);

        // The empty code offers no routes at all, so all four lists are null.
        randoms[T18] = new RandomPicker(null, null, null, null);

        return randoms;
    }

    // ------------------------------------------------------------------
    //  Asset loading
    // ------------------------------------------------------------------
    public static TileMap buildCourse(Texture[] bgTextures) {
        // Nine track models serve the 18 track codes, because the codes reuse models with
        // different Y rotations.
        Figure[] trackRaw = new Figure[9];   // track piece models
        // Fifty-four props, matching the values 0–53 allowed in ROAD_SCENE.
        Figure[] sceneRaw = new Figure[54];  // scene props

        // Every model must load. A single missing or unreadable file aborts the whole course.
        try {
            trackRaw[0] = new Figure("/data/ID_kreuzung.mbac");
            trackRaw[1] = new Figure("/data/ID_straight_xGerade.mbac");
            trackRaw[2] = new Figure("/data/ID_t_minus_x.mbac");
            trackRaw[3] = new Figure("/data/ID_curve_px_mz.mbac");
            trackRaw[4] = new Figure("/data/ID_bridge_x_2.mbac");
            trackRaw[5] = new Figure("/data/ID_bridge_x_1.mbac");
            trackRaw[6] = new Figure("/data/ID_Tunnel.mbac");
            trackRaw[7] = new Figure("/data/ID_Tunnel_ncl1_1.mbac");
            trackRaw[8] = new Figure("/data/ID_wende_mx.mbac");

            sceneRaw[0]  = new Figure("/data/advert.mbac");
            sceneRaw[1]  = new Figure("/data/advert_z.mbac");
            sceneRaw[2]  = new Figure("/data/bahn_kurve.mbac");
            sceneRaw[3]  = new Figure("/data/bahn_kurve_02.mbac");
            sceneRaw[4]  = new Figure("/data/bahn_modul.mbac");
            sceneRaw[5]  = new Figure("/data/bahn_sign.mbac");
            sceneRaw[6]  = new Figure("/data/bahn_z.mbac");
            sceneRaw[7]  = new Figure("/data/bungalow.mbac");
            sceneRaw[8]  = new Figure("/data/china.mbac");
            sceneRaw[9]  = new Figure("/data/church.mbac");
            sceneRaw[10] = new Figure("/data/cont_02.mbac");
            sceneRaw[11] = new Figure("/data/cont_03.mbac");
            sceneRaw[12] = new Figure("/data/cont_04.mbac");
            sceneRaw[13] = new Figure("/data/cont_06.mbac");
            sceneRaw[14] = new Figure("/data/cont_09.mbac");
            sceneRaw[15] = new Figure("/data/diner.mbac");
            sceneRaw[16] = new Figure("/data/fernsehturm.mbac");
            sceneRaw[17] = new Figure("/data/hospital_01.mbac");
            sceneRaw[18] = new Figure("/data/hospital_02.mbac");
            sceneRaw[19] = new Figure("/data/hospital_03.mbac");
            sceneRaw[20] = new Figure("/data/indu.mbac");
            sceneRaw[21] = new Figure("/data/joe.mbac");
            sceneRaw[22] = new Figure("/data/kran.mbac");
            sceneRaw[23] = new Figure("/data/mall.mbac");
            sceneRaw[24] = new Figure("/data/moto.mbac");
            sceneRaw[25] = new Figure("/data/pier.mbac");
            sceneRaw[26] = new Figure("/data/police_modul.mbac");
            sceneRaw[27] = new Figure("/data/raffinerie.mbac");
            sceneRaw[28] = new Figure("/data/rohr.mbac");
            sceneRaw[29] = new Figure("/data/sas.mbac");
            sceneRaw[30] = new Figure("/data/schiff_bug.mbac");
            sceneRaw[31] = new Figure("/data/schiff_bug_02.mbac");
            sceneRaw[32] = new Figure("/data/schiff_heck.mbac");
            sceneRaw[33] = new Figure("/data/schiff_heck_02.mbac");
            sceneRaw[34] = new Figure("/data/schiff_mitte.mbac");
            sceneRaw[35] = new Figure("/data/schiff_mitte_02.mbac");
            sceneRaw[36] = new Figure("/data/sign_01_master.mbac");
            sceneRaw[37] = new Figure("/data/sign_02_master.mbac");
            sceneRaw[38] = new Figure("/data/sign_03_master.mbac");
            sceneRaw[39] = new Figure("/data/sign_04_master.mbac");
            sceneRaw[40] = new Figure("/data/sign_05_master.mbac");
            sceneRaw[41] = new Figure("/data/sign_06_master.mbac");
            sceneRaw[42] = new Figure("/data/sign_07_master.mbac");
            sceneRaw[43] = new Figure("/data/sign_08_master.mbac");
            sceneRaw[44] = new Figure("/data/sign_09_master.mbac");
            sceneRaw[45] = new Figure("/data/skyscr_01.mbac");
            sceneRaw[46] = new Figure("/data/skyscr_02.mbac");
            sceneRaw[47] = new Figure("/data/tanke.mbac");
            sceneRaw[48] = new Figure("/data/townhall.mbac");
            sceneRaw[49] = new Figure("/data/tree_01.mbac");
            sceneRaw[50] = new Figure("/data/tree_02.mbac");
            sceneRaw[51] = new Figure("/data/wasser.mbac");
            sceneRaw[52] = new Figure("/data/kran_02.mbac");
            sceneRaw[53] = new Figure("/data/cont_10.mbac");
        } catch (Exception e) {
            // After the trace is printed the caller receives null instead of a TileMap, so it must
            // check for null before use.
            e.printStackTrace();
            return null;
        }

        // All track pieces share the same road texture
        for (int i = 0; i < trackRaw.length; i++) {
            // Requires bgTextures to have at least one element. Every track model uses only
            // element 0.
            trackRaw[i].setTexture(bgTextures[0]);
        }

        // Scene props use the full texture array
        for (int i = 0; i < sceneRaw.length; i++) {
            // Each prop gets the whole array, so a prop can draw from any of the background
            // textures.
            sceneRaw[i].setTexture(bgTextures);
        }

        // ---- Track nodes ----
        SceneNode[] trackScene = new SceneNode[256];
        // Each cell holds either one track node or null, and the index into trackScene is the same
        // cell index used by TILES.
        for (int i = 0; i < trackScene.length; i++) {
            // Code 18 and anything above it leaves the cell without a node. A negative code passes
            // this test, matches no case and also ends up as null through default.
            if (TILES[i] < T18) {
                switch (TILES[i]) {
                    case T0:
                        // The same Figure object from trackRaw is given to every node of a given
                        // code, and the 2500 passed here is the same for every node in this
                        // method. For a road along z the straight model is turned by 1024, while
                        // T1 uses it unturned.
                        trackScene[i] = new TexturedFigure(trackRaw[1], 2500);
                        trackScene[i].setRotation(0, 1024, 0);
                        break;
                    case T1:
                        trackScene[i] = new TexturedFigure(trackRaw[1], 2500);
                        break;
                    case T2:
                        // The crossing is symmetric on both axes, so it needs no rotation.
                        trackScene[i] = new TexturedFigure(trackRaw[0], 2500);
                        break;
                    case T3:
                        // The four curve codes share one model and differ only by rotation: T3
                        // uses 3072, T4 uses 0, T5 uses 2048 and T6 uses 1024. For example,
                        // TILES[17] is 3, so cell 17 gets the curve turned by 3072 and the rings
                        // centred on (2048, 2048).
                        trackScene[i] = new TexturedFigure(trackRaw[3], 2500);
                        trackScene[i].setRotation(0, 3072, 0);
                        break;
                    case T4:
                        trackScene[i] = new TexturedFigure(trackRaw[3], 2500);
                        break;
                    case T5:
                        trackScene[i] = new TexturedFigure(trackRaw[3], 2500);
                        trackScene[i].setRotation(0, 2048, 0);
                        break;
                    case T6:
                        trackScene[i] = new TexturedFigure(trackRaw[3], 2500);
                        trackScene[i].setRotation(0, 1024, 0);
                        break;
                    case T7:
                        // The T-junction codes likewise share one model, turned by 1024 for T7,
                        // 2048 for T8, 3072 for T9 and 0 for T10.
                        trackScene[i] = new TexturedFigure(trackRaw[2], 2500);
                        trackScene[i].setRotation(0, 1024, 0);
                        break;
                    case T8:
                        trackScene[i] = new TexturedFigure(trackRaw[2], 2500);
                        trackScene[i].setRotation(0, 2048, 0);
                        break;
                    case T9:
                        trackScene[i] = new TexturedFigure(trackRaw[2], 2500);
                        trackScene[i].setRotation(0, 3072, 0);
                        break;
                    case T10:
                        trackScene[i] = new TexturedFigure(trackRaw[2], 2500);
                        break;
                    case T11:
                        // T11 and T13 share one ramp model, with T13 turned by 2048 so that it
                        // slopes the other way, as their floor planes do.
                        trackScene[i] = new TexturedFigure(trackRaw[5], 2500);
                        break;
                    case T12:
                        trackScene[i] = new TexturedFigure(trackRaw[4], 2500);
                        break;
                    case T13:
                        trackScene[i] = new TexturedFigure(trackRaw[5], 2500);
                        trackScene[i].setRotation(0, 2048, 0);
                        break;
                    case T14:
                        // T14 and T15 share the sloping tunnel model, with T15 turned by 2048, and
                        // T16 uses the level tunnel model.
                        trackScene[i] = new TexturedFigure(trackRaw[7], 2500);
                        break;
                    case T15:
                        trackScene[i] = new TexturedFigure(trackRaw[7], 2500);
                        trackScene[i].setRotation(0, 2048, 0);
                        break;
                    case T16:
                        trackScene[i] = new TexturedFigure(trackRaw[6], 2500);
                        break;
                    case T17:
                        // The turnaround model is used unrotated, so its opening has to match the
                        // −x gap in the T17 walls.
                        trackScene[i] = new TexturedFigure(trackRaw[8], 2500);
                        break;
                    default:
                        break;
                }
            } else {
                // An explicit null keeps empty cells distinguishable from track cells for TileMap.
                trackScene[i] = null;
            }
        }

        // ---- Build road scene props ----
        SceneNode[] envProps = new SceneNode[256];
        for (int i = 0; i < envProps.length; i++) {
            // Any value from 0 to 53 gets a prop. This loop has no try, so a negative entry would
            // throw ArrayIndexOutOfBoundsException out of buildCourse instead of returning null.
            if (ROAD_SCENE[i] < NO_PIECE) {
                envProps[i] = new TexturedFigure(sceneRaw[ROAD_SCENE[i]], 2500);
            } else {
                envProps[i] = null;
            }
        }

        // ---- Collision constraints per tile type ----
        Constraint[][] wallSets = buildWalls();

        // ---- Tile type IDs passed to TileMap ----
        int[] tileIds = new int[256];
        // Copies TILES into a new array, so TileMap receives an array separate from the public
        // static TILES.
        for (int i = 0; i < tileIds.length; i++) {
            tileIds[i] = TILES[i];
        }

        // ---- Build pickers ----
        RandomPicker[] pickers = buildPickers();

        // The per-cell arrays hold 256 entries, which equals the 16 × 16 passed here. The walls
        // and pickers are per tile code rather than per cell, so TileMap has to index them through
        // tileIds.
        return new TileMap(trackScene, envProps, tileIds, wallSets, pickers, 16, 16, 1);
    }
}
