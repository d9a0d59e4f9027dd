import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameData {
    public static MIDlet midlet = null;
    public static String[] texts = null;
    public static GameFont font = null;
    public static Image titleImage = null;
    // Nonzero keeps the stage and race cycle going: 4 before the first stage, 3 after a race.
    public static int mode = 0;
    public static int keysDown = 0;
    public static int keysPressed = 0;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static int tileShift = 0;
    public static ImageLoader[] tileSets = null;
    public static int levelIndex = 0;
    public static int savedLevel = 0;
    public static int mapFileIndex;
    public static int objectFileIndex;
    public static int tileSetIndex;
    public static int detailLevel;
    public static int stageType;
    public static int stageSeconds;
    public static int lapCount;
    public static int rivalsToLose;
    // One bit per level whose secret has been found; 65535 is all 16.
    public static int unlockedMask = 0;
    // One bit per one-time hint already shown.
    public static int hintMask = 0;
    public static int surfaceNow = 0;
    public static int resultCode = 0;
    public static int resultScore = 0;
    public static int resultTime = 0;
    // Per level: map file, object file, tile set, detail, stage type, seconds, laps, rivals that
    // may finish first (type 1), rival top speed.
    public static final int[][] levelTable = new int[][]{
            {0, 1, 0, 2, 0, 40, 1, 0, 475},
            {0, 1, 0, 2, 1, 90, 2, 2, 450},
            {0, 1, 0, 2, 2, 90, 2, 0, 450},
            {0, 1, 0, 1, 4, 90, 1, 0, 400},
            {0, 1, 0, 1, 3, 90, 1, 0, 400},
            {0, 1, 0, 2, 0, 60, 2, 0, 475},
            {0, 1, 0, 2, 1, 120, 3, 1, 475},
            {0, 1, 0, 2, 2, 120, 3, 0, 475},
            {0, 1, 0, 1, 4, 75, 1, 0, 450},
            {0, 1, 0, 1, 3, 75, 1, 0, 450},
            {0, 1, 0, 2, 0, 75, 3, 0, 500},
            {0, 1, 0, 2, 1, 120, 3, 1, 500},
            {0, 1, 0, 2, 2, 110, 3, 0, 500},
            {0, 1, 0, 1, 4, 60, 1, 0, 475},
            {0, 1, 0, 1, 3, 60, 1, 0, 475},
            {0, 1, 0, 2, 0, 70, 3, 0, 525}};
    // 256 steps a turn scaled by 4096, plus a quarter turn more so index + 64 reads the cosine.
    public static final short[] sinTable = new short[320];
    /**
     * One shared generator; getRandom returns the full int range, negative values included.
     */
    private static final Random random = new Random();
    /**
     * Counts calls to loadStep and is never reset, so loading runs once per process.
     */
    private static int loadIndex = 0;

    static {
        for (int i = 0; i < 320; i++) {
            // Rounds half up. Index 32 gives 4096 × 0.7071 = 2896.3, stored as 2896. Index 64
            // gives 4096 and index 192 gives −4096.
            sinTable[i] = (short)Math.floor(Math.sin(i * Math.PI / 128.0) * 4096.0 + 0.5);
        }
    }

    /**
     * Loads the global resources one step per call, so the logo is redrawn between steps; false
     * once everything is loaded.
     */
    public static boolean loadStep() throws Exception {
        // Post-increment: the call that runs case 4 also moves on, so every later call returns
        // false.
        switch (loadIndex++) {
            case 0:
                texts = readLines("/data/t");
                font = new GameFont();
                return true;
            case 1:
                titleImage = Image.createImage("/data/ti");
                return true;
            case 2:
                Sound.load();
                return true;
            case 3:
                RaceGame.loadLevelData();
                tileSets = new ImageLoader[]{new ImageLoader("/data/ts")};
                return true;
            case 4:
                // The race's sprites; the frame tables come from RaceGame.
                RaceGame.carSprite = new Sprite(Image.createImage("/data/car"), 32, 32);
                RaceGame.shadowSprite = new Sprite(Image.createImage("/data/sh"), 16, 16);
                RaceGame.wheelSprite = new Sprite(Image.createImage("/data/wh"), RaceGame.wheelFrames);
                RaceGame.smokeSprite = new Sprite(Image.createImage("/data/sm"), RaceGame.smokeFrames);
                RaceGame.sparkSprite = new Sprite(Image.createImage("/data/sp"), RaceGame.sparkFrames);
                RaceGame.skidSprite = new Sprite(Image.createImage("/data/sk"), RaceGame.skidFrames);
                RaceGame.digitSprite = new Sprite(Image.createImage("/data/dg"), 5, 7);
                RaceGame.markerSprite = new Sprite(Image.createImage("/data/mk"), 16, 3);
                RaceGame.lifeSprite = new Sprite(Image.createImage("/data/lf"), 8, 6);
                RaceGame.menuSprite = new Sprite(Image.createImage("/data/mn"));
                RaceGame.signSprite = new Sprite(Image.createImage("/data/da"), 24, 24);
                RaceGame.hudSprite = new Sprite(Image.createImage("/data/hd"));
                RaceGame.backgroundSprite = new Sprite(Image.createImage("/data/bg"));
                RaceGame.decorationSprite = new Sprite(Image.createImage("/data/dc"), 16, 16);
                RaceGame.critterSprite = new Sprite(Image.createImage("/data/cr"), 8, 8);
                RaceGame.wreckSprite = new Sprite(Image.createImage("/data/fl"));
                RaceGame.mineSprite = new Sprite(Image.createImage("/data/mi"));
                RaceGame.finishSprite = new Sprite(Image.createImage("/data/fm"), 16, 16);
                return true;
            default:
                return false;
        }
    }

    public static void shutdown() {
        Sound.stop();
    }

    /**
     * Fills out from a run-length section of (count, value) byte pairs and returns the offset
     * just after the section.
     */
    public static int unpack(byte[] data, int offset, byte[] out) {
        int filled = 0;
        // A zero count uses up a pair and fills nothing. A run longer than the space left is cut,
        // but the whole pair is still consumed: out of length 4 with data 3,7,2,9 gives 7,7,7,9
        // and returns offset + 4. Data that ends early throws ArrayIndexOutOfBoundsException.
        while (filled < out.length) {
            int count = data[offset++] & 0xFF;
            byte value = data[offset++];
            for (int i = 0; i < count && filled < out.length; i++) {
                out[filled++] = value;
            }
        }
        return offset;
    }

    public static String getMessage(int id) {
        // No bounds check: id must be below texts.length, and Stage reads up to text 78.
        return texts[id];
    }

    public static int getRandom() {
        return random.nextInt();
    }

    // The number of lines message id word-wraps into.
    public static int countLines(int id) {
        return font.wrap(getMessage(id)).size();
    }

    // One string per line of a UTF-8 text resource.
    private static String[] readLines(String path) throws Exception {
        // A missing resource leaves in null, and the read below then throws, failing the load
        // step.
        InputStream in = GameData.class.getResourceAsStream(path);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int read;
        // Collected in memory so the whole file is decoded at once and no UTF-8 sequence is split.
        while ((read = in.read()) != -1) {
            bytes.write(read);
        }
        in.close();
        String all = new String(bytes.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        int end;
        // Only '\n' splits lines, so CRLF text keeps '\r' at the end of each line. A trailing
        // newline adds an empty last line, and an empty file gives one empty string.
        while ((end = all.indexOf('\n', start)) >= 0) {
            lines.addElement(all.substring(start, end));
            start = end + 1;
        }
        lines.addElement(all.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
