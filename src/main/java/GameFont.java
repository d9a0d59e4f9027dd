import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameFont {
    // Wrapped text fills the screen less an 8 pixel margin on each side.
    private static final int WRAP_WIDTH = 160;
    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Taken from the font, so line spacing follows the device.
     */
    public final int lineHeight = font.getHeight();

    /**
     * Anchor 1 centres the text on x, anything else starts it at x. The clip is opened to the
     * screen first, since sprites leave it set to their last frame.
     */
    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setClip(0, 0, 176, 208);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, (anchor == 1 ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
    }

    public final void drawMessage(Graphics g, int id, int x, int y, int anchor) {
        drawText(g, GameData.getMessage(id), x, y, anchor);
    }

    /**
     * A ticker: the text enters at the right of the strip x..x+width and moves 4 pixels left a
     * tick; false once it has left the strip.
     */
    public final boolean drawMessageScrolling(Graphics g, int id, int x, int y, int tick, int width) {
        String text = GameData.getMessage(id);
        // Tick 0 puts the text just past the strip's right edge. With width 160 and a text 100
        // wide, it is drawn up to tick 65 and the call returns false from tick 66 (160 − 264 + 100
        // < 0).
        int textX = x + width - tick * 4;
        if (textX + font.stringWidth(text) < x) {
            return false;
        }
        g.setFont(font);
        g.setColor(0xFFFFFF);
        // The clip hides the text outside the strip; it is opened to the whole screen again after
        // drawing.
        g.setClip(x, y, width, lineHeight);
        g.drawString(text, textX, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 176, 208);
        return true;
    }

    // Message id word-wrapped, at most lines lines from y down.
    public final void drawWrapped(Graphics g, int id, int x, int y, int anchor, int lines) {
        Vector wrapped = wrap(GameData.getMessage(id));
        for (int i = 0; i < wrapped.size() && i < lines; i++) {
            drawText(g, (String)wrapped.elementAt(i), x, y + i * lineHeight, anchor);
        }
    }

    // Splits text at spaces into lines no wider than WRAP_WIDTH; a longer word stands alone.
    public final Vector wrap(String text) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        // Using <= means a trailing space yields one last empty word, appended after a space.
        // Empty text gives one empty line.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            // The width test needs a non-empty line, so the first word of each line is kept
            // however wide it is.
            if (line.length() > 0 && font.stringWidth(new StringBuffer().append(line).append(' ').append(word).toString()) > WRAP_WIDTH) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            start = end + 1;
        }
        // The last line is always added, so the result holds at least one line.
        lines.addElement(line.toString());
        return lines;
    }
}
