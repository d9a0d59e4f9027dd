import java.lang.reflect.Field;

// Test helper: runs the MIDlet from CMIDlet in MicroEmulator's headless host, in this JVM, and
// reaches into the game's private state.
public final class Host {
    interface Check {
        boolean ok() throws Exception;
    }

    private static boolean started = false;

    // Starts the app once and waits until the global resources are loaded.
    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            // The headless host loads CMIDlet by name on a 176 by 208 screen, the size the game
            // draws to.
            org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "176", "208", "CMIDlet"});
        }
        waitFor("loading", new Check() {
            public boolean ok() {
                // A dead thread also ends the wait, so a failed load reaches the tests at once
                // rather than after 20 seconds. State 2 or more counts as loaded.
                return CMIDlet.mCanvas != null && (CMIDlet.mCanvas.state >= 2 || !CMIDlet.mCanvas.thread.isAlive());
            }
        });
    }

    static void waitFor(String what, Check check) throws Exception {
        // Gives up after 20 seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void press(int keyCode) throws Exception {
        CMIDlet.mCanvas.keyPressed(keyCode);
        // Held 200 ms and left 100 ms after release, so the loop sees the press and the release in
        // separate frames.
        Thread.sleep(200);
        CMIDlet.mCanvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    // Pauses the canvas loop, so a test may run the game's code itself.
    static void hold() throws Exception {
        start();
        // The sleep lets a frame already under way finish before the test touches the game's
        // state.
        CMIDlet.mCanvas.pause();
        Thread.sleep(200);
    }

    static void release() {
        // Once the app has ended there is no loop to resume.
        if (CMIDlet.mCanvas.thread.isAlive()) {
            CMIDlet.mCanvas.activate();
        }
    }

    static Object get(Object owner, String name) throws Exception {
        // A Class owner means a static field, read with a null instance.
        Class type = owner instanceof Class ? (Class)owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Class type = owner instanceof Class ? (Class)owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner instanceof Class ? null : owner, value);
    }

    static int race(String name) throws Exception {
        return ((Integer)get(RaceGame.class, name)).intValue();
    }

    static void race(String name, int value) throws Exception {
        set(RaceGame.class, name, Integer.valueOf(value));
    }

    static int[] raceInts(String name) throws Exception {
        return (int[])get(RaceGame.class, name);
    }

    // The car state of a slot, or of the player for -1.
    static int[] car(int slot) throws Exception {
        // objectData holds each car's int array at its slot.
        return (int[])((Object[])get(RaceGame.class, "objectData"))[slot < 0 ? race("playerIndex") : slot];
    }

    // The first slot holding an object of this type, with this angle unless angle is -1.
    static int slot(int type, int angle) throws Exception {
        byte[] types = (byte[])get(RaceGame.class, "objectType");
        short[] angles = (short[])get(RaceGame.class, "objectAngle");
        Object[] data = (Object[])get(RaceGame.class, "objectData");
        for (int i = 0; i < types.length; i++) {
            // Types 3 and below count only with a car array; higher types need none.
            if (types[i] == type && (angle == -1 || angles[i] == angle) && (type > 3 || data[i] != null)) {
                return i;
            }
        }
        return -1;
    }
}
