/*
 * Runs one stage of a top-down racing game in fixed-point world units, where 4096 units make one
 * map unit and 24 screen pixels, and each update is one 80 ms frame on a 176 by 208 screen.
 * Objects live in 255 slots of parallel arrays, chained through prevSlot and nextSlot into a free
 * list, the active list walked every frame, and per-map-cell lists of objects parked away from the
 * camera. loadLevelData must fill levelData, and initGame must set the level fields and reset
 * stageStep, before loadNextStep is called until it returns false: tile map, then objects, then
 * camera. After that, updateGame and render run once per frame, and screenMode picks the
 * countdown, play, result, pause, tuning, hint or info screen. updateGame returns false once the
 * stage ends, with GameData.resultCode set, and resetGame clears the per-stage state.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class RaceGame {
    /**
     * Player speed limits and per-frame speed steps, in the scalar speed units kept in car[0].
     * updateGame clamps speed to minVelocity..maxVelocity before nitro adds its boost, so nitro
     * can push speed past the limit within a frame.
     */
    private static int maxVelocity = 550;
    private static int minVelocity = -350;
    private static int velocityIncrement = 75;
    private static int velocityDecrement = -75;
    /**
     * Spin added each frame a turn key is held. After more than spinFrame held frames the turn
     * rate doubles and speed is scaled by spinDamping/4096, where 4096 leaves speed unchanged.
     */
    private static int angularIncrement = 100;
    private static int spinDamping = 4096;
    private static int spinFrame = 6;
    /**
     * Speed cap for AI cars; initGame overwrites it from column 8 of the level table when a
     * numbered level is played.
     */
    public static int aiVelocityMax = 475;
    /**
     * Lower speed clamp for AI cars in steerAI; it lets a stuck rival reverse.
     */
    private static int steerMin = -350;
    private static int aiVelocityIncrement = 65;
    private static int aiVelocityDecrement = -75;
    /**
     * Fixed spin an AI car applies in any frame it steers toward its waypoint.
     */
    private static int steerStep = 128;
    /**
     * Dampers are fractions of 4096. momentumDamping 2500 keeps about 61% of a grounded car's
     * velocity each frame. velocityDamping 4096 keeps the scalar speed as it is. angularDamping 0
     * clears spin right after it is applied.
     */
    private static int momentumDamping = 2500;
    private static int velocityDamping = 4096;
    private static int angularDamping = 0;
    /**
     * Speed kept after a one-corner wall scrape, 3750/4096 or about 92%. crashFactor 0 stops the
     * car outright when both front corners hit.
     */
    private static int crashDamping = 3750;
    private static int crashFactor = 0;
    /**
     * Camera lead: velocity times cameraOffset >> 8 is the point the camera eases toward, moving
     * cameraUpdate/256 of the gap per frame. Nitro sets cameraOffset to 0, and resetCamera
     * restores it from cameraOffsetSaved.
     */
    private static int cameraOffset = 1800;
    private static int cameraOffsetSaved = 1800;
    private static int cameraUpdate = 16;
    /**
     * Thrust given at load to moving traffic (types 4..6) through objectTimer.
     */
    private static int trafficVelocityIncrement = 650;
    /**
     * Which loading step loadNextStep runs next; initGame resets it to 0.
     */
    private static int stageStep = 0;
    /**
     * AI waypoints in world units, the centre of a map unit taken from the level file.
     */
    private static int[] pathX = null;
    private static int[] pathY = null;
    /**
     * Checkpoint boxes in race order. Entering box length-1 counts a lap, and distances to the
     * next box rank the cars.
     */
    private static int[] boundMinX = null;
    private static int[] boundMinY = null;
    private static int[] boundMaxX = null;
    private static int[] boundMaxY = null;
    // Per map cell: first and last object parked in that cell
    private static byte[] cellFirst = null;
    private static byte[] cellLast = null;
    // Doubly linked object lists: previous and next slot
    private static byte[] prevSlot = null;
    private static byte[] nextSlot = null;
    /**
     * Type code of each slot, which picks both the update in updateObjects and the sprite in
     * drawObjects. Adding 8 turns live cars 0..3 into wrecked 8..11 and traffic 4..6 into spinning
     * 12..14.
     */
    private static byte[] objectType = null;
    private static int[] objectX = null;
    private static int[] objectY = null;
    /**
     * Heading for vehicles, 4096 per turn so a quarter turn is 1024. Other types reuse it as an
     * animation frame, a countdown, or a pickup kind.
     */
    private static short[] objectAngle = null;
    private static short[] objectVelX = null;
    private static short[] objectVelY = null;
    private static short[] objectSpin = null;
    /**
     * Reused per type: traffic thrust or spin countdown, effect length, popup score value, pickup
     * respawn second, or smoke interval for wrecks.
     */
    private static int[] objectTimer = null;
    /**
     * Hit points for traffic, starting at 5; a blink countdown for pickups.
     */
    private static int[] objectHits = null;
    // Cars hold an int[33] state: [0] speed, [1..12] corner positions and surfaces,
    // [17] AI path target, [18] health, [19] collision cooldown, [20] checkpoint, [21] lap
    private static Object[] objectData = null;
    /**
     * Head of the free slot list. A byte of -1, which is 255 after & 255, ends any slot list.
     */
    private static byte freeHead = 0;
    private static int listHead = 255;
    private static int listTail = 255;
    /**
     * playerIndex is the player's slot. targetIndex is the last rival loaded, chased in stage type
     * 3. followIndex is the slot the camera follows.
     */
    private static int playerIndex = 0;
    private static int targetIndex = 0;
    private static int followIndex = -1;
    /**
     * Smoothed camera lead, in world units, added to the followed car's position.
     */
    private static int cameraLagX = 0;
    private static int cameraLagY = 0;
    /**
     * Top-left of the view in pixels, clamped to the map by updateCamera.
     */
    private static int cameraX;
    private static int cameraY;
    public static Sprite carSprite = null;
    public static Sprite shadowSprite;
    public static Sprite critterSprite = null;
    public static Sprite markerSprite = null;
    /**
     * Consecutive frames the left or right turn key has been held; reset to 0 when released.
     */
    private static int turnLeftCount = 0;
    private static int turnRightCount = 0;
    /**
     * Ring of 64 skid lines stored in pixel coordinates; lineWriteIndex is the next slot to write
     * and lineCount the number in use.
     */
    private static short[] lineX1 = null;
    private static short[] lineY1 = null;
    private static short[] lineX2 = null;
    private static short[] lineY2 = null;
    private static int lineWriteIndex = 0;
    private static int lineCount = 0;
    private static int score = 0;
    /**
     * Stage time left in milliseconds, lowered by 80 per play frame.
     */
    private static int timeRemaining = 0;
    private static int lives = 0;
    /**
     * Screen state: -1 start hint, 0 countdown, 1 play, 2 win, 3 loss, 4 pause menu, 5 tuning
     * list, 6 hint during play, 7 level info.
     */
    public static int screenMode = 0;
    /**
     * Milliseconds left on the countdown or on the result screen. stageTimerStart marks the next
     * whole second at which a countdown beep plays.
     */
    private static int stageTimer = 0;
    private static int stageTimerStart = 0;
    private static int messageIndex = 0;
    private static int bonusTimer = 0;
    /**
     * Score multiplier, 1 normally and 2 or 4 while bonusTimer runs.
     */
    private static int bonusMultiplier = 0;
    /**
     * Fills while the player drives with a lane surface; see the comment in updateCar.
     */
    private static int laneHold = 0;
    /**
     * enemiesLeft counts live rivals, rivalsFinished counts rivals that completed all laps, and
     * playersLeft is 1 while the player's car is not wrecked.
     */
    private static int enemiesLeft = 0;
    private static int rivalsFinished = 0;
    private static int playersLeft = 0;
    /**
     * Rises by 8 each play frame; its bits set the blink phases in drawObjects and drawHud.
     */
    private static int frameCounter = 0;
    /**
     * Message scrolling at the bottom of the screen, -1 for none. messageDeadline is the
     * wall-clock second after which a random remark may be shown.
     */
    private static int pendingMessage = -1;
    private static int messageDeadline = 0;
    public static Sprite smokeSprite = null;
    public static Sprite decorationSprite = null;
    public static Sprite wreckSprite;
    public static Sprite finishSprite = null;
    public static Sprite sparkSprite = null;
    public static Sprite wheelSprite = null;
    public static Sprite mineSprite = null;
    public static Sprite skidSprite = null;
    public static boolean active = false;
    private static int animTick = 0;
    /**
     * Wall-clock seconds, refreshed each play frame; pickup respawn times are compared against it.
     */
    private static int nowSeconds = 0;
    /**
     * messageTick counts frames of the full-width hint text pendingTextId, which is -1 when no
     * hint is open.
     */
    public static int messageTick = 0;
    public static int pendingTextId;
    /**
     * Frames left of blinking on the newest life icon or health bar.
     */
    private static int lifeFlash = 0;
    private static int healthFlash = 0;
    /**
     * Closest squared distance the player has had to the next checkpoint box. slowTimer grows
     * while the player drifts farther away than that.
     */
    private static int bestDistance = 0;
    private static int slowTimer = 0;
    private static int infoLines = 0;
    private static int titleFlash = 0;
    private static int aiTimer = 0;
    private static int signFrame = 0;
    /**
     * Slots of all cars. Index 0 is always the player and rivals follow, so activeCount is the
     * number of cars.
     */
    private static int activeCount = 0;
    private static int[] activeCars = null;
    /**
     * Draw queue of up to 64 entries per frame, chained per layer through queueNext.
     */
    private static int queueCount = 0;
    private static short[] queueX = null;
    private static short[] queueY = null;
    private static Object[] queueItem = null;
    private static byte[] queueFrame = null;
    private static byte[] queueNext = null;
    /**
     * First queue entry of each of the 7 draw layers, -1 when the layer is empty.
     */
    private static byte[] layerHead = null;
    private static int menuRow = 0;
    private static int optionRow = 0;
    /**
     * Player's 1-based place, set by sortActiveCars.
     */
    private static int playerRank = 0;
    /**
     * Milliseconds of nitro left. nitroPulse counts frames between nitro smoke puffs.
     */
    private static int nitroTimer = 0;
    private static int nitroPulse = 0;
    /**
     * Set in stage type 3 once the player has come close to the target car.
     */
    private static boolean targetReached = false;
    private static boolean braking = false;
    private static int textTick = 0;
    public static byte[][] levelData;
    /**
     * Key-repeat state for the tuning screen: adjustState is the phase, adjustDir the step applied
     * this frame, and adjustRepeat a frame counter.
     */
    public static int adjustState = 0;
    public static int adjustDir = 0;
    public static int adjustRepeat = 0;
    /**
     * Hint text ids indexed by hint bit minus 1, so bits 1..12 are valid.
     */
    private static short[] hintIds = new short[]{141, 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152};
    public static short[] smokeFrames = new short[]{0, 0, 8, 8, 4, 4, 0, 8, 18, 13, 9, 7, 18, 0, 23, 22, 11, 13, 41, 0, 28, 27, 14, 15, 69, 0, 28, 29, 14, 15, 0, 27, 31, 32, 16, 16, 31, 28, 32, 32, 16, 16, 63, 29, 31, 31, 16, 15};
    public static short[] sparkFrames = new short[]{0, 0, 13, 13, 6, 6, 13, 0, 22, 23, 9, 12, 35, 0, 27, 26, 13, 13, 62, 0, 30, 27, 15, 13, 92, 0, 30, 28, 15, 15, 122, 0, 31, 28, 16, 15, 153, 0, 29, 30, 15, 16, 182, 0, 28, 28, 15, 16};
    public static short[] skidFrames = new short[]{0, 0, 1, 1, 0, 0, 0, 15, 7, 7, 3, 3, 7, 15, 12, 11, 6, 6, 2, 0, 14, 15, 7, 8};
    public static short[] wheelFrames = new short[]{0, 0, 4, 4, -9, 0, 4, 0, 4, 4, -20, 0, 8, 0, 3, 3, -9, -28, 11, 0, 3, 3, -21, -28, 14,
            0, 4, 2, -13, 0, 18, 0, 3, 4, -22, -1, 21, 0, 3, 3, -8, -28, 24, 0, 3, 3, -17, -29, 27, 0, 4, 2, -16, 0, 31,
            0, 3, 4, -24, -2, 34, 0, 3, 3, -5, -26, 37, 0, 3, 2, -13, -31, 40, 0, 5, 2, -19, -1, 45, 0, 2, 4, -28, -6,
            47, 0, 2, 3, -3, -23, 49, 0, 3, 2, -10, -30, 52, 0, 4, 2, -21, -2, 56, 0, 2, 4, -29, -8, 58, 0, 2, 3, -2,
            -21, 60, 0, 3, 2, -9, -29, 63, 0, 4, 2, -22, -3, 67, 0, 2, 5, -29, -9, 69, 0, 2, 3, -1, -19, 71, 0, 3, 2,
            -7, -27, 74, 0, 4, 3, -26, -5, 78, 0, 2, 4, -30, -12, 80, 0, 2, 3, 0, -16, 82, 0, 3, 3, -4, -24, 85, 0, 4,
            3, -27, -7, 89, 0, 2, 4, -30, -15, 91, 0, 3, 3, 0, -12, 94, 0, 3, 3, -1, -21, 0, 4, 4, 4, -28, -9, 4, 4, 4,
            4, -28, -20, 8, 3, 3, 3, -1, -9, 11, 3, 3, 3, -1, -21, 14, 2, 2, 4, -30, -13, 16, 4, 4, 3, -27, -22, 21, 3,
            3, 3, -1, -8, 24, 3, 3, 3, 0, -17, 27, 2, 2, 4, -30, -16, 29, 4, 4, 3, -26, -24, 34, 3, 3, 3, -4, -5, 37, 2,
            2, 3, 0, -13, 39, 2, 2, 5, -29, -19, 41, 2, 4, 2, -22, -28, 49, 2, 3, 2, -6, -3, 47, 3, 2, 3, 0, -10, 60, 2,
            2, 4, -28, -21, 52, 2, 4, 2, -20, -29, 71, 2, 3, 2, -8, -2, 58, 3, 2, 3, -1, -9, 69, 3, 2, 4, -27, -23, 62,
            2, 5, 2, -18, -30, 62, 4, 3, 2, -9, -1, 65, 4, 2, 3, -2, -7, 74, 3, 3, 4, -23, -27, 41, 4, 4, 2, -15, -31,
            71, 4, 3, 2, -12, 0, 80, 3, 3, 3, -4, -4, 83, 3, 3, 4, -21, -27, 91, 3, 4, 2, -12, -30, 86, 3, 3, 3, -16, 0,
            77, 4, 3, 3, -7, -1, 0, 8, 4, 4, -19, -28, 4, 8, 4, 4, -8, -28, 16, 7, 3, 3, -20, -1, 20, 6, 3, 3, -8, -1,
            49, 4, 4, 2, -15, -30, 23, 6, 3, 4, -7, -27, 29, 7, 3, 3, -21, 0, 26, 6, 3, 2, -12, 0, 41, 6, 4, 2, -12,
            -30, 26, 8, 3, 4, -5, -26, 71, 6, 3, 3, -24, -3, 20, 9, 3, 1, -16, 0, 53, 4, 5, 2, -8, -29, 45, 4, 2, 4, -2,
            -22, 67, 5, 2, 3, -27, -6, 80, 6, 3, 2, -19, 0, 47, 6, 4, 2, -7, -28, 95, 3, 2, 4, -1, -20, 37, 5, 2, 3,
            -28, -8, 34, 6, 3, 2, -20, -1, 91, 5, 4, 2, -5, -27, 89, 3, 2, 5, 0, -18, 32, 7, 2, 3, -29, -9, 8, 10, 3, 2,
            -22, -2, 51, 6, 4, 3, -1, -23, 55, 6, 2, 4, 1, -15, 39, 7, 2, 3, -29, -12, 86, 6, 3, 3, -24, -4, 57, 6, 4,
            3, 0, -21, 61, 6, 2, 4, 1, -12, 91, 7, 3, 3, -28, -17, 94, 7, 3, 3, -27, -7, 8, 6, 4, 4, 0, -21, 12, 6, 4,
            4, 0, -9, 71, 9, 3, 3, -28, -21, 88, 9, 3, 3, -28, -9, 34, 8, 2, 4, 0, -16, 57, 9, 4, 3, -1, -8, 36, 8, 3,
            3, -28, -22, 41, 8, 3, 3, -29, -13, 63, 6, 2, 4, 0, -13, 44, 8, 4, 3, -2, -6, 48, 8, 3, 3, -25, -25, 65, 7,
            2, 3, -30, -17, 69, 7, 2, 5, -1, -10, 11, 10, 4, 2, -6, -4, 15, 10, 3, 2, -23, -29, 74, 7, 2, 3, -30, -21,
            67, 8, 2, 4, -1, -8, 18, 10, 4, 2, -7, -2, 83, 7, 3, 2, -20, -29, 89, 9, 2, 3, -28, -21, 81, 8, 2, 4, -3,
            -6, 29, 10, 5, 2, -9, -1, 91, 10, 3, 2, -20, -30, 51, 9, 2, 3, -28, -23, 97, 0, 3, 4, -6, -2, 22, 10, 4, 2,
            -13, 0, 94, 10, 3, 2, -17, -31, 83, 9, 3, 3, -25, -26, 78, 8, 3, 4, -8, -1, 53, 10, 4, 2, -16, 0, 97, 4, 3,
            3, -13, -29, 97, 7, 3, 3, -22, -28};
    /**
     * Random remarks picked per stage type; the row index is GameData.stageType.
     */
    private static final short[][] remarkIds = new short[][]{{129, 130, 131}, {129, 130, 131, 132}, {129, 130, 131, 133}, {129, 130, 131, 133}, {129, 130, 131, 132}};
    public static Sprite backgroundSprite;
    public static Sprite hudSprite = null;
    public static Sprite digitSprite = null;
    public static Sprite lifeSprite = null;
    public static Sprite menuSprite = null;
    public static Sprite signSprite = null;

    /**
     * Resets score, timers, lives, buffers and the draw queue for a new stage, and copies the
     * chosen level's table row into GameData. It leaves stageStep at 0, so loadNextStep loads from
     * the beginning.
     */
    public static final void initGame() {
        score = 0;
        stageStep = 0;
        // With levelIndex -1 the GameData level fields keep whatever values they already hold.
        // Otherwise the row's nine columns are copied, and savedLevel remembers the row for hints
        // and the info text.
        if (GameData.levelIndex != -1) {
            GameData.mapFileIndex = GameData.levelTable[GameData.levelIndex][0];
            GameData.objectFileIndex = GameData.levelTable[GameData.levelIndex][1];
            GameData.tileSetIndex = GameData.levelTable[GameData.levelIndex][2];
            GameData.detailLevel = GameData.levelTable[GameData.levelIndex][3];
            GameData.stageType = GameData.levelTable[GameData.levelIndex][4];
            GameData.stageSeconds = GameData.levelTable[GameData.levelIndex][5];
            GameData.lapCount = GameData.levelTable[GameData.levelIndex][6];
            GameData.rivalsToLose = GameData.levelTable[GameData.levelIndex][7];
            aiVelocityMax = GameData.levelTable[GameData.levelIndex][8];
            GameData.savedLevel = GameData.levelIndex;
        }

        messageTick = 0;
        pendingTextId = -1;
        // Seconds become milliseconds; at 80 ms per frame, 90 seconds would last 1125 frames.
        timeRemaining = GameData.stageSeconds * 1000;
        lives = 5;
        bonusTimer = 0;
        bonusMultiplier = 1;
        lineX1 = new short[64];
        lineY1 = new short[64];
        lineX2 = new short[64];
        lineY2 = new short[64];
        lineWriteIndex = 0;
        lineCount = 0;
        titleFlash = 16;
        screenMode = 0;
        // For the first five levels a start hint on bits 8..12 is shown once. showHintOnce sets
        // screenMode 6, and this line replaces it with -1, so closing the hint leads into the
        // countdown instead of play.
        if (GameData.savedLevel < 5 && showHintOnce(8 + GameData.savedLevel)) {
            screenMode = -1;
        }

        // A 3000 ms countdown. updateGame beeps each time it crosses a whole second and switches
        // to play mode when it runs out.
        stageTimer = 3000;
        stageTimerStart = stageTimer;
        enemiesLeft = 0;
        rivalsFinished = 0;
        playersLeft = 0;
        aiTimer = 0;
        signFrame = 1;
        frameCounter = 0;
        queueX = new short[64];
        queueY = new short[64];
        queueItem = new Object[64];
        queueFrame = new byte[64];
        queueNext = new byte[64];
        queueCount = 0;
        layerHead = new byte[7];

        for (int slot = 0; slot < 7; ++slot) {
            layerHead[slot] = -1;
        }

        braking = false;
        animTick = 0;
        // Wall-clock seconds; the first random remark can come 10 seconds after the start.
        nowSeconds = (int)(System.currentTimeMillis() / 1000L);
        messageDeadline = nowSeconds + 10;
        active = true;
    }

    /**
     * Runs one loading step per call and returns false once all three are done, so the caller can
     * redraw between steps. The tile map comes first because loadLevel reads tile attributes and
     * the map size. The camera step needs the followIndex that loadLevel sets.
     */
    public static final boolean loadNextStep() throws Exception {
        System.gc();
        System.out.println(new StringBuffer().append("game load:").append(stageStep).append(" ").append(Runtime.getRuntime().freeMemory()).toString());
        CMIDlet.mCanvas.setState(CMIDlet.mCanvas.state, true);
        switch(stageStep) {
            case 0:
                TileMap.loadLevel(GameData.mapFileIndex, GameData.tileSetIndex, GameData.detailLevel);
                break;
            case 1:
                loadLevel(GameData.objectFileIndex);
                break;
            case 2:
                updateCamera();
                activateCellsAroundCamera();
                break;
            default:
                return false;
        }

        ++stageStep;
        return true;
    }

    /**
     * Reads resources /data/l0 to /data/l15 into levelData. Each one is opened twice: once to
     * count its bytes, once to copy them into an array of that size. Any exception, such as a
     * missing resource, is swallowed. The entry stays null if counting failed, or is left partly
     * filled if the copy failed.
     */
    public static final void loadLevelData() {
        levelData = new byte[16][];

        for(int levelNumber = 0; levelNumber < 16; ++levelNumber) {
            InputStream firstStream = CMIDlet.mCanvas.getClass().getResourceAsStream(new StringBuffer().append("/data/l").append(levelNumber).toString());
            int size = 0;

            try {
                while(firstStream.read() != -1) {
                    ++size;
                }

                firstStream.close();
                levelData[levelNumber] = new byte[size];
                InputStream secondStream = CMIDlet.mCanvas.getClass().getResourceAsStream(new StringBuffer().append("/data/l").append(levelNumber).toString());

                for(int index = 0; index < size; ++index) {
                    levelData[levelNumber][index] = (byte)(secondStream.read() & 255);
                }
                secondStream.close();
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Level file layout, in order: path point count then byte pairs, bound count then four bytes
     * per box, object count then 17-byte object records.
     */
    private static void loadLevel(int levelNumber) throws Exception {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(levelData[levelNumber]);
        DataInputStream data = new DataInputStream(byteStream);
        // Counts are unsigned bytes, so each section holds at most 255 entries.
        int pathCount = data.readByte() & 255;
        pathX = new int[pathCount];
        pathY = new int[pathCount];

        for(int index = 0; index < pathCount; ++index) {
            int px = data.readByte() & 255;
            int py = data.readByte() & 255;
            // Shifting by 12 turns a map unit into world units, and 2048 is half a unit, so byte 3
            // becomes 3*4096+2048 = 14336, the middle of unit 3.
            pathX[index] = (px << 12) + 2048;
            pathY[index] = (py << 12) + 2048;
        }

        int boundCount = data.readByte() & 255;
        boundMinX = new int[boundCount];
        boundMinY = new int[boundCount];
        boundMaxX = new int[boundCount];
        boundMaxY = new int[boundCount];

        for(int index = 0; index < boundCount; ++index) {
            int minX = data.readByte() & 255;
            int minY = data.readByte() & 255;
            int maxX = data.readByte() & 255;
            int maxY = data.readByte() & 255;
            // Box edges are not centred: a box from unit 2 to unit 4 spans 8192..16384, and
            // isInsideBounds includes both edges.
            boundMinX[index] = minX << 12;
            boundMinY[index] = minY << 12;
            boundMaxX[index] = maxX << 12;
            boundMaxY[index] = maxY << 12;
        }

        // All 255 slots start on the free list 0→1→…→254. nextSlot[254] is (byte)255, which reads
        // as -1 and ends the chain, and prevSlot[0] is -1.
        prevSlot = new byte[255];
        nextSlot = new byte[255];
        freeHead = 0;
        listHead = -1;
        listTail = -1;

        for(int index = 0; index < 255; ++index) {
            prevSlot[index] = (byte)(index - 1);
            nextSlot[index] = (byte)(index + 1);
        }

        // Every map cell starts with an empty parked list.
        cellFirst = new byte[GameData.mapWidth * GameData.mapHeight];
        cellLast = new byte[GameData.mapWidth * GameData.mapHeight];

        for(int index = 0; index < GameData.mapWidth * GameData.mapHeight; ++index) {
            cellFirst[index] = -1;
            cellLast[index] = -1;
        }

        // activeCars[0] is kept for the player, so rivals fill from index 1 and activeCount starts
        // at 1.
        activeCars = new int[8];
        activeCount = 1;
        objectType = new byte[255];
        objectX = new int[255];
        objectY = new int[255];
        objectAngle = new short[255];
        objectVelX = new short[255];
        objectVelY = new short[255];
        objectSpin = new short[255];
        objectTimer = new int[255];
        objectHits = new int[255];
        objectData = new Object[255];
        int objectTotal = data.readByte() & 255;

        for(int index = 0; index < objectTotal; ++index) {
            byte type = data.readByte();
            int ox = data.readInt();
            int oy = data.readInt();
            short angle = data.readShort();
            short velX = data.readShort();
            short velY = data.readShort();
            short spin = data.readShort();
            // A kind-2 pickup (type 16 with angle 2) is loaded only in a numbered level whose
            // unlock bit is still clear. Every other record is always loaded.
            if (type != 16 || angle != 2 || GameData.levelIndex != -1 && (GameData.unlockedMask & 1 << GameData.levelIndex) == 0) {
                // Cell key: one cell is 2^15 world units (8 map units, 192 pixels), and rows are 1
                // << tileShift apart. relocateObject and activateCellsAroundCamera use the same
                // layout.
                int cellKey = (ox >> 15) + (oy >> 15 << GameData.tileShift);
                // Cars (types 0..3) go straight into the active list. Everything else is parked in
                // its map cell until the camera comes near.
                int slot = type > 3 ? acquireCellAt(cellKey) : acquireCell();
                objectType[slot] = type;
                objectX[slot] = ox;
                objectY[slot] = oy;
                objectAngle[slot] = angle;
                objectVelX[slot] = velX;
                objectVelY[slot] = velY;
                objectSpin[slot] = spin;
                switch(type) {
                    case 0: {
                        playerIndex = slot;
                        followIndex = slot;
                        // The start heading is the low two bits of the tile attribute as a quarter
                        // turn, so attribute 2 gives 2048.
                        objectAngle[slot] = (short)((TileMap.getAttribute(ox, oy) & 3) << 10);
                        // Car state: health car[18] is 50. car[20] is the nearest checkpoint box
                        // and car[24] the squared distance to the next one. car[27..28] hold the
                        // last position on passable ground. Timers and modes car[29..31] start at
                        // 0.
                        objectData[slot] = new int[33];
                        int[] car = (int[])objectData[slot];
                        car[0] = 0;
                        car[18] = 50;
                        car[19] = 0;
                        car[20] = nearestPathIndex(ox, oy);
                        car[21] = 0;
                        car[22] = 0;
                        car[23] = 0;
                        car[24] = distanceToBounds((car[20] + 1) % boundMinX.length, ox, oy);
                        car[25] = 0;
                        car[27] = ox;
                        car[28] = oy;
                        car[29] = 0;
                        car[30] = 0;
                        car[31] = 0;
                        // Starts the best distance at the player's start, so slowTimer counts only
                        // from here.
                        bestDistance = car[24];
                        activeCars[0] = slot;
                        ++playersLeft;
                        break;
                    }
                    case 1:
                    case 2:
                    case 3: {
                        targetIndex = slot;
                        objectAngle[slot] = (short)((TileMap.getAttribute(ox, oy) & 3) << 10);
                        objectData[slot] = new int[33];
                        int[] rival = (int[])objectData[slot];
                        rival[0] = 0;
                        // Rivals also get car[17], the nearest waypoint, as their first target,
                        // and start with half the player's health.
                        rival[17] = findNearestPath(ox, oy);
                        rival[18] = 25;
                        rival[19] = 0;
                        rival[20] = nearestPathIndex(ox, oy);
                        rival[21] = 0;
                        rival[22] = 0;
                        rival[23] = 0;
                        rival[24] = distanceToBounds((rival[20] + 1) % boundMinX.length, ox, oy);
                        rival[25] = 0;
                        rival[27] = ox;
                        rival[28] = oy;
                        rival[29] = 0;
                        rival[30] = 0;
                        rival[31] = 0;
                        // Rivals join the player in activeCars, where collisions and ranking find
                        // them.
                        activeCars[activeCount++] = slot;
                        ++enemiesLeft;
                        break;
                    }
                    case 4:
                    case 5:
                    case 6:
                        objectAngle[slot] = (short)((TileMap.getAttribute(ox, oy) & 3) << 10);
                        // Moving traffic: objectTimer is its thrust, and it can take five hits.
                        objectTimer[slot] = trafficVelocityIncrement;
                        objectHits[slot] = 5;
                        break;
                    case 16:
                        // Respawn second 0 is always in the past, so the pickup is available at
                        // once.
                        objectTimer[slot] = 0;
                        objectHits[slot] = 0;
                        break;
                    case 23:
                        // Wrecked traffic smokes whenever its counter drops to 0, so a start of 1
                        // makes it smoke on its first update.
                        objectTimer[slot] = 1;
                        break;
                    case 25:
                    case 26:
                    case 27:
                        // Alternative traffic variants map onto types 4..6
                        objectType[slot] = (byte)(type - 25 + 4);
                        objectAngle[slot] = (short)((TileMap.getAttribute(ox, oy) & 3) << 10);
                        // Timer 0 means no thrust and no lane steering in updateTraffic, so these
                        // vehicles stand still until they are hit.
                        objectTimer[slot] = 0;
                        objectHits[slot] = 5;
                        break;
                    default:
                        break;
                }
            }
        }

        data.close();
        // Ranks the cars once, so car[26] and playerRank are set before the first frame draws
        // them.
        sortActiveCars();
    }

    /**
     * Returns the index of the waypoint nearest to (px, py). Differences are shifted down by 6
     * before squaring so the products stay within int for coordinates up to 255 map units. Ties
     * keep the lower index.
     */
    private static int findNearestPath(int px, int py) {
        int dx0 = pathX[0] - px >> 6;
        int dy0 = pathY[0] - py >> 6;
        int bestIndex = 0;
        int bestDist = dx0 * dx0 + dy0 * dy0;

        for(int index = 1; index < pathX.length; ++index) {
            int dx = pathX[index] - px >> 6;
            int dy = pathY[index] - py >> 6;
            int dist;
            if ((dist = dx * dx + dy * dy) < bestDist) {
                bestIndex = index;
                bestDist = dist;
            }
        }

        return bestIndex;
    }

    // Moves objects parked in the map cells around the camera into the active list
    private static void activateCellsAroundCamera() {
        // cameraX and cameraY are pixels and a cell is 192 pixels wide. This takes the cell under
        // the view's top-left corner, the one to its right, the one below, and the diagonal one.
        int cellX = cameraX / 192;
        int cellY = cameraY / 192;
        for(int row = cellY; row <= cellY + 1; ++row) {
            if (row >= 0 && row < GameData.mapHeight) {
                for(int col = cellX; col <= cellX + 1; ++col) {
                    if (col >= 0 && col < GameData.mapWidth) {
                        int cell = col + (row << GameData.tileShift);
                        // The cell's whole chain is spliced in front of the active list in one
                        // step, without walking it, and then the cell is marked empty.
                        if (cellFirst[cell] != -1) {
                            if (listHead != 255) {
                                prevSlot[listHead & 255] = cellLast[cell];
                            } else {
                                listTail = cellLast[cell];
                            }

                            nextSlot[cellLast[cell] & 255] = (byte)listHead;
                            listHead = cellFirst[cell];
                            cellFirst[cell] = -1;
                            cellLast[cell] = -1;
                        }
                    }
                }
            }
        }

    }

    /**
     * Takes the first free slot and pushes it on the front of the active list, or returns -1 when
     * all 255 slots are used. updateObjects moves forward from the head, so a slot added here
     * during a pass is first updated on the next frame.
     */
    private static int acquireCell() {
        if (freeHead == -1) {
            return -1;
        } else {
            int cell = freeHead & 255;
            freeHead = nextSlot[cell];
            if (freeHead != -1) {
                prevSlot[freeHead & 255] = -1;
            }

            prevSlot[cell] = -1;
            nextSlot[cell] = (byte)listHead;
            if (listHead != -1) {
                prevSlot[listHead & 255] = (byte)cell;
            } else {
                listTail = cell;
            }

            listHead = (byte)cell;
            return cell;
        }
    }

    /**
     * Takes a free slot like acquireCell but appends it at the active list's tail, where the
     * current update pass may still reach it this frame. Returns -1 when the pool is empty.
     */
    private static int acquireCellTail() {
        if (freeHead == -1) {
            return -1;
        } else {
            int cell = freeHead & 255;
            freeHead = nextSlot[cell];
            if (freeHead != -1) {
                prevSlot[freeHead & 255] = -1;
            }

            prevSlot[cell] = (byte)listTail;
            nextSlot[cell] = -1;
            if (listTail != -1) {
                nextSlot[listTail & 255] = (byte)cell;
            } else {
                listHead = cell;
            }

            listTail = (byte)cell;
            return cell;
        }
    }

    /**
     * Takes a free slot and pushes it onto the parked list of map cell cellIndex instead of the
     * active list. cellLast is set only when the cell was empty, so it stays at the chain's end
     * for the splice in activateCellsAroundCamera.
     */
    private static int acquireCellAt(int cellIndex) {
        if (freeHead == -1) {
            return -1;
        } else {
            int cell = freeHead & 255;
            freeHead = nextSlot[cell];
            if (freeHead != -1) {
                prevSlot[freeHead & 255] = -1;
            }

            prevSlot[cell] = -1;
            nextSlot[cell] = cellFirst[cellIndex];
            if (cellFirst[cellIndex] != -1) {
                prevSlot[cellFirst[cellIndex] & 255] = (byte)cell;
            } else {
                cellLast[cellIndex] = (byte)cell;
            }

            cellFirst[cellIndex] = (byte)cell;
            return cell;
        }
    }

    /**
     * Unlinks an active slot and pushes it onto the parked list of the cell under its current
     * position. It keeps all its data and sleeps until the camera comes near that cell again.
     */
    private static void relocateObject(int cell) {
        if (prevSlot[cell] != -1) {
            nextSlot[prevSlot[cell] & 255] = nextSlot[cell];
        } else {
            listHead = nextSlot[cell];
        }

        if (nextSlot[cell] != -1) {
            prevSlot[nextSlot[cell] & 255] = prevSlot[cell];
        } else {
            listTail = prevSlot[cell];
        }

        int cellKey = (objectX[cell] >> 15) + (objectY[cell] >> 15 << GameData.tileShift);
        prevSlot[cell] = -1;
        nextSlot[cell] = cellFirst[cellKey];
        if (cellFirst[cellKey] != -1) {
            prevSlot[cellFirst[cellKey] & 255] = (byte)cell;
        } else {
            cellLast[cellKey] = (byte)cell;
        }

        cellFirst[cellKey] = (byte)cell;
    }

    /**
     * Unlinks a slot from the active list, puts it on the front of the free list and drops its
     * data reference. The slot must be in the active list, not parked or already free.
     */
    private static void removeObject(int cell) {
        if (prevSlot[cell] != -1) {
            nextSlot[prevSlot[cell] & 255] = nextSlot[cell];
        } else {
            listHead = nextSlot[cell];
        }

        if (nextSlot[cell] != -1) {
            prevSlot[nextSlot[cell] & 255] = prevSlot[cell];
        } else {
            listTail = prevSlot[cell];
        }

        prevSlot[cell] = -1;
        nextSlot[cell] = freeHead;
        if (freeHead != -1) {
            prevSlot[freeHead & 255] = (byte)cell;
        }

        freeHead = (byte)cell;
        objectData[cell] = null;
    }

    /**
     * Moves the camera ahead of the followed object's motion. Example: velX 300 with cameraOffset
     * 1800 gives a target lead of 300*1800>>8 = 2109 units, and cameraUpdate 16 closes 16/256 of
     * the gap each frame. *24>>12 converts world units to pixels, and subtracting 88 and 104, half
     * of 176 by 208, centres the car.
     */
    private static void updateCamera() {
        int cell = followIndex;
        int targetX = objectVelX[cell] * cameraOffset >> 8;
        int targetY = objectVelY[cell] * cameraOffset >> 8;
        cameraLagX += (targetX - cameraLagX) * cameraUpdate >> 8;
        cameraLagY += (targetY - cameraLagY) * cameraUpdate >> 8;
        cameraX = ((objectX[cell] + cameraLagX) * 24 >> 12) - 88;
        cameraY = ((objectY[cell] + cameraLagY) * 24 >> 12) - 104;
        // Clamped so the 176 by 208 view stays inside the map, which is 192 pixels per cell.
        if (cameraX < 0) {
            cameraX = 0;
        }

        if (cameraX > 192 * GameData.mapWidth - 176) {
            cameraX = 192 * GameData.mapWidth - 176;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        if (cameraY > 192 * GameData.mapHeight - 208) {
            cameraY = 192 * GameData.mapHeight - 208;
        }

    }

    /**
     * Pushes an entry onto the front of its layer's list, so within one layer later entries are
     * drawn first. Once 64 entries are queued, further requests are dropped for this frame.
     */
    private static void queueDraw(int layer, int x, int y, Object data, int frame) {
        if (queueCount == 64) {
            return;
        }

        queueX[queueCount] = (short)x;
        queueY[queueCount] = (short)y;
        queueItem[queueCount] = data;
        queueFrame[queueCount] = (byte)frame;
        queueNext[queueCount] = layerHead[layer];
        layerHead[layer] = (byte)queueCount;
        ++queueCount;
    }

    /**
     * Draws layers 0 to 6 in order, so higher layers cover lower ones. Strings go through the game
     * font, and Sprites draw the stored frame. Clearing each item and head leaves the queue empty
     * for the next frame.
     */
    private static void flushDrawQueue(Graphics graphics) {
        for(int layer = 0; layer < 7; ++layer) {
            for(byte entry = layerHead[layer]; entry != -1; entry = queueNext[entry]) {
                if (queueItem[entry] instanceof Sprite) {
                    ((Sprite)queueItem[entry]).draw(graphics, queueX[entry], queueY[entry], queueFrame[entry]);
                } else if (queueItem[entry] instanceof String) {
                    String text = (String)queueItem[entry];
                    GameData.font.drawText(graphics, text, queueX[entry], queueY[entry], 1);
                }

                queueItem[entry] = null;
            }

            layerHead[layer] = -1;
        }

        queueCount = 0;
    }

    /**
     * Converts each active object to screen pixels and queues its sprite by type. Grounded
     * vehicles use layer 2, airborne cars layer 3 with a shadow in layer 0, and labels go to
     * layers 5 and 6. Everything is drawn by the flush at the end.
     */
    private static void drawObjects(Graphics graphics) {
        int next;
        for(int cell = listHead & 255; cell != 255; cell = next) {
            next = nextSlot[cell] & 255;
            int screenX = (objectX[cell] * 24 >> 12) - cameraX;
            int screenY = (objectY[cell] * 24 >> 12) - cameraY;
            switch(objectType[cell] & 255) {
                case 0:
                case 8: {
                    int[] car = (int[])objectData[cell];
                    // car[22] is jump height. The shadow shifts by height-8 and the body rises by
                    // half the height, so height 20 puts the shadow at +12 and the body at -26
                    // pixels.
                    int layers = car[22] > 0 ? 3 : 2;
                    int shadowOff = car[22] - 8;
                    int spriteOff = -(car[22] >> 1) - 16;
                    if (layers == 3) {
                        queueDraw(0, screenX + shadowOff, screenY + shadowOff, shadowSprite, 8);
                    }

                    // The player car has 32 headings (angle >> 7 of a 4096 turn), and each heading
                    // owns four consecutive wheel frames starting at wheelBase.
                    int wheelBase = (objectAngle[cell] >> 7 & 31) << 2;
                    if (GameData.detailLevel >= 2) {
                        queueDraw(layers, screenX + spriteOff, screenY + spriteOff, wheelSprite, wheelBase);
                        queueDraw(layers, screenX + spriteOff, screenY + spriteOff, wheelSprite, wheelBase + 1);
                    }

                    if (braking) {
                        queueDraw(layers, screenX + spriteOff, screenY + spriteOff, wheelSprite, wheelBase + 2);
                        queueDraw(layers, screenX + spriteOff, screenY + spriteOff, wheelSprite, wheelBase + 3);
                    }

                    queueDraw(layers, screenX + spriteOff, screenY + spriteOff, carSprite, objectAngle[cell] >> 7 & 31);
                    break;
                }
                case 1:
                case 9: {
                    int[] rival = (int[])objectData[cell];
                    int layers = rival[22] > 0 ? 3 : 2;
                    int shadowOff = rival[22] - 8;
                    int spriteOff = -(rival[22] >> 1) - 16;
                    // Health becomes a marker frame as (health+4)/5: 25 gives 5, 1 gives 1, and 0
                    // draws no marker.
                    int bar = (rival[18] + 4) / 5;
                    if (layers == 3) {
                        queueDraw(0, screenX + shadowOff, screenY + shadowOff, shadowSprite, 8);
                    }

                    // Rivals have 16 headings (angle >> 8), with frame bases 32, 48 and 64 for
                    // types 1, 2 and 3.
                    queueDraw(2, screenX + spriteOff, screenY + spriteOff, carSprite, 32 + (objectAngle[cell] >> 8 & 15));
                    // In stage type 1 the rival's rank car[26] is shown above it instead of its
                    // health marker.
                    if (GameData.stageType == 1) {
                        queueDraw(5, screenX + spriteOff, screenY + spriteOff - 4, digitSprite, rival[26]);
                    } else if (bar > 0) {
                        queueDraw(5, screenX + spriteOff, screenY + spriteOff - 4, markerSprite, bar);
                    }
                    break;
                }
                case 2:
                case 10: {
                    int[] rival = (int[])objectData[cell];
                    int layers = rival[22] > 0 ? 3 : 2;
                    int shadowOff = rival[22] - 8;
                    int spriteOff = -(rival[22] >> 1) - 16;
                    int bar = (rival[18] + 4) / 5;
                    if (layers == 3) {
                        queueDraw(0, screenX + shadowOff, screenY + shadowOff, shadowSprite, 8);
                    }

                    queueDraw(2, screenX + spriteOff, screenY + spriteOff, carSprite, 48 + (objectAngle[cell] >> 8 & 15));
                    if (GameData.stageType == 1) {
                        queueDraw(5, screenX + spriteOff, screenY + spriteOff - 4, digitSprite, rival[26]);
                    } else if (bar > 0) {
                        queueDraw(5, screenX + spriteOff, screenY + spriteOff - 4, markerSprite, bar);
                    }
                    break;
                }
                case 3:
                case 11: {
                    int[] rival = (int[])objectData[cell];
                    int layers = rival[22] > 0 ? 3 : 2;
                    int shadowOff = rival[22] - 8;
                    int spriteOff = -(rival[22] >> 1) - 16;
                    int bar = (rival[18] + 4) / 5;
                    if (layers == 3) {
                        queueDraw(0, screenX + shadowOff, screenY + shadowOff, shadowSprite, 8);
                    }

                    queueDraw(2, screenX + spriteOff, screenY + spriteOff, carSprite, 64 + (objectAngle[cell] >> 8 & 15));
                    if (GameData.stageType == 1) {
                        queueDraw(5, screenX + spriteOff, screenY + spriteOff - 4, digitSprite, rival[26]);
                    } else if (bar > 0) {
                        queueDraw(5, screenX + spriteOff, screenY + spriteOff - 4, markerSprite, bar);
                    }
                    break;
                }
                case 4:
                case 12:
                    // Traffic has 8 headings (angle >> 9), with frame bases 80, 88 and 96.
                    queueDraw(2, screenX - 16, screenY - 16, carSprite, 80 + (objectAngle[cell] >> 9 & 7));
                    break;
                case 5:
                case 13:
                    queueDraw(2, screenX - 16, screenY - 16, carSprite, 88 + (objectAngle[cell] >> 9 & 7));
                    break;
                case 6:
                case 14:
                    queueDraw(2, screenX - 16, screenY - 16, carSprite, 96 + (objectAngle[cell] >> 9 & 7));
                    break;
                case 7:
                    // Effects draw the sprite stored in objectData at the frame objectAngle, which
                    // tickAnimation counts up.
                    queueDraw(4, screenX, screenY, (Sprite)objectData[cell], objectAngle[cell]);
                    break;
                case 16: {
                    int visible = 0;
                    // A pickup shows once its respawn second has passed. Before that it blinks
                    // while objectHits is above 0: frameCounter rises by 8 a frame, so bit 4 is
                    // clear for two frames and set for two.
                    if (objectTimer[cell] <= nowSeconds) {
                        visible = 1;
                    } else if (objectHits[cell] > 0) {
                        visible = (frameCounter & 16) < 8 ? 1 : 0;
                    }

                    if (visible != 0) {
                        // A small bob taken from the sine table; the shadow and the pickup move in
                        // opposite directions.
                        int pulse = GameData.sinTable[frameCounter & 127] >> 11;
                        queueDraw(0, screenX - 4 + pulse, screenY - 4 + pulse, shadowSprite, 8);
                        queueDraw(2, screenX - 8 - pulse, screenY - 8 - pulse, shadowSprite, objectAngle[cell]);
                    }
                    break;
                }
                case 18:
                    queueDraw(6, screenX, screenY, new StringBuffer().append("").append(objectTimer[cell]).toString(), 1);
                    break;
                case 19:
                    queueDraw(6, screenX, screenY, GameData.getMessage(objectTimer[cell]), 1);
                    break;
                case 20:
                    queueDraw(6, screenX, screenY, decorationSprite, objectAngle[cell]);
                    break;
                case 21:
                case 22:
                    queueDraw(2, screenX - 4, screenY - 4, critterSprite, objectAngle[cell]);
                    break;
                case 23:
                    queueDraw(2, screenX - 16, screenY - 16, wreckSprite, 0);
                    break;
                case 24:
                    queueDraw(2, screenX - 4, screenY - 8, mineSprite, 0);
                    break;
                case 28: {
                    // The finish marker shows only on the player's last lap, once their checkpoint
                    // is among the last four boxes. animTick >> 2 steps through eight frames.
                    int[] player = (int[])objectData[playerIndex];
                    if (player[21] == GameData.lapCount - 1 && player[20] >= boundMinX.length - 4) {
                        queueDraw(2, screenX, screenY, finishSprite, animTick >> 2);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        flushDrawQueue(graphics);
    }

    /**
     * Stores a skid line in pixel coordinates in a 64-entry ring. When the ring is full the oldest
     * line is overwritten and lineCount stays at 64, so render only draws entries that were
     * written.
     */
    private static void addLine(int x1, int y1, int x2, int y2) {
        lineX1[lineWriteIndex] = (short)(x1 * 24 >> 12);
        lineY1[lineWriteIndex] = (short)(y1 * 24 >> 12);
        lineX2[lineWriteIndex] = (short)(x2 * 24 >> 12);
        lineY2[lineWriteIndex] = (short)(y2 * 24 >> 12);
        if (++lineWriteIndex == 64) {
            lineWriteIndex = 0;
        }

        if (++lineCount > 64) {
            lineCount = 64;
        }

    }

    /**
     * Recomputes the car's four corner points, offset 640 sideways and 2688 lengthwise and turned
     * by the heading through the sine table, plus the tile attribute under each. [1..6] are the
     * two corners on the side thrust pushes toward; [7..12] are the other end. The previous rear
     * corners are saved in [13..16] first, and updateGame uses them as skid line start points.
     */
    private static void updateCorners(int cell) {
        short cos = GameData.sinTable[64 + (objectAngle[cell] >> 4 & 248)];
        short sin = GameData.sinTable[objectAngle[cell] >> 4 & 248];
        int[] car = (int[])objectData[cell];
        car[13] = car[7];
        car[14] = car[8];
        car[15] = car[10];
        car[16] = car[11];
        car[1] = objectX[cell] + (-640 * cos - -2688 * sin >> 12);
        car[2] = objectY[cell] + (-640 * sin + -2688 * cos >> 12);
        car[3] = TileMap.getAttribute(car[1], car[2]);
        car[4] = objectX[cell] + (640 * cos - -2688 * sin >> 12);
        car[5] = objectY[cell] + (640 * sin + -2688 * cos >> 12);
        car[6] = TileMap.getAttribute(car[4], car[5]);
        car[7] = objectX[cell] + (-640 * cos - 2688 * sin >> 12);
        car[8] = objectY[cell] + (-640 * sin + 2688 * cos >> 12);
        car[9] = TileMap.getAttribute(car[7], car[8]);
        car[10] = objectX[cell] + (640 * cos - 2688 * sin >> 12);
        car[11] = objectY[cell] + (640 * sin + 2688 * cos >> 12);
        car[12] = TileMap.getAttribute(car[10], car[11]);
    }

    // True when cellA is ahead of cellB and both face the same way
    private static boolean isRearEnded(int cellA, int cellB) {
        // Both tests are dot products with B's heading (sin, -cos): first with the offset from B
        // to A, then with A's heading. A result of exactly zero counts as a match.
        int dx = objectX[cellA] - objectX[cellB] >> 6;
        int dy = objectY[cellA] - objectY[cellB] >> 6;
        short sinB = GameData.sinTable[objectAngle[cellB] >> 4 & 248];
        int cosB = -GameData.sinTable[64 + (objectAngle[cellB] >> 4 & 248)];
        if (dx * sinB + dy * cosB < 0) {
            return false;
        } else if (GameData.sinTable[objectAngle[cellA] >> 4 & 248] * sinB + -GameData.sinTable[64 + (objectAngle[cellA] >> 4 & 248)] * cosB < 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Advances one car by a frame: jump arc, wreck check, respawn after lingering on surfaces 1, 2
     * or 8..11, and movement against walls. Then come ramps, the lane bonus, momentum, the
     * player's front-corner wall response, car contacts and checkpoint progress. X and Y moves are
     * tried separately, so a wall on one axis still lets the car slide along the other.
     */
    private static void updateCar(int cell) {
        int[] car = (int[])objectData[cell];
        // Jump arc: height gains car[23], which then drops by 1. From 5 and 5 the height runs 10,
        // 14, 17, 19, 20, 20, 19, 17, 14, 10, 5, then lands at 0, about 12 frames in the air.
        car[22] += car[23];
        car[23]--;
        if (car[22] < 0) {
            car[22] = 0;
            car[23] = 0;
        }

        // Health gone: adding 8 turns types 0..3 into wrecked 8..11, which updateWreckedCar
        // handles from then on. A timer of 12 delays the wreck's first smoke puff.
        if (car[18] <= 0) {
            objectType[cell] = (byte)(objectType[cell] + 8);
            if (cell == playerIndex) {
                --playersLeft;
            } else if (--enemiesLeft > 0) {
                showMessage(115 + enemiesLeft);
            }

            objectTimer[cell] = 12;
            addSprite(sparkSprite, 8, objectX[cell], objectY[cell], true);
            addSprite(sparkSprite, 8, objectX[cell] + (GameData.getRandom() & 2047) - 1024, objectY[cell] + (GameData.getRandom() & 2047) - 1024, true);
            addSprite(smokeSprite, 8, objectX[cell] + (GameData.getRandom() & 2047) - 1024, objectY[cell] + (GameData.getRandom() & 2047) - 1024, false);
            addSprite(smokeSprite, 8, objectX[cell] + (GameData.getRandom() & 2047) - 1024, objectY[cell] + (GameData.getRandom() & 2047) - 1024, false);
            addSprite(sparkSprite, 8, objectX[cell] + (GameData.getRandom() & 2047) - 1024, objectY[cell] + (GameData.getRandom() & 2047) - 1024, true);
            addSprite(smokeSprite, 8, objectX[cell] + (GameData.getRandom() & 2047) - 1024, objectY[cell] + (GameData.getRandom() & 2047) - 1024, false);
            addSprite(smokeSprite, 8, objectX[cell] + (GameData.getRandom() & 2047) - 1024, objectY[cell] + (GameData.getRandom() & 2047) - 1024, false);
            if (isOnScreen(cell)) {
                Sound.play(9);
            }

            return;
        }

        int surface;
        // Standing on surface 1, 2 or 8..11 adds 80 to car[29]. At 2000, after 25 frames, the car
        // is put back at the last position where it stood on any other surface, with all motion
        // stopped.
        if ((surface = TileMap.getAttribute(objectX[cell], objectY[cell])) == 1 || surface == 2 || surface >= 8 && surface <= 11) {
            car[29] += 80;
            if (car[29] >= 2000) {
                objectX[cell] = car[27];
                objectY[cell] = car[28];
                objectVelX[cell] = 0;
                objectVelY[cell] = 0;
                car[0] = 0;
                car[29] = 0;
            }
        } else {
            car[27] = objectX[cell];
            car[28] = objectY[cell];
            car[29] = 0;
        }

        int blocked = 0;
        int surfaceX;
        // Only surface 1 stops a move. A grounded car entering surface 2 checks the half-step
        // point for a ramp and moves either way, and an airborne car passes straight over.
        if ((surfaceX = TileMap.getAttribute(objectX[cell] + objectVelX[cell], objectY[cell])) != 1 && (surfaceX != 2 || car[22] > 0)) {
            objectX[cell] += objectVelX[cell];
        } else if (surfaceX == 2 && car[22] == 0) {
            int boingX;
            if ((boingX = TileMap.getAttribute(objectX[cell] + objectVelX[cell] / 2, objectY[cell])) >= 8 && boingX <= 11) {
                System.out.println("Would have boinged!");
                objectX[cell] += objectVelX[cell];
                // Launch: height and upward speed 5, so about 12 frames in the air. The player
                // also scores 1000 times the multiplier.
                car[22] = 5;
                car[23] = 5;
                if (cell == playerIndex) {
                    score += 1000 * bonusMultiplier;
                    if (score < 0) {
                        score = 0;
                    }

                    addScorePopup(objectX[playerIndex], objectY[playerIndex], 1000 * bonusMultiplier);
                    showMessage(89);
                }
            } else {
                objectX[cell] += objectVelX[cell];
            }
        } else {
            // Blocked by surface 1: sparks appear, one health point and the X velocity are lost,
            // and the frame is marked as blocked.
            addSprite(sparkSprite, 8, objectX[cell] + (GameData.getRandom() & 2047) - 1024, objectY[cell] + (GameData.getRandom() & 2047) - 1024, true);
            if (car[18] > 0) {
                --car[18];
            }

            objectVelX[cell] = 0;
            if (isOnScreen(cell)) {
                Sound.play(9);
            }

            blocked = 1;
        }

        int landedSurface;
        int surfaceY;
        if ((surfaceY = TileMap.getAttribute(objectX[cell], objectY[cell] + objectVelY[cell])) != 1 && (surfaceY != 2 || car[22] > 0)) {
            objectY[cell] += objectVelY[cell];
            landedSurface = surfaceY;
        } else if (surfaceY == 2 && car[22] == 0) {
            int boingY;
            if ((boingY = TileMap.getAttribute(objectX[cell], objectY[cell] + objectVelY[cell] / 2)) >= 8 && boingY <= 11) {
                System.out.println("Would have boinged!");
                objectY[cell] += objectVelY[cell];
                landedSurface = surfaceY;
                car[22] = 5;
                car[23] = 5;
                if (cell == playerIndex) {
                    score += 1000 * bonusMultiplier;
                    if (score < 0) {
                        score = 0;
                    }

                    addScorePopup(objectX[playerIndex], objectY[playerIndex], 1000 * bonusMultiplier);
                    showMessage(89);
                }
            } else {
                objectY[cell] += objectVelY[cell];
                landedSurface = surfaceY;
            }
        } else {
            addSprite(sparkSprite, 8, objectX[cell] + (GameData.getRandom() & 2047) - 1024, objectY[cell] + (GameData.getRandom() & 2047) - 1024, true);
            if (car[18] > 0) {
                --car[18];
            }

            objectVelY[cell] = 0;
            if (isOnScreen(cell)) {
                Sound.play(9);
            }

            landedSurface = 0;
            blocked = 1;
        }

        // car[30] counts consecutive frames with a blocked axis; steerAI switches to reversing
        // after more than 10.
        if (blocked != 0) {
            ++car[30];
        } else {
            car[30] = 0;
        }

        // Landing straight on a ramp tile also launches a grounded car. The wall branch sets
        // landedSurface to 0, so a blocked car is never launched.
        if (landedSurface >= 8 && landedSurface <= 11 && car[22] == 0) {
            car[23] = 5;
            car[22] = 5;
            if (cell == playerIndex) {
                score += 1000 * bonusMultiplier;
                if (score < 0) {
                    score = 0;
                }

                addScorePopup(objectX[playerIndex], objectY[playerIndex], 1000 * bonusMultiplier);
                showMessage(89);
            }
        }

        if (cell == playerIndex) {
            // Published for updateSign, which matches signs against the player's current surface.
            GameData.surfaceNow = surfaceY;
            // On lane surfaces 4..7, moving with the lane fills laneHold; each 2000, 25 frames,
            // pays 100 points.
            switch(surfaceY) {
                case 4:
                    if (objectVelY[cell] > 0) {
                        laneHold += 80;
                    } else {
                        laneHold = 0;
                    }
                    break;
                case 5:
                    if (objectVelX[cell] < 0) {
                        laneHold += 80;
                    } else {
                        laneHold = 0;
                    }
                    break;
                case 6:
                    if (objectVelY[cell] < 0) {
                        laneHold += 80;
                    } else {
                        laneHold = 0;
                    }
                    break;
                case 7:
                    if (objectVelX[cell] > 0) {
                        laneHold += 80;
                    } else {
                        laneHold = 0;
                    }
                    break;
                default:
                    break;
            }

            if (laneHold > 2000) {
                laneHold -= 2000;
                score += 100 * bonusMultiplier;
                addScorePopup(objectX[playerIndex], objectY[playerIndex], 100 * bonusMultiplier);
                showMessage(86);
            }
        }

        // Momentum applies only on the ground. Velocity keeps momentumDamping/4096 of itself,
        // 2500/4096 or about 61%, and gains the heading scaled by speed/4096. In the air the car
        // keeps its velocity unchanged.
        if (car[22] == 0) {
            objectVelX[cell] = (short)(objectVelX[cell] * momentumDamping / 4096);
            objectVelY[cell] = (short)(objectVelY[cell] * momentumDamping / 4096);
            objectVelX[cell] += GameData.sinTable[objectAngle[cell] >> 4 & 248] * car[0] / 4096;
            objectVelY[cell] -= GameData.sinTable[64 + (objectAngle[cell] >> 4 & 248)] * car[0] / 4096;
        }

        // Spin is applied first and then damped. With angularDamping 0 it is cleared, so the
        // player turns only on frames when a key adds spin.
        objectAngle[cell] = (short)(objectAngle[cell] + objectSpin[cell]);
        objectSpin[cell] = (short)(objectSpin[cell] * angularDamping / 4096);
        car[0] = car[0] * velocityDamping / 4096;
        updateCorners(cell);
        // Only the grounded player checks its front corners against walls; AI cars rely on the
        // axis tests above.
        if (car[22] == 0 && cell == playerIndex) {
            // Front corners against walls: both bounce back, one alone turns the car away
            if (car[3] == 1 || car[3] == 2) {
                if (car[6] == 1 || car[6] == 2) {
                    // Both front corners in a wall: speed is scaled by crashFactor/4096, the move
                    // is undone, and velocity is reversed after rounding down to a multiple of 4.
                    // A random spin kick of -512..511 is added.
                    car[0] = car[0] * crashFactor >> 12;
                    objectX[cell] -= objectVelX[cell];
                    objectY[cell] -= objectVelY[cell];
                    objectVelX[cell] = (short)(-((objectVelX[cell] >> 2) * 4));
                    objectVelY[cell] = (short)(-((objectVelY[cell] >> 2) * 4));
                    objectSpin[cell] += (GameData.getRandom() & 1023) - 512;
                    if (cell == playerIndex) {
                        resetCamera();
                    }

                    if (isOnScreen(cell)) {
                        addSprite(skidSprite, 4, car[1], car[2], true);
                        addSprite(smokeSprite, 8, objectX[cell] + (GameData.getRandom() & 2047) - 1024, objectY[cell] + (GameData.getRandom() & 2047) - 1024, false);
                        Sound.play(3);
                    }
                } else {
                    int dxA = car[1] - objectX[cell];
                    int dyA = car[2] - objectY[cell];
                    int dotA;
                    // One corner only: the dot product of its offset with the velocity is positive
                    // when the car moves toward that corner. Speed then drops to crashDamping/4096
                    // and spin turns the car away, with the car[1] corner adding spin and the
                    // car[4] corner subtracting it.
                    if ((dotA = dxA * objectVelX[cell] + dyA * objectVelY[cell] >> 12) > 0) {
                        car[0] = car[0] * crashDamping >> 12;
                        objectSpin[cell] += 256 * dotA >> 10;
                        addSprite(skidSprite, 4, car[1], car[2], true);
                        if (isOnScreen(cell)) {
                            Sound.play(3);
                        }
                    }
                }
            }

            if (car[6] == 1 || car[6] == 2) {
                int dxB = car[4] - objectX[cell];
                int dyB = car[5] - objectY[cell];
                int dotB;
                if ((dotB = dxB * objectVelX[cell] + dyB * objectVelY[cell] >> 12) > 0) {
                    car[0] = car[0] * crashDamping >> 12;
                    objectSpin[cell] += -256 * dotB >> 10;
                    addSprite(skidSprite, 4, car[4], car[5], true);
                }
            }
        }

        // car[19] is a collision cooldown; a car that just collided skips contact tests for two
        // frames.
        if (car[19] > 0) {
            --car[19];
        } else {
            for(int other = 0; other < activeCount; ++other) {
                int otherCell;
                int[] otherCar;
                // Each pair is handled once, by the car in the higher slot, and only when neither
                // car is cooling down.
                if ((otherCell = activeCars[other]) < cell && (otherCar = (int[])objectData[otherCell])[19] <= 0) {
                    int dx = objectX[cell] - objectX[otherCell] >> 6;
                    int dy = objectY[cell] - objectY[otherCell] >> 6;
                    // A cheap squared-distance filter comes first (below 8000 in 64-unit steps,
                    // about 5700 units), then the exact corner test.
                    if (dx * dx + dy * dy < 8000 && isTouching(cell, otherCell)) {
                        if (otherCell != playerIndex) {
                            objectSpin[otherCell] += (GameData.getRandom() & 1023) - 512;
                        }

                        if (otherCell == playerIndex || cell == playerIndex) {
                            resetCamera();
                            score += 100 * bonusMultiplier;
                            addScorePopup(objectX[playerIndex], objectY[playerIndex], 100 * bonusMultiplier);
                        }

                        // Pushes the two cars apart along the line between them, 16 times the
                        // 64-unit offset each, in opposite directions.
                        objectVelX[cell] += dx << 4;
                        objectVelY[cell] += dy << 4;
                        objectVelX[otherCell] -= dx << 4;
                        objectVelY[otherCell] -= dy << 4;
                        car[19] = 2;
                        // In stage type 1 only the player takes collision damage. A player struck
                        // from behind, that is ahead of the other car and facing the same way,
                        // loses 4 health instead of 2.
                        if (cell == playerIndex || GameData.stageType != 1) {
                            int hit = cell == playerIndex && isRearEnded(cell, otherCell) ? 4 : 2;
                            if (car[18] > hit) {
                                car[18] -= hit;
                            } else {
                                car[18] = 0;
                            }
                        }

                        otherCar[19] = 2;
                        if (otherCell == playerIndex || GameData.stageType != 1) {
                            int hit2 = otherCell == playerIndex && isRearEnded(otherCell, cell) ? 4 : 2;
                            if (otherCar[18] >= hit2) {
                                otherCar[18] -= hit2;
                            } else {
                                otherCar[18] = 0;
                            }
                        }

                        addSprite(skidSprite, 4, objectX[otherCell] + dx * 32, objectY[otherCell] + dy * 32, true);
                    }
                }
            }
        }

        // Checkpoint tracking: entering the next box advances car[20], and entering the last box
        // raises the lap count car[21]. With 10 boxes, moving from box 8 into box 9 raises the
        // lap.
        int prevPath = (car[20] + (boundMinX.length - 1)) % boundMinX.length;
        int nextPath = (car[20] + 1) % boundMinX.length;
        if (isInsideBounds(nextPath, objectX[cell], objectY[cell])) {
            Sound.play(8);
            if (nextPath == boundMinX.length - 1) {
                ++car[21];
                // A rival counts as finished once, when its lap count reaches lapCount exactly.
                if (cell != playerIndex && car[21] == GameData.lapCount) {
                    ++rivalsFinished;
                }
            }

            car[20] = nextPath;
            nextPath = (car[20] + 1) % boundMinX.length;
            if (cell == playerIndex) {
                bestDistance = distanceToBounds(nextPath, objectX[cell], objectY[cell]);
            }
        } else if (!isInsideBounds(car[20], objectX[cell], objectY[cell]) && isInsideBounds(prevPath, objectX[cell], objectY[cell])) {
            if (car[20] == boundMinX.length - 1) {
                --car[21];
            }

            nextPath = car[20];
            if (cell == playerIndex) {
                bestDistance = distanceToBounds(nextPath, objectX[cell], objectY[cell]);
            }

            car[20] = prevPath;
        }

        // car[24] is now the squared distance to the box the car is heading for, used both for
        // ranking and for the slow warning.
        int lastDist = car[24];
        car[24] = distanceToBounds(nextPath, objectX[cell], objectY[cell]);
        if (cell == playerIndex) {
            // Player only: while farther from the next box than the best distance, slowTimer grows
            // by 80 a frame. The HUD warns once it passes 1000, after 13 such frames.
            if (car[24] > bestDistance) {
                slowTimer += 80;
            } else {
                slowTimer = 0;
            }

            if (car[24] < lastDist) {
                bestDistance = car[24];
            }
        }

    }

    /**
     * Sets an AI car's spin and speed for this frame; updateObjects calls updateCar right after to
     * apply them. car[31] is the mode: 0 chases waypoint car[17] while accelerating, 1 keeps
     * steering at it while slowing with aiVelocityDecrement as car[32] counts down, and 2 brakes
     * to a stop without steering.
     */
    public static final void steerAI(int cell) {
        int[] car = (int[])objectData[cell];
        // More than 10 consecutive blocked frames starts 10 frames of slowing and reversing; it
        // restarts while the car stays blocked.
        if (car[30] > 10) {
            car[31] = 1;
            car[32] = 10;
        }

        int targetIdx = 0;
        int accel = 0;
        switch(car[31]) {
            case 0:
                targetIdx = car[17];
                accel = aiVelocityIncrement;
                break;
            case 1:
                if (--car[32] < 1) {
                    car[31] = 0;
                }
                targetIdx = car[17];
                accel = aiVelocityDecrement;
                break;
            case 2:
                if (car[0] > aiVelocityDecrement) {
                    car[0] += aiVelocityDecrement;
                    return;
                }

                car[0] = 0;
                return;
            default:
                break;
        }

        int dx = pathX[targetIdx] - objectX[cell];
        int dy = pathY[targetIdx] - objectY[cell];
        int angleIdx = objectAngle[cell] >> 4 & 255;
        // The sign of the cross product of the heading and the offset to the target tells which
        // side the target is on, and the car steers a fixed steerStep toward it.
        int cross = GameData.sinTable[angleIdx] * dy - -GameData.sinTable[64 + angleIdx] * dx >> 12;
        int steer = 0;
        if (cross < 0) {
            steer = -steerStep;
        } else if (cross > 0) {
            steer = steerStep;
        }

        int nextIdx = objectAngle[cell] + steer >> 4 & 255;
        int cross2;
        // If one more step would swing the heading past the target, shown by the cross product
        // changing sign, the car does not steer this frame.
        if ((cross2 = GameData.sinTable[nextIdx] * dy - -GameData.sinTable[64 + nextIdx] * dx >> 12) < 0 && cross > 0) {
            steer = 0;
        } else if (cross2 > 0 && cross < 0) {
            steer = 0;
        }

        objectSpin[cell] = (short)steer;
        // While chasing, coming within 128 steps of 64 units (8192 units, two map units) of the
        // waypoint moves the target to the next one, wrapping to 0 after the last.
        if (car[31] == 0 && (dx >> 6) * (dx >> 6) + (dy >> 6) * (dy >> 6) < 16384) {
            car[17] = (car[17] + 1) % pathX.length;
        }

        car[0] += accel;
        if (car[0] < steerMin) {
            car[0] = steerMin;
        } else if (car[0] > aiVelocityMax) {
            car[0] = aiVelocityMax;
        }

    }

    /**
     * True when any of B's four corners, turned into A's frame, lies within ±1400 on one axis and
     * ±2200 on the other, measured at the 64-unit scale. A second pass repeats the test from half
     * a step back along A's velocity, catching contacts a single sample can pass through. B must
     * be a car, because its corner array is read.
     */
    public static final boolean isTouching(int cellA, int cellB) {
        int[] other = (int[])objectData[cellB];
        int cosA = GameData.sinTable[64 + (-objectAngle[cellA] >> 4 & 248)] >> 6;
        int sinA = GameData.sinTable[-objectAngle[cellA] >> 4 & 248] >> 6;
        int ax = objectX[cellA];
        int ay = objectY[cellA];

        for(int point = 1; point <= 10; point += 3) {
            int dx = other[point] - ax >> 6;
            int dy = other[point + 1] - ay >> 6;
            int lx = dx * cosA - dy * sinA;
            int ly = dx * sinA + dy * cosA;
            if (lx >= -1400 && lx <= 1400 && ly >= -2200 && ly <= 2200) {
                return true;
            }
        }

        int bx = objectX[cellA] - objectVelX[cellA] / 2;
        int by = objectY[cellA] - objectVelY[cellA] / 2;

        for(int point = 1; point <= 10; point += 3) {
            int dx = other[point] - bx >> 6;
            int dy = other[point + 1] - by >> 6;
            int lx = dx * cosA - dy * sinA;
            int ly = dx * sinA + dy * cosA;
            if (lx >= -1400 && lx <= 1400 && ly >= -2200 && ly <= 2200) {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves one traffic vehicle by a frame. At 0 hit points it becomes a wreck (type 23);
     * otherwise it thrusts along its heading, follows lane surfaces 4..7 and reacts to car
     * contact. Its new state is built in locals and written back at the end.
     */
    public static final void updateTraffic(int cell) {
        if (objectHits[cell] == 0) {
            objectType[cell] = 23;
            objectTimer[cell] = 3;
            addSprite(sparkSprite, 8, objectX[cell], objectY[cell], true);
            addSprite(sparkSprite, 8, objectX[cell] + (GameData.getRandom() & 4095) - 2048, objectY[cell] + (GameData.getRandom() & 4095) - 2048, true);
            addSprite(smokeSprite, 8, objectX[cell] + (GameData.getRandom() & 4095) - 2048, objectY[cell] + (GameData.getRandom() & 4095) - 2048, true);
            addSprite(smokeSprite, 8, objectX[cell] + (GameData.getRandom() & 4095) - 2048, objectY[cell] + (GameData.getRandom() & 4095) - 2048, true);
            if (isOnScreen(cell)) {
                Sound.play(9);
            }

        } else {
            int x = objectX[cell];
            int y = objectY[cell];
            short angle = objectAngle[cell];
            short spin = objectSpin[cell];
            short velX = objectVelX[cell];
            short velY = objectVelY[cell];
            int timer = objectTimer[cell];
            short newAngle = (short)(angle + spin);
            // Thrust is the heading scaled by objectTimer/4096. A move into surface 1 or 2 is
            // dropped entirely, so traffic never enters either.
            short dvx = (short)(velX + GameData.sinTable[newAngle >> 4 & 248] * timer / 4096);
            short dvy = (short)(velY + -(GameData.sinTable[64 + (newAngle >> 4 & 248)] * timer) / 4096);
            int surface;
            if ((surface = TileMap.getAttribute(x + dvx, y + dvy)) != 1 && surface != 2) {
                x += dvx;
                y += dvy;
            } else {
                dvx = 0;
                dvy = 0;
            }

            // The carried velocity is multiplied by 0 and so always cleared here. Only a collision
            // below sets it, for use in the spin state.
            short newVelX = (short)(dvx * 0 / 4096);
            short newVelY = (short)(dvy * 0 / 4096);
            short newSpin;
            if (timer > 0 && surface >= 4 && surface <= 7) {
                // Steer toward the lane direction given by the surface
                int targetAngle = surface - 4 << 10;
                // Example: heading 3900 on surface 4 (target 0) gives diff = (0-3900)&4095 = 196,
                // within the ±384 clamp, so the spin becomes 196. It turns the car on the next
                // frame, since this frame's angle used the old spin.
                int diff = targetAngle - newAngle & 4095;
                if (diff > 2047) {
                    diff -= 4096;
                }

                if (diff < -384) {
                    diff = -384;
                } else if (diff > 384) {
                    diff = 384;
                }

                newSpin = (short)diff;
            } else {
                newSpin = 0;
            }

            // Every car is tested, with no cooldown check. Each touching car costs the vehicle a
            // hit point, loses 5 health itself, and is pushed away with half the impulse the
            // vehicle receives.
            for(int other = 0; other < activeCount; ++other) {
                int otherCell = activeCars[other];
                int ox = x - objectX[otherCell] >> 6;
                int oy = y - objectY[otherCell] >> 6;
                if (ox * ox + oy * oy < 8000 && isTouching(cell, otherCell)) {
                    if (objectHits[cell] > 0) {
                        --objectHits[cell];
                    }

                    int[] otherCar = (int[])objectData[otherCell];
                    // Setting bit 8 moves the traffic type into 12..14, the spinning state handled
                    // by updateSpin; a second car touching it in the same frame leaves it there.
                    objectType[cell] = (byte)(objectType[cell] | 8);
                    newVelX = (short)(ox << 4);
                    newVelY = (short)(oy << 4);
                    newSpin = 256;
                    // 10..25 frames, which updateSpin counts down as the length of the spin.
                    timer = 10 + (GameData.getRandom() & 15);
                    objectVelX[otherCell] -= ox << 3;
                    objectVelY[otherCell] -= oy << 3;
                    if (otherCar[18] >= 5) {
                        otherCar[18] -= 5;
                    } else {
                        otherCar[18] = 0;
                    }

                    addSprite(skidSprite, 4, x - ox * 32, y - oy * 32, true);
                    if (otherCell == playerIndex) {
                        resetCamera();
                        int penalty;
                        // The penalty is capped at the current score, so the score never goes
                        // below 0.
                        if ((penalty = 100 * bonusMultiplier) > score) {
                            penalty = score;
                        }

                        if (penalty > 0) {
                            score -= penalty;
                            addScorePopup(objectX[playerIndex], objectY[playerIndex], -penalty);
                        }

                        if (isOnScreen(cell)) {
                            Sound.play(3);
                        }

                        showMessage(88);
                    }
                }
            }

            objectX[cell] = x;
            objectY[cell] = y;
            objectAngle[cell] = newAngle;
            objectVelX[cell] = newVelX;
            objectVelY[cell] = newVelY;
            objectSpin[cell] = newSpin;
            objectTimer[cell] = timer;
        }
    }

    /**
     * Runs the spinning traffic state 12..14: the vehicle turns and slides for objectTimer frames,
     * ending early with sparks when it would enter surface 1 or 2. Leaving subtracts 8 to return
     * to 4..6 and sets the timer to 0, which leaves the vehicle with no thrust or lane steering in
     * updateTraffic.
     */
    public static final void updateSpin(int cell) {
        boolean done = false;
        if (--objectTimer[cell] > 0) {
            objectAngle[cell] += objectSpin[cell];
            int surface;
            if ((surface = TileMap.getAttribute(objectX[cell] + objectVelX[cell], objectY[cell] + objectVelY[cell])) != 1 && surface != 2) {
                objectX[cell] += objectVelX[cell];
                objectY[cell] += objectVelY[cell];
            } else {
                done = true;
                addSprite(sparkSprite, 8, objectX[cell], objectY[cell], true);
                addSprite(sparkSprite, 8, objectX[cell] + (GameData.getRandom() & 4095) - 2048, objectY[cell] + (GameData.getRandom() & 4095) - 2048, true);
                addSprite(smokeSprite, 8, objectX[cell] + (GameData.getRandom() & 4095) - 2048, objectY[cell] + (GameData.getRandom() & 4095) - 2048, true);
                addSprite(smokeSprite, 8, objectX[cell] + (GameData.getRandom() & 4095) - 2048, objectY[cell] + (GameData.getRandom() & 4095) - 2048, true);
                if (isOnScreen(cell)) {
                    Sound.play(9);
                }
            }
        } else {
            done = true;
        }

        if (done) {
            objectType[cell] = (byte)(objectType[cell] - 8);
            objectVelX[cell] = 0;
            objectVelY[cell] = 0;
            objectSpin[cell] = 0;
            objectTimer[cell] = 0;
            return;
        }

        for(int other = 0; other < activeCount; ++other) {
            int otherCell = activeCars[other];
            int[] otherCar = (int[])objectData[otherCell];
            if (otherCar[19] <= 0) {
                int dx = objectX[cell] - objectX[otherCell] >> 8;
                int dy = objectY[cell] - objectY[otherCell] >> 8;
                int distSq;
                // Distances here are in 256-unit steps, and under 256 (16 steps, 4096 units) is
                // contact. For 256 up to 8000 the test is repeated with the car half a step back,
                // catching a car that passed through this frame.
                if ((distSq = dx * dx + dy * dy) >= 256 && distSq < 8000) {
                    dx = objectX[cell] - (objectX[otherCell] - objectVelX[otherCell] / 2) >> 8;
                    dy = objectY[cell] - (objectY[otherCell] - objectVelY[otherCell] / 2) >> 8;
                    distSq = dx * dx + dy * dy;
                }

                // On contact a rival gets a random spin (the player gets resetCamera instead), the
                // two are pushed apart, and the car loses 1 health with a two-frame cooldown.
                if (distSq < 256) {
                    if (otherCell != playerIndex) {
                        objectSpin[otherCell] += (GameData.getRandom() & 1023) - 512;
                    } else {
                        resetCamera();
                    }

                    objectVelX[cell] += dx << 6;
                    objectVelY[cell] += dy << 6;
                    objectVelX[otherCell] -= dx << 6;
                    objectVelY[otherCell] -= dy << 6;
                    otherCar[19] = 2;
                    if (otherCar[18] > 0) {
                        --otherCar[18];
                    }

                    addSprite(skidSprite, 4, objectX[otherCell] + dx * 128, objectY[otherCell] + dy * 128, true);
                    if (isOnScreen(cell)) {
                        Sound.play(3);
                    }
                }
            }
        }
    }

    /**
     * Counts the effect's frame up and frees the slot when it reaches the length set by addSprite,
     * for example 8 frames for smoke and sparks.
     */
    public static final void tickAnimation(int cell) {
        if (++objectAngle[cell] == objectTimer[cell]) {
            removeObject(cell);
        }
    }

    /**
     * Handles a pickup (type 16). objectAngle picks the kind, objectTimer holds the wall-clock
     * second it is available again, and objectHits is a blink countdown read by drawObjects.
     * Nothing happens once the player's car is wrecked.
     */
    public static final void checkPickup(int cell) {
        if (playersLeft == 0) {
            return;
        }

        if (objectHits[cell] > 0) {
            objectHits[cell] -= 80;
            if (objectHits[cell] < 0) {
                objectHits[cell] = 0;
            }
        }

        if (objectTimer[cell] > nowSeconds) {
            return;
        }

        int dx = objectX[cell] - objectX[playerIndex] >> 8;
        int dy = objectY[cell] - objectY[playerIndex] >> 8;
        // Taken when the squared distance in 256-unit steps is under 128, that is within about
        // 11.3 steps or 2900 world units of the player.
        if (dx * dx + dy * dy < 128) {
            int[] player = (int[])objectData[playerIndex];
            aiTimer = 3000;
            switch(objectAngle[cell]) {
                case 0:
                    showHintOnce(1);
                    // Kinds 0 and 1 are taken only when they help: with five lives or full health
                    // they stay on the map for later.
                    if (lives < 5) {
                        ++lives;
                        lifeFlash = 16;
                        score += 50 * bonusMultiplier;
                        addScorePopup(objectX[playerIndex], objectY[playerIndex], 50 * bonusMultiplier);
                        showMessage(80);
                        objectTimer[cell] = nowSeconds + 30;
                        Sound.play(4);
                        return;
                    }
                    break;
                case 1:
                    showHintOnce(2);
                    if (player[18] < 50) {
                        healthFlash = 16;
                        // Adds 10 health up to a cap of 50, so 45 becomes 50.
                        if (player[18] <= 40) {
                            player[18] += 10;
                        } else {
                            player[18] = 50;
                        }

                        score += 50 * bonusMultiplier;
                        addScorePopup(objectX[playerIndex], objectY[playerIndex], 50 * bonusMultiplier);
                        showMessage(81);
                        objectTimer[cell] = nowSeconds + 30;
                        Sound.play(4);
                        return;
                    }
                    break;
                case 2:
                    showHintOnce(4);
                    score += 500 * bonusMultiplier;
                    addScorePopup(objectX[playerIndex], objectY[playerIndex], 500 * bonusMultiplier);
                    // Kind 2 sets this level's unlock bit, and an extra message follows when all
                    // 16 bits are set. Its respawn is 15000 seconds away.
                    GameData.unlockedMask |= 1 << GameData.levelIndex;
                    showMessage(82);
                    if (GameData.unlockedMask == 65535) {
                        showMessage(166);
                    }

                    objectTimer[cell] = nowSeconds + 15000;
                    Sound.play(4);
                    return;
                case 3:
                    showHintOnce(3);
                    // Doubles or quadruples scoring for 10000 ms; updateGame puts the multiplier
                    // back to 1 when bonusTimer runs out.
                    bonusTimer = 10000;
                    bonusMultiplier = 2;
                    showMessage(83);
                    objectTimer[cell] = nowSeconds + 30;
                    Sound.play(4);
                    return;
                case 4:
                    showHintOnce(3);
                    bonusTimer = 10000;
                    bonusMultiplier = 4;
                    showMessage(84);
                    objectTimer[cell] = nowSeconds + 30;
                    Sound.play(4);
                    return;
                case 5:
                    showHintOnce(5);
                    score += 1000 * bonusMultiplier;
                    addScorePopup(objectX[playerIndex], objectY[playerIndex], 1000 * bonusMultiplier);
                    showMessage(126);
                    objectTimer[cell] = nowSeconds + 30;
                    Sound.play(4);
                    return;
                case 6:
                    showHintOnce(5);
                    score += 2000 * bonusMultiplier;
                    addScorePopup(objectX[playerIndex], objectY[playerIndex], 2000 * bonusMultiplier);
                    showMessage(127);
                    objectTimer[cell] = nowSeconds + 30;
                    Sound.play(4);
                    return;
                case 7:
                    showHintOnce(5);
                    score += 5000 * bonusMultiplier;
                    addScorePopup(objectX[playerIndex], objectY[playerIndex], 5000 * bonusMultiplier);
                    showMessage(128);
                    objectTimer[cell] = nowSeconds + 30;
                    Sound.play(4);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Wrecked cars (8..11) drift and spin to rest, halving velocity and spin each frame, and puff
     * smoke every 3 frames. They still shove live cars they touch, using their own car[19]
     * cooldown and the same one-test-per-pair rule as updateCar.
     */
    public static final void updateWreckedCar(int cell) {
        objectAngle[cell] += objectSpin[cell];
        int surface;
        if ((surface = TileMap.getAttribute(objectX[cell] + objectVelX[cell], objectY[cell] + objectVelY[cell])) != 1 && surface != 2) {
            objectX[cell] += objectVelX[cell];
            objectY[cell] += objectVelY[cell];
        }

        objectVelX[cell] = (short)(objectVelX[cell] / 2);
        objectVelY[cell] = (short)(objectVelY[cell] / 2);
        objectSpin[cell] = (short)(objectSpin[cell] / 2);
        if (--objectTimer[cell] == 0) {
            addSprite(smokeSprite, 8, objectX[cell] + (GameData.getRandom() & 2047) - 1024, objectY[cell] + (GameData.getRandom() & 2047) - 1024, true);
            objectTimer[cell] = 3;
        }

        int[] wreck = (int[])objectData[cell];
        if (wreck[19] > 0) {
            --wreck[19];
        } else {
            for(int other = 0; other < activeCount; ++other) {
                int otherCell;
                int[] otherCar;
                if ((otherCell = activeCars[other]) < cell && (otherCar = (int[])objectData[otherCell])[19] <= 0) {
                    int dx = objectX[cell] - objectX[otherCell] >> 8;
                    int dy = objectY[cell] - objectY[otherCell] >> 8;
                    int distSq;
                    if ((distSq = dx * dx + dy * dy) >= 256 && distSq < 8000) {
                        dx = objectX[cell] - (objectX[otherCell] - objectVelX[otherCell] / 2) >> 8;
                        dy = objectY[cell] - (objectY[otherCell] - objectVelY[otherCell] / 2) >> 8;
                        distSq = dx * dx + dy * dy;
                    }

                    if (distSq < 256) {
                        if (otherCell != playerIndex) {
                            objectSpin[otherCell] += (GameData.getRandom() & 1023) - 512;
                        } else {
                            resetCamera();
                        }

                        objectVelX[cell] += dx << 6;
                        objectVelY[cell] += dy << 6;
                        objectVelX[otherCell] -= dx << 6;
                        objectVelY[otherCell] -= dy << 6;
                        wreck[19] = 2;
                        otherCar[19] = 2;
                        if (otherCar[18] > 0) {
                            --otherCar[18];
                        }

                        addSprite(skidSprite, 4, objectX[otherCell] + dx * 128, objectY[otherCell] + dy * 128, true);
                    }
                }
            }

        }
    }

    /**
     * Wrecked traffic (23) slides to rest like a wrecked car and smokes every 3 frames. It pushes
     * any car it touches, limited only by that car's cooldown, since it has none of its own.
     */
    public static final void updateWreckedTraffic(int cell) {
        int surface;
        if ((surface = TileMap.getAttribute(objectX[cell] + objectVelX[cell], objectY[cell] + objectVelY[cell])) != 1 && surface != 2) {
            objectX[cell] += objectVelX[cell];
            objectY[cell] += objectVelY[cell];
        }

        objectVelX[cell] = (short)(objectVelX[cell] / 2);
        objectVelY[cell] = (short)(objectVelY[cell] / 2);
        objectSpin[cell] = (short)(objectSpin[cell] / 2);
        if (--objectTimer[cell] == 0) {
            addSprite(smokeSprite, 8, objectX[cell] + (GameData.getRandom() & 2047) - 1024, objectY[cell] + (GameData.getRandom() & 2047) - 1024, true);
            objectTimer[cell] = 3;
        }

        for(int other = 0; other < activeCount; ++other) {
            int otherCell = activeCars[other];
            int[] otherCar = (int[])objectData[otherCell];
            if (otherCar[19] <= 0) {
                int dx = objectX[cell] - objectX[otherCell] >> 8;
                int dy = objectY[cell] - objectY[otherCell] >> 8;
                int distSq;
                if ((distSq = dx * dx + dy * dy) >= 256 && distSq < 8000) {
                    dx = objectX[cell] - (objectX[otherCell] - objectVelX[otherCell] / 2) >> 8;
                    dy = objectY[cell] - (objectY[otherCell] - objectVelY[otherCell] / 2) >> 8;
                    distSq = dx * dx + dy * dy;
                }

                if (distSq < 256) {
                    if (otherCell != playerIndex) {
                        objectSpin[otherCell] += (GameData.getRandom() & 1023) - 512;
                    }

                    objectVelX[cell] += dx << 6;
                    objectVelY[cell] += dy << 6;
                    objectVelX[otherCell] -= dx << 6;
                    objectVelY[otherCell] -= dy << 6;
                    otherCar[19] = 2;
                    if (otherCar[18] > 0) {
                        --otherCar[18];
                    }

                    addSprite(skidSprite, 4, objectX[otherCell] + dx * 128, objectY[otherCell] + dy * 128, true);
                }
            }
        }
    }

    /**
     * A sign on screen whose tile matches the player's current surface sets the HUD sign frame to
     * its angle. drawHud draws it once and clears it, so the sign shows only on frames when the
     * match holds.
     */
    public static final void updateSign(int cell) {
        if (isOnScreen(cell) && TileMap.getAttribute(objectX[cell], objectY[cell]) == GameData.surfaceNow) {
            signFrame = objectAngle[cell];
        }
    }

    public static final boolean isOnScreen(int cell) {
        // Same world-to-pixel conversion as drawing. Both edges count as on screen, so the test
        // covers 177 by 209 pixels.
        int screenX = (objectX[cell] * 24 >> 12) - cameraX;
        int screenY = (objectY[cell] * 24 >> 12) - cameraY;
        if (screenX >= 0 && screenX <= 176 && screenY >= 0 && screenY <= 208) {
            return true;
        }
        return false;
    }

    /**
     * Popups live 16 frames, with objectAngle counting down from 16, and rise 256 world units (1.5
     * pixels) each frame.
     */
    public static final void updateScorePopup(int cell) {
        if (--objectAngle[cell] == 0) {
            removeObject(cell);
            return;
        }
        objectY[cell] -= 256;
    }

    public static final void updateTextPopup(int cell) {
        if (--objectAngle[cell] == 0) {
            removeObject(cell);
            return;
        }
        objectY[cell] -= 256;
    }

    /**
     * A resting critter (21) starts fleeing when any car comes within about 55 steps of 64 units
     * (squared distance under 3000). Its velocity points from the car to the critter, and if
     * several cars are near, the last one in activeCars decides the direction.
     */
    public static final void startFlee(int cell) {
        for(int other = 0; other < activeCount; ++other) {
            int otherCell = activeCars[other];
            int dx = objectX[cell] - objectX[otherCell] >> 6;
            int dy = objectY[cell] - objectY[otherCell] >> 6;
            if (dx * dx + dy * dy < 3000) {
                objectType[cell] = 22;
                objectVelX[cell] = (short)(dx << 4);
                objectVelY[cell] = (short)(dy << 4);
                objectSpin[cell] = 1;
                objectTimer[cell] = 5 + (GameData.getRandom() & 7);
            }
        }

    }

    /**
     * The critter's frame is objectAngle. Its upper bits stay fixed while its low two bits cycle
     * by spin 1, stepping through four frames while it runs; a wall stops the move but not the
     * animation. When the timer runs out it goes back to rest (21).
     */
    public static final void updateFlee(int cell) {
        boolean done = false;
        if (--objectTimer[cell] > 0) {
            int high = objectAngle[cell] & ~3;
            int low = objectAngle[cell] + objectSpin[cell] & 3;
            objectAngle[cell] = (short)(high | low);
            int surface;
            if ((surface = TileMap.getAttribute(objectX[cell] + objectVelX[cell], objectY[cell] + objectVelY[cell])) != 1 && surface != 2) {
                objectX[cell] += objectVelX[cell];
                objectY[cell] += objectVelY[cell];
            }
        } else {
            done = true;
        }

        if (done) {
            objectType[cell] = 21;
            objectVelX[cell] = 0;
            objectVelY[cell] = 0;
            objectSpin[cell] = 0;
            objectTimer[cell] = 0;
        }

    }

    /**
     * A mine (24) with any car in the same radius as startFlee bursts into sparks and smoke, frees
     * its slot, and costs every car in range 10 health.
     */
    public static final void explodeObject(int cell) {
        // Freeing the slot twice would link the free list into the active list.
        boolean removed = false;
        for(int other = 0; other < activeCount; ++other) {
            int otherCell = activeCars[other];
            int dx = objectX[cell] - objectX[otherCell] >> 6;
            int dy = objectY[cell] - objectY[otherCell] >> 6;
            if (dx * dx + dy * dy < 3000) {
                addSprite(sparkSprite, 8, objectX[cell] + (GameData.getRandom() & 2047) - 1024, objectY[cell] + (GameData.getRandom() & 2047) - 1024, true);
                addSprite(sparkSprite, 8, objectX[cell] + (GameData.getRandom() & 2047) - 1024, objectY[cell] + (GameData.getRandom() & 2047) - 1024, true);
                addSprite(smokeSprite, 8, objectX[cell] + (GameData.getRandom() & 2047) - 1024, objectY[cell] + (GameData.getRandom() & 2047) - 1024, true);
                addSprite(smokeSprite, 8, objectX[cell] + (GameData.getRandom() & 2047) - 1024, objectY[cell] + (GameData.getRandom() & 2047) - 1024, true);
                addSprite(smokeSprite, 8, objectX[cell] + (GameData.getRandom() & 2047) - 1024, objectY[cell] + (GameData.getRandom() & 2047) - 1024, true);
                if (!removed) {
                    removeObject(cell);
                    removed = true;
                }
                int[] victim = (int[])objectData[otherCell];
                if (victim[18] >= 10) {
                    victim[18] -= 10;
                } else {
                    victim[18] = 0;
                }
            }
        }

    }

    /**
     * True when no other active traffic vehicle (types 4..6) is within 512 world units on both
     * axes. updateObjects parks an object only when this holds.
     */
    private static boolean isClear(int cell) {
        int x = objectX[cell];
        int y = objectY[cell];

        int next;
        for(int cur = listHead & 255; cur != 255; cur = next) {
            next = nextSlot[cur] & 255;
            byte kind;
            if (cur != cell && ((kind = objectType[cur]) == 4 || kind == 5 || kind == 6)) {
                int ox = objectX[cur];
                int oy = objectY[cur];
                if (ox >= x - 512 && oy >= y - 512 && ox <= x + 512 && oy <= y + 512) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Walks the active list once per frame and runs each object's update by type. The next slot is
     * read before each update, because the update may free or park the current slot and rewrite
     * its links.
     */
    private static void updateObjects() {
        int cell = listHead & 255;

        while(true) {
            while(true) {
                if (cell == 255) {
                    return;
                }

                int nextCell = nextSlot[cell] & 255;
                // Only non-car types are ever parked; cars stay active wherever they are.
                if (objectType[cell] > 3) {
                    int screenX = (objectX[cell] * 24 >> 12) - cameraX;
                    int screenY = (objectY[cell] * 24 >> 12) - cameraY;
                    // Far off-screen objects are parked back in their map cell
                    if ((screenX < -256 || screenX > 432 || screenY < -256 || screenY > 464) && isClear(cell)) {
                        relocateObject(cell);
                        cell = nextCell;
                        continue;
                    }
                }

                switch(objectType[cell] & 255) {
                    case 0:
                        updateCar(cell);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        steerAI(cell);
                        updateCar(cell);
                        break;
                    case 4:
                    case 5:
                    case 6:
                        updateTraffic(cell);
                        break;
                    case 7:
                        tickAnimation(cell);
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        updateWreckedCar(cell);
                        break;
                    case 12:
                    case 13:
                    case 14:
                        updateSpin(cell);
                        break;
                    case 16:
                        checkPickup(cell);
                        break;
                    case 17:
                        updateSign(cell);
                        break;
                    case 18:
                        updateScorePopup(cell);
                        break;
                    case 19:
                        updateTextPopup(cell);
                        break;
                    case 21:
                        startFlee(cell);
                        break;
                    case 22:
                        updateFlee(cell);
                        break;
                    case 23:
                        updateWreckedTraffic(cell);
                        break;
                    case 24:
                        explodeObject(cell);
                        break;
                    case 28:
                        // Finish markers drive a shared 32-step counter, read by drawObjects as
                        // animTick >> 2.
                        animTick = animTick + 1 & 31;
                        break;
                    default:
                        break;
                }

                cell = nextCell;
            }
        }
    }

    /**
     * Zero-pads by putting eight zeros in front and drawing the last digits characters, 5 pixels
     * apart. Value 42 with 7 digits gives "0000000042", starting at index 3, so 0000042 is drawn.
     * A value longer than digits shows only its lowest digits.
     */
    public static final void drawDigits(Graphics graphics, int x, int y, int value, int digits) {
        String text = new StringBuffer().append("00000000").append(value).toString();
        int length = text.length();
        int index = length - digits;
        if (index < 0) {
            index = 0;
        }

        for(; index < length; ++index) {
            char digit = text.charAt(index);
            digitSprite.draw(graphics, x, y, digit - '0');
            x += 5;
        }
    }

    /**
     * Draws the status bar, lives, health and the panel for the current screenMode, then the
     * scrolling texts, the sign and the blinking warnings. It also advances the flash counters,
     * messageTick and textTick, and can close a hint and change screenMode, so it runs once per
     * frame.
     */
    public static final void drawHud(Graphics graphics) {
        int[] player = (int[])objectData[playerIndex];
        backgroundSprite.draw(graphics, 0, 0, 0);
        drawDigits(graphics, 23, 1, score, 7);
        // With no time left, frame 11 is drawn three times. Under 20 seconds the clock blinks,
        // hidden in the second half of each second except on the win screen. Seconds round up, so
        // 12001 ms shows 13.
        if (timeRemaining == 0) {
            digitSprite.draw(graphics, 83, 1, 11);
            digitSprite.draw(graphics, 88, 1, 11);
            digitSprite.draw(graphics, 93, 1, 11);
        } else if (timeRemaining > 20000 || timeRemaining % 1000 < 500 || screenMode == 2) {
            drawDigits(graphics, 83, 1, (timeRemaining + 999) / 1000, 3);
        }

        // Lap is shown counting from 1 and clamped to 1..lapCount, since car[21] can drop below 0
        // or pass the lap count.
        int lapNow = player[21] + 1;
        if (lapNow < 1) {
            lapNow = 1;
        } else if (lapNow > GameData.lapCount) {
            lapNow = GameData.lapCount;
        }

        digitSprite.draw(graphics, 120, 1, lapNow);
        digitSprite.draw(graphics, 125, 1, 10);
        digitSprite.draw(graphics, 130, 1, GameData.lapCount);
        int rankShown;
        // A place number is shown only in race types 1 and 2; other stages show frame 11.
        if (GameData.stageType != 1 && GameData.stageType != 2) {
            rankShown = 11;
        } else {
            rankShown = playerRank;
        }

        digitSprite.draw(graphics, 165, 1, rankShown);
        int hudY = 208 - hudSprite.getHeight();
        hudSprite.draw(graphics, 0, hudY, 0);

        int life;
        // The newest life icon blinks while lifeFlash counts down: it is skipped on frames where
        // the counter is a multiple of 4.
        for(life = 0; life < lives; ++life) {
            if (life == lives - 1 && lifeFlash > 0) {
                --lifeFlash;
                if ((lifeFlash & 3) == 0) {
                    break;
                }
            }

            lifeSprite.draw(graphics, 124 + life * 10, hudY + 4, 0);
        }

        // Health becomes (health+9)/10 bars: 50 gives 5, 41 gives 5, 1 gives 1, and 0 gives none.
        int healthBars = (player[18] + 9) / 10;

        for(int bar = 0; bar < healthBars; ++bar) {
            if (bar == healthBars - 1 && healthFlash > 0) {
                --healthFlash;
                if ((healthFlash & 3) == 0) {
                    break;
                }
            }

            lifeSprite.draw(graphics, 117 + bar * 10, hudY + 12, 1);
        }

        switch(screenMode) {
            case 0:
                menuSprite.draw(graphics, 0, 97, 0);
                GameData.font.drawMessage(graphics, 36, 83, 97, 1);
                break;
            case 1:
                // After play starts, a title message blinks for 16 frames, drawn on frames where
                // bit 1 of titleFlash is clear.
                if (titleFlash != 0) {
                    --titleFlash;
                    if ((titleFlash & 2) == 0) {
                        menuSprite.draw(graphics, 0, 97, 0);
                        GameData.font.drawMessage(graphics, 157, 83, 97, 1);
                    }
                }
                break;
            case 2:
                menuSprite.draw(graphics, 0, 97, 0);
                GameData.font.drawMessage(graphics, 37, 83, 97, 1);
                break;
            case 3:
                menuSprite.draw(graphics, 0, 97, 0);
                GameData.font.drawMessage(graphics, messageIndex, 83, 97, 1);
                break;
            case 4:
                // The highlight bar moves 12 pixels per row over the three pause menu rows. The
                // middle entry is drawn only for numbered levels, matching the row skipping in
                // updateGame.
                menuSprite.draw(graphics, 0, 92 + 12 * menuRow, 0);
                GameData.font.drawMessage(graphics, 96, 88, 92, 1);
                if (GameData.levelIndex != -1) {
                    GameData.font.drawMessage(graphics, 156, 88, 104, 1);
                }

                GameData.font.drawMessage(graphics, 97, 88, 116, 1);
                break;
            case 5:
                // Sixteen tuning rows, 10 pixels apart, in the same order as optionRow 0..15 in
                // updateGame.
                menuSprite.draw(graphics, 0, 24 + 10 * optionRow, 0);
                GameData.font.drawText(graphics, new StringBuffer().append("MOMENTUM DAMPING   ").append(momentumDamping).toString(), 88, 24, 1);
                GameData.font.drawText(graphics, new StringBuffer().append("VELOCITY DAMPING   ").append(velocityDamping).toString(), 88, 34, 1);
                GameData.font.drawText(graphics, new StringBuffer().append("ANGULAR DAMPING   ").append(angularDamping).toString(), 88, 44, 1);
                GameData.font.drawText(graphics, new StringBuffer().append("CRASH DAMPING   ").append(crashDamping).toString(), 88, 54, 1);
                GameData.font.drawText(graphics, new StringBuffer().append("SPIN DAMPING   ").append(spinDamping).toString(), 88, 64, 1);
                GameData.font.drawText(graphics, new StringBuffer().append("VELOCITY MAX   ").append(maxVelocity).toString(), 88, 74, 1);
                GameData.font.drawText(graphics, new StringBuffer().append("VELOCITY MIN   ").append(minVelocity).toString(), 88, 84, 1);
                GameData.font.drawText(graphics, new StringBuffer().append("VELOCITY INCREMENT   ").append(velocityIncrement).toString(), 88, 94, 1);
                GameData.font.drawText(graphics, new StringBuffer().append("VELOCITY DECREMENT   ").append(velocityDecrement).toString(), 88, 104, 1);
                GameData.font.drawText(graphics, new StringBuffer().append("ANGULAR INCREMENT   ").append(angularIncrement).toString(), 88, 114, 1);
                GameData.font.drawText(graphics, new StringBuffer().append("SPIN FRAME   ").append(spinFrame).toString(), 88, 124, 1);
                GameData.font.drawText(graphics, new StringBuffer().append("AI VELOCITY MAX   ").append(aiVelocityMax).toString(), 88, 134, 1);
                GameData.font.drawText(graphics, new StringBuffer().append("AI VELOCITY INCREMENT   ").append(aiVelocityIncrement).toString(), 88, 144, 1);
                GameData.font.drawText(graphics, new StringBuffer().append("TRAFFIC VELOCITY INCREMENT   ").append(trafficVelocityIncrement).toString(), 88, 154, 1);
                GameData.font.drawText(graphics, new StringBuffer().append("CAMERA OFFSET   ").append(cameraOffset).toString(), 88, 164, 1);
                GameData.font.drawText(graphics, new StringBuffer().append("CAMERA UPDATE   ").append(cameraUpdate).toString(), 88, 174, 1);
                break;
            case 7: {
                // Info panel: its height comes from the wrapped line count, and it is centred in
                // 208 pixels together with room for the footer line. It returns early so no other
                // overlay is drawn over it.
                int panelHeight = (infoLines + 1) * GameData.font.lineHeight;
                int panelY = 208 - (panelHeight + (GameData.font.lineHeight << 1)) >> 1;
                menuSprite.draw(graphics, 0, panelY, 0);
                menuSprite.draw(graphics, 0, panelY + panelHeight - GameData.font.lineHeight + 2, 0);
                graphics.setColor(0xFF404040);
                graphics.setClip(0, 0, 176, 208);
                graphics.fillRect(0, panelY + (GameData.font.lineHeight >> 1), 176, panelHeight - GameData.font.lineHeight + 3);
                GameData.font.drawWrapped(graphics, 63 + GameData.savedLevel, 8, panelY + (GameData.font.lineHeight >> 1), 0, 10);
                menuSprite.draw(graphics, 0, panelY + panelHeight + GameData.font.lineHeight, 0);
                GameData.font.drawMessage(graphics, 96, 88, panelY + panelHeight + GameData.font.lineHeight, 1);
                return;
            }
            default:
                break;
        }

        if (pendingTextId != -1) {
            graphics.setClip(0, 0, 176, 208);
            menuSprite.draw(graphics, 0, 97, 0);
            // drawMessageScrolling returns false once the text has finished; the hint then closes.
            if (!GameData.font.drawMessageScrolling(graphics, pendingTextId, 2, 97, messageTick++, 172)) {
                pendingTextId = -1;
                messageTick = 0;
                // After a hint closes, a start screen returns to countdown mode 0,
                // anything else to play mode 1.
                if (screenMode == -1) {
                    screenMode = 0;
                } else {
                    screenMode = 1;
                }
            }
        }

        // When the bottom message ends, the next random remark is allowed 5 seconds later.
        if (pendingMessage != -1 && !GameData.font.drawMessageScrolling(graphics, pendingMessage, 2, 197, textTick++, 100)) {
            pendingMessage = -1;
            textTick = 0;
            messageDeadline = nowSeconds + 5;
        }

        if (signFrame != -1) {
            signSprite.draw(graphics, 76, 24, signFrame);
            signFrame = -1;
        }

        int hintY = 58;
        // Warnings stack down from y 58 in 8-pixel steps. Each blinks four frames on and four off,
        // as frameCounter rises by 8 per frame.
        if (player[18] <= 10) {
            // The first low-health or low-time warning also opens its hint once.
            showHintOnce(6);
            if ((frameCounter & 63) < 32) {
                GameData.font.drawMessage(graphics, 124, 88, 58, 1);
            }

            hintY += 8;
        }

        if (timeRemaining > 0 && timeRemaining < 10000) {
            showHintOnce(7);
            if ((frameCounter & 63) < 32) {
                GameData.font.drawMessage(graphics, 125, 88, hintY, 1);
            }

            hintY += 8;
        }

        if (slowTimer > 1000 && GameData.levelIndex != 7) {
            if ((frameCounter & 63) < 32) {
                GameData.font.drawMessage(graphics, 155, 88, hintY, 1);
            }

            hintY += 8;
        }

        if (nitroTimer > 0 && nitroTimer < 10000 && (frameCounter & 63) < 32) {
            // Nitro countdown in seconds, rounded up, between two message texts.
            String nitroText = new StringBuffer().append(GameData.getMessage(135)).append(" ").append((nitroTimer + 999) / 1000).append(" ").append(GameData.getMessage(136)).toString();
            GameData.font.drawText(graphics, nitroText, 88, hintY, 1);
        }

    }

    /**
     * Draws in this order: tile map, skid lines, queued objects, HUD. Skid lines are stored in
     * pixels, so only the camera offset is subtracted.
     */
    public static final void render(Graphics graphics) throws Exception {
        TileMap.scrollX = cameraX;
        TileMap.scrollY = cameraY;
        TileMap.drawMap(graphics);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);

        for(int line = 0; line < lineCount; ++line) {
            graphics.drawLine(lineX1[line] - cameraX, lineY1[line] - cameraY, lineX2[line] - cameraX, lineY2[line] - cameraY);
        }

        drawObjects(graphics);
        drawHud(graphics);
    }

    /**
     * Creates a one-shot effect (type 7) lasting frames frames. useFree appends it at the active
     * list's tail; otherwise it goes to the head. With all slots in use nothing is created.
     */
    private static void addSprite(Sprite sprite, int frames, int x, int y, boolean useFree) {
        int cell;
        if ((cell = useFree ? acquireCellTail() : acquireCell()) == -1) {
            return;
        }

        objectType[cell] = 7;
        objectX[cell] = x;
        objectY[cell] = y;
        objectAngle[cell] = 0;
        objectTimer[cell] = frames;
        objectData[cell] = sprite;
    }

    /**
     * Creates a rising score label (type 18) that shows value for 16 frames, or does nothing when
     * no slot is free.
     */
    private static void addScorePopup(int x, int y, int value) {
        int cell;
        if ((cell = acquireCellTail()) == -1) {
            return;
        }

        objectType[cell] = 18;
        objectX[cell] = x;
        objectY[cell] = y;
        objectAngle[cell] = 16;
        objectTimer[cell] = value;
        objectData[cell] = null;
    }

    /**
     * Runs one 80 ms step for the current screenMode. Returns false when the stage should end,
     * with GameData.resultCode set, and on result screens also the score and seconds left.
     */
    public static final boolean updateGame() throws Exception {
        if (aiTimer >= 80) {
            aiTimer -= 80;
        } else {
            aiTimer = 0;
        }

        if (screenMode == 0) {
            // Countdown trace: 3000 drops to 2920, below stageTimerStart, so the mark moves to
            // 2000 and a beep plays. Beeps follow at 1920 and 920, and at 40 the last beep starts
            // play mode.
            if (stageTimer > 80) {
                stageTimer -= 80;
                if (stageTimer < stageTimerStart) {
                    stageTimerStart -= 1000;
                    Sound.play(5);
                }
            } else {
                Sound.play(5);
                screenMode = 1;
            }
        } else if (screenMode == 1) {
            nowSeconds = (int)(System.currentTimeMillis() / 1000L);
            // Either pause key opens the pause menu with the first row selected.
            if ((GameData.keysDown & 96) != 0) {
                menuRow = 0;
                screenMode = 4;
                return true;
            }

            frameCounter += 8;
            if (timeRemaining >= 80) {
                timeRemaining -= 80;
            } else {
                timeRemaining = 0;
            }

            // When the bonus runs out, the multiplier goes back to 1.
            if (bonusTimer > 80) {
                bonusTimer -= 80;
            } else {
                bonusTimer = 0;
                bonusMultiplier = 1;
            }

            int[] player = (int[])objectData[playerIndex];
            // Input counts only while the player has health, so a wrecked player coasts and cannot
            // use nitro.
            if (player[18] > 0) {
                if ((GameData.keysDown & 4) != 0) {
                    objectSpin[playerIndex] -= angularIncrement;
                    ++turnLeftCount;
                } else {
                    turnLeftCount = 0;
                }

                if ((GameData.keysDown & 8) != 0) {
                    objectSpin[playerIndex] += angularIncrement;
                    ++turnRightCount;
                } else {
                    turnRightCount = 0;
                }

                // Holding a turn for more than spinFrame frames, from the 7th frame with 6,
                // doubles the turn. It also scales speed by spinDamping/4096 and leaves skid lines
                // from both rear corners, plus smoke at one of them.
                if (turnLeftCount > spinFrame) {
                    objectSpin[playerIndex] -= angularIncrement;
                    player[0] = player[0] * spinDamping >> 12;
                    addLine(player[13], player[14], player[7], player[8]);
                    addLine(player[15], player[16], player[10], player[11]);
                    if (!Sound.isPlaying(10)) {
                        Sound.play(10);
                    }

                    addSprite(smokeSprite, 8, player[10], player[11], false);
                }

                if (turnRightCount > spinFrame) {
                    objectSpin[playerIndex] += angularIncrement;
                    player[0] = player[0] * spinDamping >> 12;
                    addLine(player[13], player[14], player[7], player[8]);
                    addLine(player[15], player[16], player[10], player[11]);
                    if (!Sound.isPlaying(10)) {
                        Sound.play(10);
                    }

                    addSprite(smokeSprite, 8, player[7], player[8], false);
                }

                if ((GameData.keysDown & 1) != 0) {
                    player[0] += velocityIncrement;
                }

                if ((GameData.keysDown & 2) != 0) {
                    braking = true;
                    player[0] += velocityDecrement;
                    resetCamera();
                } else {
                    braking = false;
                }

                // The clamp runs before nitro, so nitro can exceed the limit. At 550, nitro adds
                // 300 for 850 this frame; velocityDamping 4096 keeps that, and the next frame
                // clamps back to 550 before adding again.
                if (player[0] > maxVelocity) {
                    player[0] = maxVelocity;
                } else if (player[0] < minVelocity) {
                    player[0] = minVelocity;
                }

                if (nitroTimer > 0) {
                    player[0] += velocityIncrement << 2;
                    if (nitroPulse > 0) {
                        --nitroPulse;
                    }

                    if (nitroPulse == 0) {
                        addSprite(smokeSprite, 8, objectX[playerIndex], objectY[playerIndex], false);
                        nitroPulse = 3;
                    }

                    // When less than one frame of nitro is left, resetCamera ends it by zeroing
                    // the timer and restores the camera lead.
                    if (nitroTimer >= 80) {
                        nitroTimer -= 80;
                    } else {
                        resetCamera();
                        updateCamera();
                    }
                } else if (lives > 0 && (GameData.keysPressed & 16) != 0) {
                    nitroTimer = 5000;
                    nitroPulse = 0;
                    addSprite(sparkSprite, 8, objectX[playerIndex], objectY[playerIndex], false);
                    --lives;
                    cameraOffset = 0;
                    Sound.play(11);
                }
            }

            // The camera moves first so that waking and parking use this frame's view, then
            // objects update, and ranking and the end check run last on the new positions.
            updateCamera();
            activateCellsAroundCamera();
            updateObjects();
            if (pendingMessage == -1 && messageDeadline <= nowSeconds) {
                // Picks a remark from the row for the current stage type; & 255 keeps the random
                // value non-negative before the modulo.
                int pick = (GameData.getRandom() & 255) % remarkIds[GameData.stageType].length;
                showMessage(remarkIds[GameData.stageType][pick]);
            }

            sortActiveCars();
            updateStage();
        } else if (screenMode == 2) {
            ((int[])objectData[playerIndex])[0] = 0;
            objectVelX[playerIndex] /= 2;
            objectVelY[playerIndex] /= 2;
            if (stageTimer <= 80) {
                GameData.resultCode = 3;
                GameData.resultScore = score;
                GameData.resultTime = (timeRemaining + 999) / 1000;
                return false;
            }

            stageTimer -= 80;
        } else if (screenMode == 3) {
            ((int[])objectData[playerIndex])[0] = 0;
            objectVelX[playerIndex] /= 2;
            objectVelY[playerIndex] /= 2;
            if (stageTimer <= 80) {
                GameData.resultCode = 2;
                GameData.resultScore = score;
                GameData.resultTime = (timeRemaining + 999) / 1000;
                return false;
            }

            stageTimer -= 80;
        } else if (screenMode == 4) {
            // A select key acts on the highlighted row; the last two cases are beyond the three
            // rows the arrows can reach.
            if ((GameData.keysPressed & 112) != 0) {
                switch(menuRow) {
                    case 0:
                        screenMode = 1;
                        GameData.keysPressed &= ~16;
                        return true;
                    case 1:
                        screenMode = 7;
                        infoLines = (byte)GameData.countLines(63 + GameData.savedLevel);
                        break;
                    case 2:
                        GameData.resultCode = 1;
                        return false;
                    case 3:
                        GameData.resultCode = 3;
                        GameData.resultScore = score;
                        GameData.resultTime = (timeRemaining + 999) / 1000;
                        return false;
                    case 4:
                        screenMode = 5;
                        return true;
                    default:
                        break;
                }
            } else if ((GameData.keysPressed & 1) != 0) {
                // Rows wrap within 0..2. For levelIndex -1 the middle row is skipped in the
                // direction of travel, since drawHud does not show it there.
                --menuRow;
                if (menuRow < 0) {
                    menuRow += 3;
                }

                if (GameData.levelIndex == -1 && menuRow == 1) {
                    menuRow = 0;
                }
            } else if ((GameData.keysPressed & 2) != 0) {
                ++menuRow;
                if (menuRow >= 3) {
                    menuRow -= 3;
                }

                if (GameData.levelIndex == -1 && menuRow == 1) {
                    menuRow = 2;
                }
            }
        } else if (screenMode == 5) {
            if ((GameData.keysPressed & 96) != 0) {
                screenMode = 4;
                return true;
            }

            // Sixteen rows, wrapping at both ends.
            if ((GameData.keysPressed & 1) != 0) {
                --optionRow;
                if (optionRow < 0) {
                    optionRow += 16;
                }
            } else if ((GameData.keysPressed & 2) != 0) {
                ++optionRow;
                if (optionRow >= 16) {
                    optionRow -= 16;
                }
            }

            // Key repeat: a first press steps once (state 1 or 3). After 10 held frames it moves
            // to state 2 or 4, where the step grows by 1 every 4 frames, so values change faster
            // the longer the key is held. Releasing the key returns to state 0.
            switch(adjustState) {
                case 0:
                    if ((GameData.keysPressed & 4) != 0) {
                        adjustDir = -1;
                        adjustRepeat = 10;
                        adjustState = 1;
                    } else if ((GameData.keysPressed & 8) != 0) {
                        adjustDir = 1;
                        adjustRepeat = 10;
                        adjustState = 3;
                    }
                    break;
                case 1:
                case 3:
                    adjustDir = 0;
                    if ((GameData.keysDown & 12) == 0) {
                        adjustState = 0;
                    } else if (--adjustRepeat == 0) {
                        ++adjustState;
                    }
                    break;
                case 2:
                    if ((GameData.keysDown & 4) == 0) {
                        adjustDir = 0;
                        adjustState = 0;
                    } else if ((++adjustRepeat & 3) == 0) {
                        --adjustDir;
                    }
                    break;
                case 4:
                    if ((GameData.keysDown & 8) == 0) {
                        adjustDir = 0;
                        adjustState = 0;
                    } else if ((++adjustRepeat & 3) == 0) {
                        ++adjustDir;
                    }
                    break;
                default:
                    break;
            }

            // Each value is clamped to 0..4096, except the two negative steps, which stay in
            // -4096..0, and cameraUpdate, which stays in 0..256.
            if (adjustDir != 0) {
                switch(optionRow) {
                    case 0:
                        momentumDamping += adjustDir;
                        if (momentumDamping < 0) {
                            momentumDamping = 0;
                        } else if (momentumDamping > 4096) {
                            momentumDamping = 4096;
                        }
                        break;
                    case 1:
                        velocityDamping += adjustDir;
                        if (velocityDamping < 0) {
                            velocityDamping = 0;
                        } else if (velocityDamping > 4096) {
                            velocityDamping = 4096;
                        }
                        break;
                    case 2:
                        angularDamping += adjustDir;
                        if (angularDamping < 0) {
                            angularDamping = 0;
                        } else if (angularDamping > 4096) {
                            angularDamping = 4096;
                        }
                        break;
                    case 3:
                        crashDamping += adjustDir;
                        if (crashDamping < 0) {
                            crashDamping = 0;
                        } else if (crashDamping > 4096) {
                            crashDamping = 4096;
                        }
                        break;
                    case 4:
                        spinDamping += adjustDir;
                        if (spinDamping < 0) {
                            spinDamping = 0;
                        } else if (spinDamping > 4096) {
                            spinDamping = 4096;
                        }
                        break;
                    case 5:
                        maxVelocity += adjustDir;
                        if (maxVelocity < 0) {
                            maxVelocity = 0;
                        } else if (maxVelocity > 4096) {
                            maxVelocity = 4096;
                        }
                        break;
                    case 6:
                        minVelocity += adjustDir;
                        if (minVelocity > 0) {
                            minVelocity = 0;
                        } else if (minVelocity < -4096) {
                            minVelocity = -4096;
                        }
                        break;
                    case 7:
                        velocityIncrement += adjustDir;
                        if (velocityIncrement < 0) {
                            velocityIncrement = 0;
                        } else if (velocityIncrement > 4096) {
                            velocityIncrement = 4096;
                        }
                        break;
                    case 8:
                        velocityDecrement += adjustDir;
                        if (velocityDecrement > 0) {
                            velocityDecrement = 0;
                        } else if (velocityDecrement < -4096) {
                            velocityDecrement = -4096;
                        }
                        break;
                    case 9:
                        angularIncrement += adjustDir;
                        if (angularIncrement < 0) {
                            angularIncrement = 0;
                        } else if (angularIncrement > 4096) {
                            angularIncrement = 4096;
                        }
                        break;
                    case 10:
                        spinFrame += adjustDir;
                        if (spinFrame < 0) {
                            spinFrame = 0;
                        } else if (spinFrame > 4096) {
                            spinFrame = 4096;
                        }
                        break;
                    case 11:
                        aiVelocityMax += adjustDir;
                        if (aiVelocityMax < 0) {
                            aiVelocityMax = 0;
                        } else if (aiVelocityMax > 4096) {
                            aiVelocityMax = 4096;
                        }
                        break;
                    case 12:
                        aiVelocityIncrement += adjustDir;
                        if (aiVelocityIncrement < 0) {
                            aiVelocityIncrement = 0;
                        } else if (aiVelocityIncrement > 4096) {
                            aiVelocityIncrement = 4096;
                        }
                        break;
                    case 13:
                        trafficVelocityIncrement += adjustDir;
                        if (trafficVelocityIncrement < 0) {
                            trafficVelocityIncrement = 0;
                        } else if (trafficVelocityIncrement > 4096) {
                            trafficVelocityIncrement = 4096;
                        }
                        break;
                    case 14:
                        cameraOffset += adjustDir;
                        if (cameraOffset < 0) {
                            cameraOffset = 0;
                        } else if (cameraOffset > 4096) {
                            cameraOffset = 4096;
                        }
                        break;
                    case 15:
                        cameraUpdate += adjustDir;
                        if (cameraUpdate < 0) {
                            cameraUpdate = 0;
                        } else if (cameraUpdate > 256) {
                            cameraUpdate = 256;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (screenMode == 6) {
            // A hint opened during play closes only after more than 12 frames on screen, and
            // returns to play.
            if (messageTick > 12 && (GameData.keysPressed & 112) != 0) {
                screenMode = 1;
                pendingTextId = -1;
            }
        } else if (screenMode == -1) {
            // The start hint needs more than 37 frames and a held select key, then goes to the
            // countdown.
            if (messageTick > 37 && (GameData.keysDown & 112) != 0) {
                screenMode = 0;
                pendingTextId = -1;
            }
        } else if (screenMode == 7 && (GameData.keysPressed & 112) != 0) {
            screenMode = 1;
        }

        return true;
    }

    /**
     * Ends nitro and restores the camera lead. It runs on player collisions, braking and
     * both-corner wall bounces, so any of these cuts nitro short.
     */
    public static final void resetCamera() {
        cameraOffset = cameraOffsetSaved;
        nitroTimer = 0;
    }

    /**
     * Checks the end rule of the stage type and sets the win (2) or loss (3) screen
     * for 5 seconds.
     */
    public static final void updateStage() {
        // A wrecked player loses in every stage type.
        if (playersLeft == 0) {
            messageIndex = 138;
            screenMode = 3;
            stageTimer = 5000;
        } else {
            int dxT;
            int dyT;
            int distT;
            switch(GameData.stageType) {
                case 0:
                    // Type 0: finishing all laps wins, and running out of time loses.
                    if (((int[])objectData[playerIndex])[21] == GameData.lapCount) {
                        screenMode = 2;
                        stageTimer = 5000;
                    } else if (timeRemaining == 0) {
                        messageIndex = 137;
                        screenMode = 3;
                        stageTimer = 5000;
                    }
                    break;
                case 1:
                    // Type 1: finishing all laps or wrecking every rival wins. It is lost once
                    // rivalsToLose rivals have finished, and there is no time limit.
                    if (((int[])objectData[playerIndex])[21] == GameData.lapCount) {
                        screenMode = 2;
                        stageTimer = 5000;
                    } else if (enemiesLeft == 0) {
                        screenMode = 2;
                        stageTimer = 5000;
                    } else if (rivalsFinished >= GameData.rivalsToLose) {
                        messageIndex = 139;
                        screenMode = 3;
                        stageTimer = 5000;
                    }
                    break;
                case 2:
                    // Type 2: like type 1, but any finishing rival loses and the time limit also
                    // applies.
                    if (((int[])objectData[playerIndex])[21] == GameData.lapCount) {
                        screenMode = 2;
                        stageTimer = 5000;
                    } else if (enemiesLeft == 0) {
                        screenMode = 2;
                        stageTimer = 5000;
                    } else if (rivalsFinished > 0) {
                        messageIndex = 139;
                        screenMode = 3;
                        stageTimer = 5000;
                    } else if (timeRemaining == 0) {
                        messageIndex = 137;
                        screenMode = 3;
                        stageTimer = 5000;
                    }
                    break;
                case 3:
                    if (enemiesLeft == 0) {
                        screenMode = 2;
                        stageTimer = 5000;
                    } else if (timeRemaining == 0) {
                        messageIndex = 137;
                        screenMode = 3;
                        stageTimer = 5000;
                    } else {
                        // Type 3: distances here are in map units. Coming within 8 units of the
                        // target car (squared distance under 64) marks it reached, and drifting
                        // beyond about 11.3 units after that loses.
                        dxT = objectX[targetIndex] - objectX[playerIndex] >> 12;
                        dyT = objectY[targetIndex] - objectY[playerIndex] >> 12;
                        if ((distT = dxT * dxT + dyT * dyT) < 64) {
                            targetReached = true;
                        } else if (distT > 128 && targetReached) {
                            messageIndex = 154;
                            screenMode = 3;
                            stageTimer = 5000;
                        }
                    }
                    break;
                case 4:
                    // Type 4: wrecking every rival before the time runs out wins.
                    if (enemiesLeft == 0) {
                        screenMode = 2;
                        stageTimer = 5000;
                    } else if (timeRemaining == 0) {
                        messageIndex = 137;
                        screenMode = 3;
                        stageTimer = 5000;
                    }
                    break;
                default:
                    break;
            }
        }

        // Plays the win or loss sound on every frame this runs with that mode set.
        if (screenMode == 2) {
            Sound.play(6);
        } else if (screenMode == 3) {
            Sound.play(7);
        }

    }

    /**
     * True when (x, y) lies inside box index, edges included.
     */
    private static boolean isInsideBounds(int index, int x, int y) {
        if (x < boundMinX[index]) {
            return false;
        } else if (y < boundMinY[index]) {
            return false;
        } else if (x > boundMaxX[index]) {
            return false;
        } else if (y > boundMaxY[index]) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Squared gap from a point to box index, in 256-unit steps, and 0 inside the box. A point 1024
     * units left of the box and level with it gives (1024>>8)^2 = 16.
     */
    private static final int distanceToBounds(int index, int x, int y) {
        int dxB;
        if (x < boundMinX[index]) {
            dxB = boundMinX[index] - x;
        } else if (x > boundMaxX[index]) {
            dxB = x - boundMaxX[index];
        } else {
            dxB = 0;
        }

        int dyB;
        if (y < boundMinY[index]) {
            dyB = boundMinY[index] - y;
        } else if (y > boundMaxY[index]) {
            dyB = y - boundMaxY[index];
        } else {
            dyB = 0;
        }

        int dxS = dxB >> 8;
        int dyS = dyB >> 8;
        return dxS * dxS + dyS * dyS;
    }

    /**
     * Returns the checkpoint box nearest to (x, y), preferring the lowest index among boxes that
     * contain the point. With no boxes it returns 0.
     */
    public static final int nearestPathIndex(int x, int y) {
        if (boundMinX.length == 0) {
            return 0;
        } else {
            int bestIndex = 0;
            int bestDist = distanceToBounds(0, x, y);

            for(int index = 1; index < boundMinX.length; ++index) {
                int dist;
                if ((dist = distanceToBounds(index, x, y)) < bestDist) {
                    bestDist = dist;
                    bestIndex = index;
                }
            }

            return bestIndex;
        }
    }

    // Orders cars by race progress, assigns ranks and rewards overtakes
    private static final void sortActiveCars() {
        // Sorts a copy, so activeCars keeps the player at index 0 for loading and collision loops.
        int[] order = new int[activeCount];

        int index;
        for(index = 0; index < activeCount; ++index) {
            order[index] = activeCars[index];
        }

        int swap;
        int[] carA;
        int[] carB;
        // Exchange sort, best first: higher lap, then higher next-box index, then smaller distance
        // to that box. The next box after the last one is 0, but entering the last box has already
        // raised the lap, so a car there still sorts ahead.
        for(index = 0; index < activeCount - 1; ++index) {
            carA = (int[])objectData[order[index]];

            for(int j = index + 1; j < activeCount; ++j) {
                carB = (int[])objectData[order[j]];
                swap = -1;
                if (carA[21] < carB[21]) {
                    swap = j;
                } else if (carA[21] == carB[21]) {
                    int pathA = (carA[20] + 1) % boundMinX.length;
                    int pathB = (carB[20] + 1) % boundMinX.length;
                    if (pathA < pathB) {
                        swap = j;
                    } else if (pathA == pathB && carA[24] > carB[24]) {
                        swap = j;
                    }
                }

                if (swap != -1) {
                    int temp = order[index];
                    order[index] = order[swap];
                    order[swap] = temp;
                    carA = (int[])objectData[order[index]];
                }
            }
        }

        for(index = 0; index < activeCount; ++index) {
            ((int[])objectData[order[index]])[26] = index + 1;
            if (order[index] == playerIndex) {
                playerRank = index + 1;
            }
        }

        int popupY = objectY[playerIndex];

        // In race types 1 and 2 (not levels 3 or 13), each car behind the player pays 500 times
        // the multiplier the first time it falls behind. car[25] marks it as paid, and popups
        // stack 1024 units apart.
        for(index = playerRank; index < activeCount; ++index) {
            int[] lagging;
            if ((GameData.stageType == 1 || GameData.stageType == 2) && GameData.levelIndex != 3 && GameData.levelIndex != 13 && (lagging = (int[])objectData[order[index]])[25] == 0) {
                score += 500 * bonusMultiplier;
                addScorePopup(objectX[playerIndex], popupY, 500 * bonusMultiplier);
                popupY -= 1024;
                Sound.play(12);
                pendingMessage = 87;
                textTick = 0;
                lagging[25] = 1;
            }
        }

    }

    /**
     * Restarts scrolling only for a new id, so calling it every frame with the same id does not
     * restart the text.
     */
    public static final void showMessage(int messageId) {
        if (pendingMessage != messageId) {
            pendingMessage = messageId;
            textTick = 0;
        }
    }

    /**
     * Sets the hint bit once and opens its message; bit must be 1..12 to match hintIds.
     * Returns false if already set.
     */
    public static final boolean showHintOnce(int bit) {
        // Hint bits are stored in GameData.hintMask, so each hint opens at most once while that
        // mask is kept.
        int mask = 1 << bit;
        if ((GameData.hintMask & mask) != 0) {
            return false;
        } else {
            GameData.hintMask |= mask;
            pendingTextId = hintIds[bit - 1];
            messageTick = 0;
            screenMode = 6;
            return true;
        }
    }

    /**
     * Clears per-stage state and marks the game inactive. Slot arrays, loaded data and tuning
     * values stay until the next loadLevel and initGame replace them.
     */
    public static final void resetGame() {
        active = false;
        listHead = 255;
        listTail = 255;
        playerIndex = 0;
        targetIndex = 0;
        followIndex = -1;
        cameraLagX = 0;
        cameraLagY = 0;
        turnLeftCount = 0;
        turnRightCount = 0;
        laneHold = 0;
        pendingMessage = -1;
        messageDeadline = 0;
        lifeFlash = 0;
        healthFlash = 0;
        bestDistance = 0;
        slowTimer = 0;
        menuRow = 0;
        optionRow = 0;
        playerRank = 0;
        nitroTimer = 0;
        nitroPulse = 0;
        targetReached = false;
        textTick = 0;
    }
}
