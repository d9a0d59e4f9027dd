import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Sound {
    // One player a sound id, made from the clip /data/s<id>; null where it could not be made.
    private static final Player[] players = new Player[13];
    private static Player current = null;

    public static void load() {
        for (int id = 0; id < players.length; id++) {
            try {
                // Ids 0 to 12 read /data/s0 to /data/s12; a missing clip leaves its slot null.
                InputStream in = Sound.class.getResourceAsStream(new StringBuffer().append("/data/s").append(id).toString());
                if (in != null) {
                    players[id] = Manager.createPlayer(in, "audio/x-wav");
                    players[id].realize();
                }
            } catch (Throwable t) {
                // A machine without sound plays nothing; the game goes on.
                players[id] = null;
            }
        }
    }

    // Stops what is playing and starts sound id from its beginning.
    public static void play(int id) {
        // Only one sound plays at a time: the current one is stopped even when id has no player.
        stop();
        Player player = players[id];
        if (player == null) {
            return;
        }
        try {
            // Rewinds, so a replayed clip starts over.
            player.setMediaTime(0);
            player.start();
            current = player;
        } catch (Throwable t) {
            // A failed start clears current, so isPlaying then reports false.
            current = null;
        }
    }

    public static void stop() {
        if (current != null) {
            try {
                current.stop();
            } catch (Throwable t) {
            }
            current = null;
        }
    }

    public static boolean isPlaying(int id) {
        // A clip that has reached its end still sits in current but is no longer STARTED, so this
        // returns false.
        return current != null && current == players[id] && current.getState() == Player.STARTED;
    }
}
