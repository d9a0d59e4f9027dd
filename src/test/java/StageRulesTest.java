/*
 * Tests, with Host held for the whole class, how GameData unpacks run-length sections and wraps
 * messages, and how a Stage paints and steps through the screens shown after a race. The Stage
 * test works only through GameData's static fields and keysPressed. It compares whole rendered
 * frames rather than single pixels, and it restores the statics it changes.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules loading and the Stage rest on, run by the test with the app's loop held.
public class StageRulesTest {
    @BeforeClass
    public static void hold() throws Exception {
        Host.hold();
    }

    @AfterClass
    public static void release() {
        Host.release();
    }

    @Test
    public void unpackFillsRunsAndReturnsTheOffsetAfterTheSection() {
        byte[] data = {99, 3, 7, 2, -1, 9, 5, 42};
        byte[] out = new byte[10];
        // The last run is cut where out is full; the next section starts after it.
        assertEquals(7, GameData.unpack(data, 1, out));
        assertArrayEquals(new byte[]{7, 7, 7, -1, -1, 5, 5, 5, 5, 5}, out);
    }

    @Test
    public void wrappedLinesFitTheScreenAndChooseOptionCountsThem() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Vector lines = GameData.font.wrap(GameData.getMessage(67));
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String)lines.elementAt(i);
            assertTrue(line, font.stringWidth(line) <= 160);
            joined.append(i > 0 ? " " : "").append(line);
        }
        // Rejoining with single spaces gives the message back, so wrapping breaks only at single
        // spaces and drops nothing.
        assertEquals(GameData.getMessage(67), joined.toString());
        assertTrue(lines.size() > 2);
        // countLines agrees with wrap's line count, and message 97 fits on one line.
        assertEquals(lines.size(), GameData.countLines(67));
        assertEquals(1, GameData.countLines(97));
    }

    private static int[] paint(Stage stage) {
        // Renders a full 176 by 208 frame and returns its pixels so that screens can be compared
        // whole.
        Image image = Image.createImage(176, 208);
        stage.paint(image.getGraphics());
        int[] pixels = new int[176 * 208];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        return pixels;
    }

    private static boolean update(Stage stage, int pressed) {
        // keysPressed is global, so each call replaces the keys the Stage sees on its next update.
        GameData.keysPressed = pressed;
        return stage.update();
    }

    @Test
    public void afterARaceTheOutcomeOfEachResultCodeShowsUntilFire() throws Exception {
        // GameData is shared static state, so each field changed below is saved here and put back
        // in the finally block.
        int mode = GameData.mode;
        int level = GameData.levelIndex;
        int score = GameData.resultScore;
        int time = GameData.resultTime;
        try {
            GameData.mode = 3;
            int[][] shown = new int[4][];
            Stage stage = null;
            for (int code = 1; code <= 3; code++) {
                GameData.resultCode = code;
                GameData.resultScore = 0;
                GameData.resultTime = 0;
                stage = new Stage();
                int[] zero = paint(stage);
                GameData.resultScore = 35700;
                GameData.resultTime = 30;
                // The same Stage, repainted after the score changes, shows the new values, so it
                // reads them when painting rather than when it is built.
                shown[code] = paint(stage);
                // Only a lost or won race shows its score and time; a left one shows neither.
                assertEquals(code > 1, !java.util.Arrays.equals(zero, shown[code]));
            }
            assertFalse(java.util.Arrays.equals(shown[1], shown[2]));
            assertFalse(java.util.Arrays.equals(shown[2], shown[3]));
            assertFalse(java.util.Arrays.equals(shown[1], shown[3]));
            // Fire closes the outcome and shows the level; the next fire races it.
            assertTrue(update(stage, 16));
            shown[0] = paint(stage);
            assertFalse(java.util.Arrays.equals(shown[3], shown[0]));
            assertTrue(update(stage, 2));
            assertFalse(update(stage, 16));
            // The level raced next is one past the start and wraps from 15 to 0.
            assertEquals((level + 1) % 16, GameData.levelIndex);
            assertEquals(3, GameData.mode);

            // In mode 4 the Stage also ends, but the level index stays unchanged.
            GameData.mode = 4;
            stage = new Stage();
            assertTrue(update(stage, 1));
            assertFalse(update(stage, 16));
            assertEquals(level, GameData.levelIndex);
        } finally {
            GameData.mode = mode;
            GameData.levelIndex = level;
            GameData.resultScore = score;
            GameData.resultTime = time;
            GameData.keysPressed = 0;
        }
    }
}
