import javax.microedition.lcdui.Graphics;

/**
 * The screen between the title and each race: the outcome of the last race, with its score and
 * time if it was lost or won, then the choice of level. Its texts: 1 "LEVEL", 2-4 the outcome per
 * resultCode, 5 "SCORE", 6 "TIME LEFT".
 */
public final class Stage {
    public boolean needsRepaint = true;
    /**
     * A new stage opens on the last level raced.
     */
    private int level = GameData.levelIndex;
    // GameCanvas sets mode 3 before each race, so a stage opened in mode 3 follows a race.
    private boolean showResult = GameData.mode == 3;

    // Everything the stage draws is loaded with the global resources.
    public final boolean loadStep() {
        return false;
    }

    // False when the stage is done: mode 0 ends the app, otherwise the chosen level is raced.
    public final boolean update() {
        int pressed = GameData.keysPressed;
        // Tested before the outcome, so these keys end the app even while the outcome shows.
        if ((pressed & 96) != 0) {
            GameData.mode = 0;
            return false;
        }
        if (showResult) {
            // Fire here only closes the outcome; a second fire is needed to race.
            if ((pressed & 16) != 0) {
                showResult = false;
                needsRepaint = true;
            }
            return true;
        }
        if ((pressed & 16) != 0) {
            // levelIndex is written only here, so levels stepped through without fire are not
            // kept.
            GameData.levelIndex = level;
            return false;
        }
        // Bits 2 and 8 step forward, 1 and 4 step back; forward wins when both are pressed.
        if ((pressed & 10) != 0) {
            // 15 wraps to 0.
            level = (level + 1) % 16;
            needsRepaint = true;
        } else if ((pressed & 5) != 0) {
            // Adding 15 steps back without a negative remainder: 0 becomes 15.
            level = (level + 15) % 16;
            needsRepaint = true;
        }
        return true;
    }

    public final void paint(Graphics g) {
        GameFont font = GameData.font;
        int line = font.lineHeight;
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (showResult) {
            // resultCode 1 shows text 2, 2 shows text 3, 3 shows text 4.
            font.drawMessage(g, 1 + GameData.resultCode, 88, 64, 1);
            // A race left through the pause menu sets no figures: those held are an earlier race's.
            if (GameData.resultCode > 1) {
                font.drawText(g, new StringBuffer().append(GameData.getMessage(5)).append(' ').append(GameData.resultScore).toString(), 88, 64 + line * 2, 1);
                font.drawText(g, new StringBuffer().append(GameData.getMessage(6)).append(' ').append(GameData.resultTime).toString(), 88, 64 + line * 3, 1);
            }
        } else {
            // Counted from 1, so the label runs from 1/16 to 16/16.
            font.drawText(g, new StringBuffer().append(GameData.getMessage(1)).append(' ').append(level + 1).append("/16").toString(), 88, 8, 1);
            // Level descriptions are texts 63 to 78, wrapped to at most 10 lines.
            font.drawWrapped(g, 63 + level, 8, 8 + line * 2, 0, 10);
        }
        needsRepaint = false;
    }
}
