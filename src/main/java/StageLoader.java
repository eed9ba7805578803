/*
 * Builds and tears down the static state that other code reads during one stage: car figures and
 * models, a model group, a ParticleSystem world holding the tile map, the player Kart, the
 * opponents and the current scene goal. setupStage chooses a branch by stage number. Stage 0 and
 * stages 1, 3, 5 and 7 load the player car plus seven path-following opponents, and stage 1 also
 * builds a CheckpointRun. Stages 9 to 12 load the player plus one ghost car, and stage 9 also
 * builds a TrackScene. releaseStage clears these fields and disposes the figures and the textures
 * held here, so it belongs between two setupStage calls.
 */
import app.collision.Kart;
import app.collision.ParticleSystem;
import app.collision.PathWalker;
import app.collision.TileMap;
import app.collision.Walker;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;
import engine.CompositeFigure;
import engine.SceneNode;
import engine.TexturedFigure;

public final class StageLoader {
    /**
     * Null after stage 0 or releaseStage, a CheckpointRun after stage 1 and a TrackScene after
     * stage 9; other stages leave it unchanged.
     */
    public static StageGoal currentScene;
    /**
     * Holds whatever addChild returns once the last opponent model is chained under models[1]; in
     * stages 9 to 12 it is just the ghost model.
     */
    public static SceneNode modelGroup;
    /**
     * Index 0 is the player's car in every branch; the remaining slots are opponent cars, or in
     * stages 9 to 12 the single ghost car at index 1.
     */
    public static SceneNode[] models;
    /**
     * Rebuilt for each stage and given the tile map before any body is attached.
     */
    public static ParticleSystem world;
    public static Kart playerCar;
    /**
     * Seven opponents in stages 0, 1, 3, 5 and 7; null in stages 9 to 12.
     */
    public static PathWalker[] opponents;
    /**
     * Each branch sets this to null except stages 10 to 12, which leave it as it was.
     */
    public static Walker[] effects;
    /**
     * setupStage writes the literals 0, 1 and 3 here rather than the named constants below.
     */
    public static short stageMode;
    public static final short STAGE_START = 0;
    public static final short STAGE_RACE = 1;
    public static final short STAGE_RESULT = 2;
    public static final short STAGE_END = 3;
    public static final short MODE_SOLO = 0;
    public static final short MODE_CHALLENGE = 1;
    public static final short MODE_MULTI = 2;
    public static final short MODE_GHOST = 3;
    /**
     * Replaced by each setupStage branch without disposing the earlier array; disposal happens
     * only in releaseStage.
     */
    private static Figure[] carFigures = null;
    /**
     * Index 0 is the caller's shared flame[0] texture and index 1 is the caller's carTexture.
     */
    private static Texture[] carTextures = null;
    /**
     * Filled only by the ghost branch; index 1 is the texture built from the ghost paint sheet.
     */
    private static Texture[] ghostTextures = null;
    /**
     * flameFigure and flameModel are loaded only for stages above 5; each Kart receives
     * flameModel, which is null for lower stages.
     */
    private static Figure flameFigure = null;
    private static SceneNode flameModel = null;
    
