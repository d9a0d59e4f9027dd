// Test helper: starts the MIDlet from CMIDlet in MicroEmulator's headless host, in this JVM.
public final class Host {
    interface Check {
        boolean ok() throws Exception;
    }

    private static boolean started = false;

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "176", "208", "CMIDlet"});
        }
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
