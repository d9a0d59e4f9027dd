/*
 * Drives the running app through its own canvas thread: keys go in through keyPressed and
 * keyReleased, and each test polls with Host.waitFor until the expected state or screen mode is
 * reached. All tests share one app instance and run in name order, so each starts where the one
 * before left off: title, stage, a race, its pause menu, a won race, a lost race, then the soft
 * key that ends the app. An early failure leaves later tests starting on the wrong screen.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The app as a player meets it, from the title to the end, in order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    /**
     * Raw key codes handed to the canvas's key handlers, unlike the bit masks RaceRulesTest writes
     * straight into GameData.
     */
    private static final int UP = -1, DOWN = -2, FIRE = -5, SOFT = -6;

    @BeforeClass
    public static void start() throws Exception {
        // Host.start launches the emulator only once per JVM. release resumes the loop in case
        // another test class's Host.hold left the canvas paused.
        Host.start();
        Host.release();
    }

    /**
     * Canvas states as these tests use them: 3 is the title, 4 the stage and 5 the race.
     */
    private static Host.Check state(final int state) {
        return new Host.Check() {
            public boolean ok() {
                return CMIDlet.mCanvas.state == state;
            }
        };
    }

    /**
     * A screen mode only means something while the race (state 5) runs, so both are checked
     * together.
     */
    private static Host.Check screenMode(final int mode) {
        return new Host.Check() {
            public boolean ok() {
                return CMIDlet.mCanvas.state == 5 && RaceGame.screenMode == mode;
            }
        };
    }

    private static boolean outcomeShown() throws Exception {
        // Reads the Stage's private showResult through reflection. It is true while the last
        // race's outcome is on screen.
        return ((Boolean)Host.get(Host.get(CMIDlet.mCanvas, "stage"), "showResult")).booleanValue();
    }

    // From the Stage: fire races the level shown.
    private static void raceFromStage() throws Exception {
        // After a race the stage first shows the outcome, and one fire only dismisses it. The
        // second fire starts the race.
        if (outcomeShown()) {
            Host.press(FIRE);
        }
        Host.press(FIRE);
        driving();
    }

    // Once the race is up, fire closes each hint and the countdown runs into driving.
    private static void driving() throws Exception {
        Host.waitFor("race", state(5));
        Host.waitFor("driving", new Host.Check() {
            public boolean ok() throws Exception {
                // Modes -1 and 6 show a hint that waits for fire. Pressing fire while polling
                // closes each hint in turn until driving (mode 1) begins.
                if (RaceGame.screenMode == -1 || RaceGame.screenMode == 6) {
                    Host.press(FIRE);
                }
                return RaceGame.screenMode == 1;
            }
        });
    }

    @Test
    public void a_loadsThenShowsTheTitle() throws Exception {
        Host.waitFor("title", state(3));
        assertNotNull(RaceGame.carSprite);
        // Loading has finished before the title shows: the sprites exist and one entry was read
        // per level.
        assertEquals(16, RaceGame.levelData.length);
    }

    @Test
    public void b_fireOnTheTitleOpensTheStage() throws Exception {
        // Fire counts once the prompt shows, 2 s after the title.
        Thread.sleep(2200);
        Host.press(FIRE);
        Host.waitFor("stage", state(4));
        assertFalse(outcomeShown());
    }

    @Test
    public void c_stageStepsThroughLevelsAndFireRacesTheOneShown() throws Exception {
        int first = GameData.levelIndex;
        Host.press(DOWN);
        Host.press(DOWN);
        Host.press(UP);
        Host.press(FIRE);
        Host.waitFor("race", state(5));
        // DOWN, DOWN, UP moves the level one step forward. The modulo covers level 15 wrapping to
        // 0.
        assertEquals((first + 1) % 16, GameData.levelIndex);
        // The race takes its stage type from column 4 of the chosen level's row.
        assertEquals(GameData.levelTable[GameData.levelIndex][4], GameData.stageType);
    }

    @Test
    public void d_countdownRunsIntoDrivingAndUpMovesThePlayer() throws Exception {
        driving();
        int[] y = Host.raceInts("objectY");
        int before = y[Host.race("playerIndex")];
        int camera = Host.race("cameraY");
        CMIDlet.mCanvas.keyPressed(UP);
        Thread.sleep(1000);
        CMIDlet.mCanvas.keyReleased(UP);
        // 4096 is one tile in the race's fixed point. A second of UP must move the player more
        // than a tile up (to a smaller y), and the camera must follow.
        assertTrue(y[Host.race("playerIndex")] < before - 4096);
        assertTrue(Host.race("cameraY") < camera);
    }

    @Test
    public void e_hidingPausesTheRaceInItsMenu() throws Exception {
        // Hiding the canvas drops the race into its pause menu (mode 4), and the clock must not
        // move while paused.
        CMIDlet.mCanvas.hideNotify();
        assertEquals(4, RaceGame.screenMode);
        int time = Host.race("timeRemaining");
        Thread.sleep(500);
        assertEquals(time, Host.race("timeRemaining"));
        // activate restarts the loop. Fire on the menu then continues the race, after which the
        // clock runs again.
        CMIDlet.mCanvas.activate();
        Host.press(FIRE);
        Host.waitFor("continue", screenMode(1));
        Thread.sleep(500);
        assertTrue(Host.race("timeRemaining") < time);
    }

    @Test
    public void f_pauseMenuShowsLevelInfoThenQuitsToTheStage() throws Exception {
        Host.press(SOFT);
        Host.waitFor("menu", screenMode(4));
        // DOWN then FIRE picks level info (mode 7), and fire returns to driving.
        Host.press(DOWN);
        Host.press(FIRE);
        Host.waitFor("level info", screenMode(7));
        Host.press(FIRE);
        Host.waitFor("driving", screenMode(1));
        Host.press(SOFT);
        Host.waitFor("menu", screenMode(4));
        Host.press(UP);
        Host.press(FIRE);
        Host.waitFor("stage", state(4));
        // Quitting gives result code 1. For that code Stage shows the outcome text but no score or
        // time.
        assertEquals(1, GameData.resultCode);
        assertTrue(outcomeShown());
    }

    @Test
    public void g_aWonRaceReachesTheStageOutcome() throws Exception {
        raceFromStage();
        // Field 21 of the player's car is set to the level's lap total while holding the canvas's
        // monitor. The race must then be won (mode 2), with result code 3 and some time left.
        synchronized (CMIDlet.mCanvas) {
            Host.car(-1)[21] = GameData.lapCount;
        }
        Host.waitFor("won", screenMode(2));
        Host.waitFor("stage", state(4));
        assertEquals(3, GameData.resultCode);
        assertTrue(GameData.resultTime > 0);
        assertTrue(outcomeShown());
    }

    @Test
    public void h_aWreckedPlayerLosesTheRace() throws Exception {
        raceFromStage();
        synchronized (CMIDlet.mCanvas) {
            // Field 18 at 0 wrecks the player. The race is then lost (mode 3) with message 138 and
            // result code 2.
            Host.car(-1)[18] = 0;
        }
        Host.waitFor("lost", screenMode(3));
        assertEquals(138, Host.race("messageIndex"));
        Host.waitFor("stage", state(4));
        assertEquals(2, GameData.resultCode);
        assertTrue(outcomeShown());
    }

    /**
     * Named z so it runs last: the soft key on the stage sets mode 0, and the canvas thread then
     * ends.
     */
    @Test
    public void z_softKeyOnTheStageEndsTheApp() throws Exception {
        Host.press(SOFT);
        Host.waitFor("end", new Host.Check() {
            public boolean ok() {
                return !CMIDlet.mCanvas.thread.isAlive();
            }
        });
        assertEquals(0, GameData.mode);
    }
}
