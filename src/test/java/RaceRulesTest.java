/*
 * Checks the race's rules by calling RaceGame's static methods on the test thread, with the canvas
 * loop paused by Host.hold for the whole class and resumed afterwards. Each test loads a level
 * with race, moves objects by writing RaceGame's private arrays through Host, and steps the game
 * with frame, which sets the key bits the game reads from GameData. After each test, resetGame and
 * the cleared keys give the next test a fresh start. The tests read car arrays by index: 0 is the
 * signed speed, 18 the hit points (a car is wrecked at zero), 20 and 21 the checkpoint and lap,
 * and 22 the jump.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the race rests on, run through RaceGame's own code with the app's loop held.
public class RaceRulesTest {
    /**
     * Bit masks for GameData.keysDown, the same bits Stage reads, where 16 is fire.
     */
    private static final int UP = 1, DOWN = 2, LEFT = 4, FIRE = 16;

    @BeforeClass
    public static void hold() throws Exception {
        Host.hold();
    }

    @AfterClass
    public static void release() {
        Host.release();
    }

    @After
    public void reset() {
        RaceGame.resetGame();
        GameData.keysDown = 0;
        GameData.keysPressed = 0;
    }

    // Loads a level as runScene does and skips the countdown; every hint counts as seen.
    private static void race(int level) throws Exception {
        GameData.levelIndex = level;
        // -1 sets every hint bit, so loading queues no hint text and the race can start straight
        // in mode 1.
        GameData.hintMask = -1;
        RaceGame.initGame();
        // Each call does one load step, and false means the level is ready.
        while (RaceGame.loadNextStep()) {
        }
        RaceGame.screenMode = 1;
    }

    private static void frame(int keys) throws Exception {
        // keysPressed holds only keys newly down, so it must be worked out before keysDown is
        // overwritten. Holding FIRE over two frames gives 16, then 0.
        GameData.keysPressed = keys & ~GameData.keysDown;
        GameData.keysDown = keys;
        RaceGame.updateGame();
    }

    // Puts an object at a point given in tiles, at rest.
    private static void place(int slot, double x, double y) throws Exception {
        // Positions are fixed point with 4096 to a tile. For example, 13.8 tiles is truncated to
        // 56524.
        Host.raceInts("objectX")[slot] = (int)(x * 4096);
        Host.raceInts("objectY")[slot] = (int)(y * 4096);
        ((short[])Host.get(RaceGame.class, "objectVelX"))[slot] = 0;
        ((short[])Host.get(RaceGame.class, "objectVelY"))[slot] = 0;
    }

    // Puts an object dx tiles to the right of another, at rest.
    private static void placeBeside(int slot, int other, double dx) throws Exception {
        place(slot, Host.raceInts("objectX")[other] / 4096.0 + dx, Host.raceInts("objectY")[other] / 4096.0);
    }

    private static int player() throws Exception {
        return Host.race("playerIndex");
    }

    private static int rival(int type) throws Exception {
        // Host.slot skips empty slots only for types up to 3, the rivals. -1 means the level has
        // no rival of that type.
        return Host.slot(type, -1);
    }

    private static void wreckRivals() throws Exception {
        for (int type = 1; type <= 3; type++) {
            if (rival(type) != -1) {
                Host.car(rival(type))[18] = 0;
            }
        }
        // One frame lets the game see the wrecked rivals and update its counts.
        frame(0);
    }

    private static void assertLost(int message) throws Exception {
        assertEquals(3, RaceGame.screenMode);
        assertEquals(message, Host.race("messageIndex"));
    }

    private static void clockLoses(int level) throws Exception {
        race(level);
        // A clock of 80 runs out within the next frame, and the race is lost with message 137.
        Host.race("timeRemaining", 80);
        frame(0);
        assertLost(137);
    }

    private static void wreckingEveryRivalWins(int level) throws Exception {
        race(level);
        wreckRivals();
        assertEquals(0, Host.race("enemiesLeft"));
        assertEquals(2, RaceGame.screenMode);
    }

    // The map's checkpoint boxes run top, right, bottom, then the left strip, which counts a lap.
    private static void driveALap() throws Exception {
        double[][] boxes = {{11, 10}, {21, 10}, {21, 21}, {10, 21}, {10, 16}};
        for (int i = 0; i < boxes.length; i++) {
            // Each placement gets its own frame, so the boxes are entered in order.
            place(player(), boxes[i][0], boxes[i][1]);
            frame(0);
        }
    }

    @Test
    public void noLevelIsDecidedAtTheStart() throws Exception {
        for (int level = 0; level < 16; level++) {
            race(level);
            frame(0);
            assertEquals("level " + level, 1, RaceGame.screenMode);
        }
    }

    @Test
    public void lapsAgainstTheClock() throws Exception {
        // Level 0 has one lap (column 6 of levelTable), so one lap wins at once.
        race(0);
        assertEquals(0, Host.car(-1)[21]);
        driveALap();
        assertEquals(1, Host.car(-1)[21]);
        assertEquals(2, RaceGame.screenMode);
        clockLoses(0);
    }

    @Test
    public void backingOutOfTheFinishBoxTakesTheLapBack() throws Exception {
        // Level 5 needs two laps, so the race goes on after one.
        race(5);
        driveALap();
        assertEquals(1, Host.car(-1)[21]);
        assertEquals(1, RaceGame.screenMode);
        // Moving back onto the bottom side, behind the left strip, takes the counted lap back.
        place(player(), 16, 21);
        frame(0);
        assertEquals(0, Host.car(-1)[21]);
    }

    // A rival one lap short, put into the finish box from the box before it, finishes next frame.
    private static void finish(int slot, double x) throws Exception {
        int[] car = Host.car(slot);
        // Field 20 is set to checkpoint 2 and field 21 to one lap short, so entering the finish
        // box at (x, 13) completes the last lap.
        car[20] = 2;
        car[21] = GameData.lapCount - 1;
        place(slot, x, 13);
        frame(0);
    }

    @Test
    public void finishFirstIsLostOnceEnoughRivalsFinish() throws Exception {
        // Level 1 is type 1 with rivalsToLose set to 2. One rival finishing is tolerated, and the
        // second loses the race with message 139.
        race(1);
        finish(rival(1), 9);
        assertEquals(1, Host.race("rivalsFinished"));
        assertEquals(1, RaceGame.screenMode);
        finish(rival(2), 11);
        assertLost(139);
        wreckingEveryRivalWins(1);
    }

    @Test
    public void finishFirstInTimeIsLostByOneRivalOrTheClock() throws Exception {
        // Level 2 is type 2 with 0 in that column, so a single rival finishing loses the race.
        race(2);
        finish(rival(1), 9);
        assertLost(139);
        clockLoses(2);
        wreckingEveryRivalWins(2);
    }

    @Test
    public void theHuntIsLostWhenTheTargetGetsAway() throws Exception {
        // Level 4 is type 3. Being far from the type 3 target at the start is tolerated, but after
        // the player has been two tiles beside it, moving off to (22, 22) loses with message 154.
        race(4);
        int target = rival(3);
        // Far away at the start: nothing yet.
        place(player(), 21, 21);
        frame(0);
        assertEquals(1, RaceGame.screenMode);
        placeBeside(player(), target, 2);
        frame(0);
        place(player(), 22, 22);
        frame(0);
        assertLost(154);
        clockLoses(4);
        wreckingEveryRivalWins(4);
    }

    @Test
    public void wreckEveryRivalInTime() throws Exception {
        // Level 3 is type 4, won by wrecking every rival before the time runs out.
        clockLoses(3);
        race(3);
        Host.car(rival(1))[18] = 0;
        frame(0);
        // One wreck leaves 2 enemies counted, and an object of type 9 must now exist. If rival(9)
        // returned -1, the array index would throw.
        assertEquals(2, Host.race("enemiesLeft"));
        assertEquals(9, ((byte[])Host.get(RaceGame.class, "objectType"))[rival(9)]);
        assertEquals(1, RaceGame.screenMode);
        wreckRivals();
        assertEquals(2, RaceGame.screenMode);
    }

    @Test
    public void eachPickupKindDoesItsWork() throws Exception {
        // Cleared so that level 0 includes the secret pickup (kind 2), which can then set bit 0.
        GameData.unlockedMask = 0;
        race(0);
        int[] player = Host.car(-1);
        // With 4 lives and 30 hit points, kinds 0 and 1 have room to show their gain, to 5 and 40.
        Host.race("lives", 4);
        player[18] = 30;
        int[] before = new int[8];
        int[] gained = new int[8];
        for (int kind = 0; kind < 8; kind++) {
            // Pickups are type 16 objects whose angle holds the kind.
            int pickup = Host.slot(16, kind);
            placeBeside(player(), pickup, 0);
            before[kind] = Host.race("score");
            RaceGame.checkPickup(pickup);
            gained[kind] = Host.race("score") - before[kind];
            // Taken: it is back only after its time.
            RaceGame.checkPickup(pickup);
            assertEquals(gained[kind], Host.race("score") - before[kind]);
            if (kind == 0) {
                assertEquals(5, Host.race("lives"));
            } else if (kind == 1) {
                assertEquals(40, player[18]);
            } else if (kind == 2) {
                assertEquals(1, GameData.unlockedMask);
            } else if (kind == 3) {
                assertEquals(2, Host.race("bonusMultiplier"));
            } else if (kind == 4) {
                assertEquals(4, Host.race("bonusMultiplier"));
            }
        }
        // The points for each kind, in order. Kinds 3 and 4 give no points but set the multiplier
        // to 2 and then 4.
        assertArrayEquals(new int[]{50, 50, 500, 0, 0, 4000, 8000, 20000}, gained);

        // A secret already found is left out of the level.
        race(0);
        assertEquals(-1, Host.slot(16, 2));
        // Reset so that later tests still find the secret in level 0.
        GameData.unlockedMask = 0;
    }

    @Test
    public void hitTrafficSpinsThenWrecksWhenOutOfHits() throws Exception {
        race(0);
        // One frame places the player's corners, which a hit is tested against.
        frame(0);
        // Traffic is type 4, placed half a tile (2048) above the player.
        int traffic = Host.slot(4, -1);
        byte[] types = (byte[])Host.get(RaceGame.class, "objectType");
        int[] x = Host.raceInts("objectX");
        int[] y = Host.raceInts("objectY");
        x[traffic] = x[player()];
        y[traffic] = y[player()] - 2048;
        // A rival on the player's spot touches it in the same frame: one spin, two hits.
        int rival = rival(1);
        placeBeside(rival, player(), 0);
        // Copies the player's fields 1 to 12 into the rival, so the rival holds the same state
        // that frame set for the player.
        System.arraycopy(Host.car(-1), 1, Host.car(rival), 1, 12);
        RaceGame.updateTraffic(traffic);
        // The hit turns the traffic into type 12, the spin, with 3 hits left. The player drops to
        // 45 and the rival to 20.
        assertEquals(12, types[traffic]);
        assertEquals(3, Host.raceInts("objectHits")[traffic]);
        assertEquals(45, Host.car(-1)[18]);
        assertEquals(20, Host.car(rival)[18]);
        // With the spin timer at 1, one updateSpin ends the spin and restores type 4.
        Host.raceInts("objectTimer")[traffic] = 1;
        RaceGame.updateSpin(traffic);
        assertEquals(4, types[traffic]);
        // With no hits left, the next contact wrecks the traffic, making it type 23.
        Host.raceInts("objectHits")[traffic] = 0;
        RaceGame.updateTraffic(traffic);
        assertEquals(23, types[traffic]);
    }

    @Test
    public void aMineGoesOffUnderACar() throws Exception {
        race(0);
        int mine = Host.slot(24, -1);
        // A blast away from the player leaves its 50 hit points untouched.
        place(player(), 10, 10);
        RaceGame.explodeObject(mine);
        assertEquals(50, Host.car(-1)[18]);
        // Two cars on it: each is hit, and the mine goes once.
        placeBeside(player(), mine, 0);
        placeBeside(rival(1), mine, 0.25);
        // Each car on the mine loses hit points: the player falls from 50 to 40 and the rival to
        // 15. A frame then runs on the result.
        RaceGame.explodeObject(mine);
        assertEquals(40, Host.car(-1)[18]);
        assertEquals(15, Host.car(rival(1))[18]);
        frame(0);
    }

    @Test
    public void aRampLaunchesAJumpOverTheKerb() throws Exception {
        race(0);
        // Just above the kerb and moving down at 1200 (positive y is down), one frame starts a
        // jump (field 22) and scores 1000.
        place(player(), 21, 13.8);
        ((short[])Host.get(RaceGame.class, "objectVelY"))[player()] = 1200;
        frame(0);
        assertTrue(Host.car(-1)[22] > 0);
        assertEquals(1000, Host.race("score"));
        // The car gets at most 20 frames to land, and must end more than 16 tiles down, past the
        // kerb.
        for (int i = 0; i < 20 && Host.car(-1)[22] > 0; i++) {
            frame(0);
        }
        assertTrue(Host.raceInts("objectY")[player()] > 16 * 4096);
    }

    @Test
    public void passingARivalPaysOnce() throws Exception {
        race(1);
        int score = Host.race("score");
        // Placed at (10, 12.5) on level 1, the player takes rank 1 and 1500 points, paid only on
        // the first frame.
        place(player(), 10, 12.5);
        frame(0);
        assertEquals(1, Host.race("playerRank"));
        assertEquals(score + 1500, Host.race("score"));
        frame(0);
        assertEquals(score + 1500, Host.race("score"));
    }

    @Test
    public void theControlsDriveBrakeSteerSkidAndSpendALifeOnNitro() throws Exception {
        race(0);
        int[] player = Host.car(-1);
        short[] angle = (short[])Host.get(RaceGame.class, "objectAngle");
        frame(UP);
        // UP makes field 0, the speed, positive. Ten DOWN frames take it below zero.
        assertTrue(player[0] > 0);
        for (int i = 0; i < 10; i++) {
            frame(DOWN);
        }
        assertTrue(player[0] < 0);
        for (int i = 0; i < 8; i++) {
            frame(UP | LEFT);
        }
        // Steering left makes the angle negative and leaves skid lines, so lineCount rises.
        assertTrue(angle[player()] < 0);
        assertTrue(Host.race("lineCount") > 0);
        // Fire with UP spends a life on nitro: lives reads 4 and nitroTimer runs.
        frame(UP | FIRE);
        assertEquals(4, Host.race("lives"));
        assertTrue(Host.race("nitroTimer") > 0);
    }

    private static void render() throws Exception {
        // Draws into an offscreen image the size of the 176 by 208 screen used throughout.
        RaceGame.render(Image.createImage(176, 208).getGraphics());
    }

    @Test
    public void hintsShowAndCloseOnFire() throws Exception {
        race(0);
        // Reloading with no hints seen queues the first hint, so the mode is -1 and the text is
        // 148.
        GameData.hintMask = 0;
        RaceGame.initGame();
        RaceGame.loadNextStep();
        assertEquals(-1, RaceGame.screenMode);
        assertEquals(148, RaceGame.pendingTextId);
        while (RaceGame.loadNextStep()) {
        }
        // FIRE stays down, so only the first of these frames sees it newly pressed. By the end the
        // hint must be closed and the countdown (mode 0) reached.
        for (int i = 0; i < 40; i++) {
            render();
            frame(FIRE);
        }
        assertEquals(0, RaceGame.screenMode);

        RaceGame.screenMode = 1;
        Host.race("lives", 4);
        int life = Host.slot(16, 0);
        placeBeside(player(), life, 0);
        // Picking up the life shows hint 141 in mode 6.
        RaceGame.checkPickup(life);
        assertEquals(6, RaceGame.screenMode);
        assertEquals(141, RaceGame.pendingTextId);
        for (int i = 0; i < 14; i++) {
            render();
            // Alternating FIRE and 0 gives seven fresh presses over 14 frames, and the race ends
            // back in driving.
            frame(i % 2 == 0 ? FIRE : 0);
        }
        assertEquals(1, RaceGame.screenMode);
    }

    @Test
    public void theHudDrawsInEveryScreenMode() throws Exception {
        race(1);
        // Modes -1 to 7 are each drawn once. Only mode 6 gets a text to show, and the others get
        // -1.
        for (int mode = -1; mode <= 7; mode++) {
            RaceGame.screenMode = mode;
            RaceGame.pendingTextId = mode == 6 ? 141 : -1;
            render();
        }
        // The camera stops at the map's bottom-right corner, whose last tile is the map's last.
        RaceGame.screenMode = 1;
        place(player(), 31, 31);
        frame(0);
        render();
    }
}