    /**
     * Fills every shared field for one stage number. flame[0] textures every figure, so flame
     * needs at least one entry. ghostData is read only by stages 9 to 12. A stage with no branch,
     * such as 2 or 4, changes only the flame fields. Figures and textures from an earlier call are
     * overwritten, not disposed.
     */
    public static void setupStage(final short stage, final short selectedCar, final Texture carTexture, final Texture[] flame, final Texture sphereTex, final TileMap map, final int[] ghostData) {
        // Stages 7 and 9 to 12 are above 5 and so get a flame model; stages 0 to 5 pass null to
        // the Kart.
        if (stage > 5) {
            try {
                StageLoader.flameFigure = new Figure("/data/flame.mbac");
            }
            catch (Exception ex) {}
            final Figure figure = StageLoader.flameFigure;
            final Texture baseTexture = flame[0];
            // The flame figure takes flame[0], the same texture that every car figure gets.
            figure.setTexture(baseTexture);
            StageLoader.flameModel = new TexturedFigure(StageLoader.flameFigure, 1000);
        }
        else {
            StageLoader.flameFigure = null;
            StageLoader.flameModel = null;
        }
        switch (stage) {
            case 0: {
                StageLoader.stageMode = 0;
                StageLoader.effects = null;
                StageLoader.currentScene = null;
                StageLoader.carFigures = new Figure[8];
                StageLoader.models = new SceneNode[8];
                try {
                    // selectedCar 0 to 3 picks the player model. Any other value leaves
                    // carFigures[0] null, so setTexture below throws, the exception is printed,
                    // and the remaining figures are not loaded.
                    switch (selectedCar) {
                        case 0: {
                            StageLoader.carFigures[0] = new Figure("/data/CHALLENGER.mbac");
                            break;
                        }
                        case 1: {
                            StageLoader.carFigures[0] = new Figure("/data/CHARGER.mbac");
                            break;
                        }
                        case 2: {
                            StageLoader.carFigures[0] = new Figure("/data/CORVETTE.mbac");
                            break;
                        }
                        case 3: {
                            StageLoader.carFigures[0] = new Figure("/data/DRIVE_VAN.mbac");
                            break;
                        }
                    }
                    // The player figure gets two textures: the shared flame[0] first and its own
                    // paint second. releaseStage later disposes only the second.
                    StageLoader.carTextures = new Texture[2];
                    StageLoader.carTextures[0] = flame[0];
                    StageLoader.carTextures[1] = carTexture;
                    StageLoader.carFigures[0].setTexture(StageLoader.carTextures);
                    StageLoader.carFigures[1] = new Figure("/data/BENZ.mbac");
                    StageLoader.carFigures[2] = new Figure("/data/FIAT.mbac");
                    StageLoader.carFigures[3] = new Figure("/data/PICKUP.mbac");
                    StageLoader.carFigures[4] = new Figure("/data/VAN.mbac");
                    StageLoader.carFigures[5] = new Figure("/data/TAXI.mbac");
                    StageLoader.carFigures[6] = new Figure("/data/GRANADA.mbac");
                    StageLoader.carFigures[7] = new Figure("/data/POLICE.mbac");
                    // Starts at 1 because index 0 already has its two-texture array.
                    for (int i = 1; i < StageLoader.carFigures.length; ++i) {
                        StageLoader.carFigures[i].setTexture(flame[0]);
                    }
                    // Every model gets the same 500 argument, and models[j] wraps carFigures[j]
                    // for each index.
                    for (int j = 0; j < StageLoader.models.length; ++j) {
                        StageLoader.models[j] = new TexturedFigure(StageLoader.carFigures[j], 500);
                    }
                    // Models 2 to 7 are chained under models[1], each step keeping what addChild
                    // returns; the player's models[0] stays outside the chain.
                    StageLoader.modelGroup = StageLoader.models[1];
                    for (int k = 2; k < StageLoader.models.length; ++k) {
                        StageLoader.modelGroup = StageLoader.modelGroup.addChild(StageLoader.models[k]);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                StageLoader.world = new ParticleSystem();
                StageLoader.world.setTileMap(map);
                // Only the Kart's first three constructor values differ by car. A selectedCar
                // outside 0 to 3 leaves playerCar as the previous stage left it.
                switch (selectedCar) {
                    case 0: {
                        StageLoader.playerCar = new Kart(193.424f, 129.696f, 481.445f, 0.0f, 0.0f, 0.0f, StageLoader.models[0], StageLoader.flameModel);
                        break;
                    }
                    case 1: {
                        StageLoader.playerCar = new Kart(149.281f, 111.912f, 402.111f, 0.0f, 0.0f, 0.0f, StageLoader.models[0], StageLoader.flameModel);
                        break;
                    }
                    case 2: {
                        StageLoader.playerCar = new Kart(160.739f, 106.912f, 400.678f, 0.0f, 0.0f, 0.0f, StageLoader.models[0], StageLoader.flameModel);
                        break;
                    }
                    case 3: {
                        StageLoader.playerCar = new Kart(160.392f, 161.809f, 418.087f, 0.0f, 0.0f, 0.0f, StageLoader.models[0], StageLoader.flameModel);
                        break;
                    }
                }
                // Opponent i drives models[i + 1]; for example opponents[0] uses models[1] and
                // opponents[6] uses models[7], the same order as the chain above.
                StageLoader.opponents = new PathWalker[7];
                StageLoader.opponents[0] = new PathWalker(144.502f, 120.435f, 387.789f, 0.0f, 0.0f, 0.0f, StageLoader.models[1], map);
                StageLoader.opponents[1] = new PathWalker(128.157f, 115.326f, 301.014f, 0.0f, 0.0f, 0.0f, StageLoader.models[2], map);
                StageLoader.opponents[2] = new PathWalker(167.277f, 157.352f, 438.196f, 0.0f, 0.0f, 0.0f, StageLoader.models[3], map);
                StageLoader.opponents[3] = new PathWalker(168.363f, 176.51f, 408.775f, 0.0f, 0.0f, 0.0f, StageLoader.models[4], map);
                StageLoader.opponents[4] = new PathWalker(144.502f, 133.415f, 377.272f, 0.0f, 0.0f, 0.0f, StageLoader.models[5], map);
                StageLoader.opponents[5] = new PathWalker(157.416f, 117.976f, 391.462f, 0.0f, 0.0f, 0.0f, StageLoader.models[6], map);
                StageLoader.opponents[6] = new PathWalker(144.502f, 133.829f, 377.272f, 0.0f, 0.0f, 0.0f, StageLoader.models[7], map);
                // Every body is attached before world.reset(), and paths and the player's position
                // are set only after it.
                StageLoader.playerCar.attachTo(StageLoader.world);
                for (int l = 0; l < StageLoader.opponents.length; ++l) {
                    StageLoader.opponents[l].attachTo(StageLoader.world);
                }
                StageLoader.world.reset();
                // The third startPath argument runs 0, 1, 2, 0, 1, 2, 0 over the seven opponents.
                StageLoader.opponents[0].startPath(7, 3, (short)0);
                StageLoader.opponents[1].startPath(5, 5, (short)1);
                StageLoader.opponents[2].startPath(5, 7, (short)2);
                StageLoader.opponents[3].startPath(10, 7, (short)0);
                StageLoader.opponents[4].startPath(5, 11, (short)1);
                StageLoader.opponents[5].startPath(9, 11, (short)2);
                StageLoader.opponents[6].startPath(9, 3, (short)0);
                // Stage 0 uses its own start position and builds no goal, so currentScene stays
                // null from above.
                StageLoader.playerCar.place(57344, 50, 40960, 3072);
                break;
            }
            // These stages repeat the stage 0 setup except for the last model and the per-stage
            // placement below. Stage 7 is above 5, so only it gets the flame model here.
            case 1:
            case 3:
            case 5:
            case 7: {
                StageLoader.stageMode = 1;
                StageLoader.effects = null;
                StageLoader.carFigures = new Figure[8];
                StageLoader.models = new SceneNode[8];
                try {
                    switch (selectedCar) {
                        case 0: {
                            StageLoader.carFigures[0] = new Figure("/data/CHALLENGER.mbac");
                            break;
                        }
                        case 1: {
                            StageLoader.carFigures[0] = new Figure("/data/CHARGER.mbac");
                            break;
                        }
                        case 2: {
                            StageLoader.carFigures[0] = new Figure("/data/CORVETTE.mbac");
                            break;
                        }
                        case 3: {
                            StageLoader.carFigures[0] = new Figure("/data/DRIVE_VAN.mbac");
                            break;
                        }
                    }
                    StageLoader.carTextures = new Texture[2];
                    StageLoader.carTextures[0] = flame[0];
                    StageLoader.carTextures[1] = carTexture;
                    StageLoader.carFigures[0].setTexture(StageLoader.carTextures);
                    StageLoader.carFigures[1] = new Figure("/data/BENZ.mbac");
                    StageLoader.carFigures[2] = new Figure("/data/FIAT.mbac");
                    StageLoader.carFigures[3] = new Figure("/data/PICKUP.mbac");
                    StageLoader.carFigures[4] = new Figure("/data/VAN.mbac");
                    StageLoader.carFigures[5] = new Figure("/data/TAXI.mbac");
                    StageLoader.carFigures[6] = new Figure("/data/GRANADA.mbac");
                    StageLoader.carFigures[7] = new Figure("/data/POLICE.mbac");
                    for (int i = 1; i < StageLoader.carFigures.length; ++i) {
                        StageLoader.carFigures[i].setTexture(flame[0]);
                    }
                    // Stops one short so that index 7 can take the composite model built next.
                    for (int j = 0; j < StageLoader.models.length - 1; ++j) {
                        StageLoader.models[j] = new TexturedFigure(StageLoader.carFigures[j], 500);
                    }
                    // The core values go to CompositeFigure together with the police figure and
                    // flame[0]; opponents[6] later drives this model.
                    final int[] core = { 0, 76, 27, 103, 33, 224, 64, 255 };
                    StageLoader.models[7] = new CompositeFigure(StageLoader.carFigures[7], flame[0], core, 500);
                    StageLoader.modelGroup = StageLoader.models[1];
                    for (int k = 2; k < StageLoader.models.length; ++k) {
                        StageLoader.modelGroup = StageLoader.modelGroup.addChild(StageLoader.models[k]);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                StageLoader.world = new ParticleSystem();
                StageLoader.world.setTileMap(map);
                switch (selectedCar) {
                    case 0: {
                        StageLoader.playerCar = new Kart(193.424f, 129.696f, 481.445f, 0.0f, 0.0f, 0.0f, StageLoader.models[0], StageLoader.flameModel);
                        break;
                    }
                    case 1: {
                        StageLoader.playerCar = new Kart(149.281f, 111.912f, 402.111f, 0.0f, 0.0f, 0.0f, StageLoader.models[0], StageLoader.flameModel);
                        break;
                    }
                    case 2: {
                        StageLoader.playerCar = new Kart(160.739f, 106.912f, 400.678f, 0.0f, 0.0f, 0.0f, StageLoader.models[0], StageLoader.flameModel);
                        break;
                    }
                    case 3: {
                        StageLoader.playerCar = new Kart(160.392f, 161.809f, 418.087f, 0.0f, 0.0f, 0.0f, StageLoader.models[0], StageLoader.flameModel);
                        break;
                    }
                }
                StageLoader.opponents = new PathWalker[7];
                StageLoader.opponents[0] = new PathWalker(144.502f, 120.435f, 387.789f, 0.0f, 0.0f, 0.0f, StageLoader.models[1], map);
                StageLoader.opponents[1] = new PathWalker(128.157f, 115.326f, 301.014f, 0.0f, 0.0f, 0.0f, StageLoader.models[2], map);
                StageLoader.opponents[2] = new PathWalker(167.277f, 157.352f, 438.196f, 0.0f, 0.0f, 0.0f, StageLoader.models[3], map);
                StageLoader.opponents[3] = new PathWalker(168.363f, 176.51f, 408.775f, 0.0f, 0.0f, 0.0f, StageLoader.models[4], map);
                StageLoader.opponents[4] = new PathWalker(144.502f, 133.415f, 377.272f, 0.0f, 0.0f, 0.0f, StageLoader.models[5], map);
                StageLoader.opponents[5] = new PathWalker(157.416f, 117.976f, 391.462f, 0.0f, 0.0f, 0.0f, StageLoader.models[6], map);
                StageLoader.opponents[6] = new PathWalker(144.502f, 133.829f, 377.272f, 0.0f, 0.0f, 0.0f, StageLoader.models[7], map);
                StageLoader.playerCar.attachTo(StageLoader.world);
                for (int l = 0; l < StageLoader.opponents.length; ++l) {
                    StageLoader.opponents[l].attachTo(StageLoader.world);
                }
                StageLoader.world.reset();
                StageLoader.opponents[0].startPath(7, 3, (short)0);
                StageLoader.opponents[1].startPath(5, 5, (short)1);
                StageLoader.opponents[2].startPath(5, 7, (short)2);
                StageLoader.opponents[3].startPath(10, 7, (short)0);
                StageLoader.opponents[4].startPath(5, 11, (short)1);
                StageLoader.opponents[5].startPath(9, 11, (short)2);
                StageLoader.opponents[6].startPath(9, 3, (short)0);
                // Only stage 1 places the player and builds a goal. Stages 3, 5 and 7 call no
                // place and keep the previous currentScene.
                switch (stage) {
                    case 1: {
                        StageLoader.playerCar.place(32768, 50, 8192, 1024);
                        final int[] auxWorld = { 6, 45056, 40960, 0, 28672, 28672 };
                        // The CheckpointRun receives models[7], the same composite model that
                        // opponents[6] drives.
                        StageLoader.currentScene = new CheckpointRun(80000L, auxWorld, sphereTex, StageLoader.models[7]);
                        break;
                    }
                }
                // This branch returns after its own collection, so it skips the collection at the
                // end of the method.
                System.gc();
                return;
            }
            case 9:
            case 10:
            case 11:
            case 12: {
                // Ghost stages use two figures, the player at index 0 and the ghost at index 1,
                // and have no opponents.
                StageLoader.stageMode = 3;
                StageLoader.opponents = null;
                StageLoader.carFigures = new Figure[2];
                StageLoader.models = new SceneNode[2];
                try {
                    switch (selectedCar) {
                        case 0: {
                            StageLoader.carFigures[0] = new Figure("/data/CHALLENGER.mbac");
                            break;
                        }
                        case 1: {
                            StageLoader.carFigures[0] = new Figure("/data/CHARGER.mbac");
                            break;
                        }
                        case 2: {
                            StageLoader.carFigures[0] = new Figure("/data/CORVETTE.mbac");
                            break;
                        }
                        case 3: {
                            StageLoader.carFigures[0] = new Figure("/data/DRIVE_VAN.mbac");
                            break;
                        }
                    }
                    StageLoader.carTextures = new Texture[2];
                    StageLoader.carTextures[0] = flame[0];
                    StageLoader.carTextures[1] = carTexture;
                    StageLoader.carFigures[0].setTexture(StageLoader.carTextures);
                    // ghostData needs at least three entries. Entry 0 picks the ghost model: 0 to
                    // 2 each map to their own file and any other value maps to the DRIVE_VAN_GHOST
                    // file. Entries 1 and 2 go to adjustCycle.
                    switch (ghostData[0]) {
                        case 0: {
                            StageLoader.carFigures[1] = new Figure("/data/CHALLENGER_GHOST.mbac");
                            break;
                        }
                        case 1: {
                            StageLoader.carFigures[1] = new Figure("/data/CHARGER_GHOST.mbac");
                            break;
                        }
                        case 2: {
                            StageLoader.carFigures[1] = new Figure("/data/CORVETTE_GHOST.mbac");
                            break;
                        }
                        default: {
                            StageLoader.carFigures[1] = new Figure("/data/DRIVE_VAN_GHOST.mbac");
                            break;
                        }
                    }
                    // The ghost paint starts from the shared car sheet and is turned into a
                    // texture. The sheet reference is dropped right after, so only that texture is
                    // kept here.
                    CarPaint ghostSheet = new CarPaint("/data/all_cars.bmp");
                    ghostSheet.adjustCycle(ghostData[1], ghostData[2]);
                    StageLoader.ghostTextures = new Texture[2];
                    StageLoader.ghostTextures[0] = flame[0];
                    StageLoader.ghostTextures[1] = ghostSheet.toTexture();
                    StageLoader.carFigures[1].setTexture(StageLoader.ghostTextures);
                    ghostSheet = null;
                    for (int i = 0; i < StageLoader.models.length; ++i) {
                        StageLoader.models[i] = new TexturedFigure(StageLoader.carFigures[i], 500);
                    }
                    // The group is only the ghost model, with no chain.
                    StageLoader.modelGroup = StageLoader.models[1];
                }
                catch (Exception ex2) {}
                StageLoader.world = new ParticleSystem();
                StageLoader.world.setTileMap(map);
                switch (selectedCar) {
                    case 0: {
                        StageLoader.playerCar = new Kart(193.424f, 129.696f, 481.445f, 0.0f, 0.0f, 0.0f, StageLoader.models[0], StageLoader.flameModel);
                        break;
                    }
                    case 1: {
                        StageLoader.playerCar = new Kart(149.281f, 111.912f, 402.111f, 0.0f, 0.0f, 0.0f, StageLoader.models[0], StageLoader.flameModel);
                        break;
                    }
                    case 2: {
                        StageLoader.playerCar = new Kart(160.739f, 106.912f, 400.678f, 0.0f, 0.0f, 0.0f, StageLoader.models[0], StageLoader.flameModel);
                        break;
                    }
                    case 3: {
                        StageLoader.playerCar = new Kart(160.392f, 161.809f, 418.087f, 0.0f, 0.0f, 0.0f, StageLoader.models[0], StageLoader.flameModel);
                        break;
                    }
                }
                // Boost charges depend on GameSave.progress being above 5: a value of 6 gives 3
                // charges, while 5 gives none here.
                if (GameSave.progress > 5) {
                    StageLoader.playerCar.setBoostCharges(3);
                }
                // Only stage 9 has a track built. Stages 10 to 12 neither attach the player to the
                // world nor build a scene, so currentScene keeps its earlier value.
                switch (stage) {
                    case 9: {
                        // The 39 values fall into 13 triples whose middle value is 0. The first
                        // triple, 28672, 0, 28672, matches the first and third arguments of place
                        // below.
                        final int[] raceMap = new int[39];
                        raceMap[0] = 28672;
                        raceMap[1] = 0;
                        raceMap[2] = 28672;
                        raceMap[3] = 4096;
                        raceMap[4] = 0;
                        raceMap[5] = 28672;
                        raceMap[6] = 4096;
                        raceMap[7] = 0;
                        raceMap[8] = 55296;
                        raceMap[9] = 4696;
                        raceMap[10] = 0;
                        raceMap[11] = 56744;
                        raceMap[12] = 6144;
                        raceMap[13] = 0;
                        raceMap[14] = 57344;
                        raceMap[15] = 20480;
                        raceMap[16] = 0;
                        raceMap[17] = 57344;
                        raceMap[18] = 20480;
                        raceMap[19] = 0;
                        raceMap[20] = 36864;
                        raceMap[21] = 36864;
                        raceMap[22] = 0;
                        raceMap[23] = 36864;
                        raceMap[24] = 36864;
                        raceMap[25] = 0;
                        raceMap[26] = 28672;
                        raceMap[27] = 40960;
                        raceMap[28] = 0;
                        raceMap[29] = 28672;
                        raceMap[30] = 40960;
                        raceMap[31] = 0;
                        raceMap[32] = 20480;
                        raceMap[33] = 36864;
                        raceMap[34] = 0;
                        raceMap[35] = 20480;
                        raceMap[36] = 36864;
                        raceMap[37] = 0;
                        raceMap[38] = 12288;
                        StageLoader.effects = null;
                        // Waypoints are set before the Kart is attached and before reset, and
                        // place comes after reset.
                        StageLoader.playerCar.setWaypoints(raceMap);
                        StageLoader.playerCar.attachTo(StageLoader.world);
                        StageLoader.world.reset();
                        StageLoader.playerCar.place(28672, 50, 28672, 3072);
                        // raceMs begins with the same 28672, 0, 28672 triple as raceMap and ends
                        // with 12288, the last raceMap value.
                        final int[] raceMs = { 28672, 0, 28672, 36864, 0, 12288 };
                        // All 100 entries are assigned one by one, zeros included.
                        final int[] raceGs = new int[100];
                        raceGs[0] = 1;
                        raceGs[1] = 1;
                        raceGs[2] = 7;
                        raceGs[3] = 7;
                        raceGs[4] = 3;
                        raceGs[5] = 0;
                        raceGs[6] = 7;
                        raceGs[7] = 7;
                        raceGs[8] = 0;
                        raceGs[9] = 0;
                        raceGs[10] = 7;
                        raceGs[11] = 7;
                        raceGs[12] = 1;
                        raceGs[13] = 1;
                        raceGs[14] = 5;
                        raceGs[15] = 7;
                        raceGs[16] = 3;
                        raceGs[17] = 0;
                        raceGs[18] = 5;
                        raceGs[19] = 7;
                        raceGs[20] = 3;
                        raceGs[21] = 0;
                        raceGs[22] = 3;
                        raceGs[23] = 7;
                        raceGs[24] = 3;
                        raceGs[25] = 0;
                        raceGs[26] = 1;
                        raceGs[27] = 7;
                        raceGs[28] = 0;
                        raceGs[29] = 1;
                        raceGs[30] = 1;
                        raceGs[31] = 11;
                        raceGs[32] = 0;
                        raceGs[33] = 0;
                        raceGs[34] = 5;
                        raceGs[35] = 14;
                        raceGs[36] = 2;
                        raceGs[37] = 1;
                        raceGs[38] = 5;
                        raceGs[39] = 11;
                        raceGs[40] = 0;
                        raceGs[41] = 0;
                        raceGs[42] = 5;
                        raceGs[43] = 11;
                        raceGs[44] = 3;
                        raceGs[45] = 1;
                        raceGs[46] = 5;
                        raceGs[47] = 9;
                        raceGs[48] = 3;
                        raceGs[49] = 1;
                        raceGs[50] = 7;
                        raceGs[51] = 9;
                        raceGs[52] = 1;
                        raceGs[53] = 0;
                        raceGs[54] = 9;
                        raceGs[55] = 9;
                        raceGs[56] = 3;
                        raceGs[57] = 1;
                        raceGs[58] = 9;
                        raceGs[59] = 7;
                        raceGs[60] = 2;
                        raceGs[61] = 1;
                        raceGs[62] = 9;
                        raceGs[63] = 7;
                        raceGs[64] = 0;
                        raceGs[65] = 0;
                        raceGs[66] = 10;
                        raceGs[67] = 7;
                        raceGs[68] = 1;
                        raceGs[69] = 0;
                        raceGs[70] = 10;
                        raceGs[71] = 7;
                        raceGs[72] = 3;
                        raceGs[73] = 0;
                        raceGs[74] = 10;
                        raceGs[75] = 5;
                        raceGs[76] = 0;
                        raceGs[77] = 0;
                        raceGs[78] = 10;
                        raceGs[79] = 5;
                        raceGs[80] = 2;
                        raceGs[81] = 1;
                        raceGs[82] = 9;
                        raceGs[83] = 5;
                        raceGs[84] = 1;
                        raceGs[85] = 1;
                        raceGs[86] = 9;
                        raceGs[87] = 5;
                        raceGs[88] = 2;
                        raceGs[89] = 1;
                        raceGs[90] = 9;
                        raceGs[91] = 3;
                        raceGs[92] = 3;
                        raceGs[93] = 0;
                        raceGs[94] = 9;
                        raceGs[95] = 3;
                        raceGs[96] = 0;
                        raceGs[97] = 0;
                        raceGs[98] = 9;
                        raceGs[99] = 3;
                        // TrackScene is given the ghost model, the player Kart and the world, so
                        // all three must already exist at this point.
                        StageLoader.currentScene = new TrackScene(raceMs, raceGs, sphereTex, StageLoader.models[1], StageLoader.playerCar, StageLoader.world);
                        break;
                    }
                }
                System.gc();
                return;
            }
            default:
                break;
        }
        // Reached by stage 0 and by any stage without a branch.
        System.gc();
    }
    
    /**
     * Clears every shared reference, then disposes the figures and the per-car textures. The
     * carTexture passed to setupStage is disposed through carTextures[1], so the caller must not
     * use it afterwards. The flame textures are not disposed here.
     */
    public static void releaseStage() {
        StageLoader.currentScene = null;
        StageLoader.modelGroup = null;
        StageLoader.models = null;
        StageLoader.world = null;
        StageLoader.playerCar = null;
        StageLoader.opponents = null;
        StageLoader.effects = null;
        StageLoader.stageMode = 0;
        // Each slot is disposed in turn, which requires every slot to have been filled by
        // setupStage.
        if (StageLoader.carFigures != null) {
            for (int i = 0; i < StageLoader.carFigures.length; ++i) {
                StageLoader.carFigures[i].dispose();
                StageLoader.carFigures[i] = null;
            }
        }
        StageLoader.carFigures = null;
        // only the per-car texture is owned here; index 0 is shared
        if (StageLoader.carTextures != null) {
            StageLoader.carTextures[1].dispose();
        }
        StageLoader.carTextures = null;
        // Only ghost stages set this array and it is cleared here, so it is non-null only after a
        // ghost stage.
        if (StageLoader.ghostTextures != null) {
            StageLoader.ghostTextures[1].dispose();
        }
        StageLoader.ghostTextures = null;
        // flameModel is not cleared here; the next setupStage call reassigns it.
        if (StageLoader.flameFigure != null) {
            StageLoader.flameFigure.dispose();
        }
        StageLoader.flameFigure = null;
        System.gc();
    }
}
