/*
 * Runs the whole application on a full-screen canvas: the thread entering run loads shared data,
 * shows a logo and title, waits on a menu, then alternates stage and race scenes until
 * GameData.mode is 0 or the canvas stops. Key events from the UI thread set bits in a private
 * mask; each loop copies it once per frame into GameData.keysDown and GameData.keysPressed. The
 * state field picks what paint draws, and the loops change or update that state only while holding
 * the canvas lock, which paint also holds. Each phase loads its sprites, switches state, loops
 * until done, then sets state 0 and drops its references.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public int state = 0;
    private boolean running = false;
    private boolean paused = false;
    public Thread thread = null;
    /**
     * Latched key bits written by the key callbacks; only cleared by a release or by hideNotify.
     */
    private int keys = 0;
    /**
     * Target time of the next frame, kept by throttle; each phase resets it before its loop.
     */
    private long nextFrameTime;
    private Sprite logo;
    private int frame = 0;
    private Sprite introSprite = null;
    private Sprite introAltSprite = null;
    private Sprite currentSprite = null;
    private Sprite menuBackground = null;
    private Sprite titleSprite = null;
    private Sprite overlaySprite = null;
    private Stage stage = null;
    public long blinkTime = 0L;
    private boolean needsClip = true;

    /**
     * needsClip makes the next paint restore the full-screen clip.
     */
    public final void showNotify() {
        needsClip = true;
        paused = false;
    }

    /**
     * Sound stops whenever the canvas is hidden; during a race in screen mode 0, 1 or 6 it
     * switches RaceGame to mode 4 and clears every key mask so keys held at that moment are not
     * still set on return.
     */
    public final void hideNotify() {
        Sound.stop();
        if (state == 5 && (RaceGame.screenMode <= 1 || RaceGame.screenMode == 6)) {
            RaceGame.screenMode = 4;
            keys = 0;
            GameData.keysDown = 0;
            GameData.keysPressed = 0;
            RaceGame.pendingTextId = -1;
        }
        paused = true;
    }

    /**
     * showNotify is called directly so the paused flag clears even when the canvas was already
     * current.
     */
    public final void activate() {
        if (Display.getDisplay(GameData.midlet).getCurrent() != this) {
            Display.getDisplay(GameData.midlet).setCurrent(this);
        }
        showNotify();
    }

    public final void pause() {
        paused = true;
    }

    public final void stop() {
        running = false;
    }

    public final void keyPressed(int keyCode) {
        int mask = keyMask(keyCode);
        if (mask == 0) {
            return;
        }
        keys |= mask;
    }

    public final void keyRepeated(int keyCode) {
        int mask = keyMask(keyCode);
        if (mask == 0) {
            return;
        }
        keys |= mask;
    }

    public final void keyReleased(int keyCode) {
        int mask = keyMask(keyCode);
        if (mask == 0) {
            return;
        }
        keys &= ~mask;
    }

    /**
     * Directions use bits 1 up, 2 down, 4 left, 8 right; the corner digits combine two, e.g. 1
     * gives 5 = up|left and 9 gives 10 = down|right. 16 is fire, 32 and 64 the soft keys, 128 the
     * 0 key, and 0 means the key is ignored.
     */
    private int keyMask(int keyCode) {
        switch (keyCode) {
            case KEY_SEND:
            case KEY_SOFTKEY3:
            case KEY_NUM5:
                return 16;
            case KEY_SOFTKEY2:
                return 64;
            case KEY_SOFTKEY1:
                return 32;
            case KEY_RIGHT_ARROW:
            case KEY_NUM6:
                return 8;
            case KEY_LEFT_ARROW:
            case KEY_NUM4:
                return 4;
            case KEY_DOWN_ARROW:
            case KEY_NUM8:
                return 2;
            case KEY_UP_ARROW:
            case KEY_NUM2:
                return 1;
            case KEY_NUM0:
                return 128;
            case KEY_NUM1:
                return 5;
            case KEY_NUM3:
                return 9;
            case KEY_NUM7:
                return 6;
            case KEY_NUM9:
                return 10;
            default:
                return 0;
        }
    }

    /**
     * If the frame is early it sleeps until nextFrameTime and advances it by delay, keeping a
     * steady cadence; if late it only yields and restarts the schedule from now, so lost time is
     * not caught up. With delay 0 every call takes the late path and just yields.
     */
    private void throttle(long delay) {
        if (!running) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now < nextFrameTime) {
            try {
                Thread.sleep(nextFrameTime - now);
            } catch (InterruptedException ie) {
            }
            nextFrameTime += delay;
        } else {
            Thread.yield();
            nextFrameTime = now + delay;
        }
    }

    private void drawLogo(Graphics g) {
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);

        if (logo != null) {
            logo.draw(g, 152, 184, frame);
        }

        // Cycles the logo frame through 0 to 11.
        frame++;
        if (frame == 12) {
            frame = 0;
        }
    }

    private void drawTitle(Graphics g) {
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);

        // Centres the sprite; a 120x80 sprite lands at (28, 64).
        currentSprite.draw(g, (176 - currentSprite.getWidth()) >> 1, (208 - currentSprite.getHeight()) >> 1, 0);
    }

    private void drawMenu(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);

        menuBackground.draw(g, 0, 208 - menuBackground.getHeight(), 0);

        if (GameData.texts[0].compareTo("LADEVORGANG") == 0) {
            titleSprite.draw(g, ((176 - titleSprite.getWidth()) >> 1) - 8, 10, 0);
        } else {
            titleSprite.draw(g, (176 - titleSprite.getWidth()) >> 1, 10, 0);
        }

        // The overlay sits just above three text lines at the foot of the screen.
        overlaySprite.draw(g, (176 - overlaySprite.getWidth()) >> 1, 208 - GameData.font.lineHeight * 4 - overlaySprite.getHeight(), 0);
        GameData.font.drawMessage(g, 13, 88, 208 - GameData.font.lineHeight * 4, 1);
        GameData.font.drawMessage(g, 14, 88, 208 - GameData.font.lineHeight * 3, 1);
        GameData.font.drawMessage(g, 15, 88, 208 - GameData.font.lineHeight * 2, 1);

        // The message appears only once blinkTime has passed, then for the first second of every
        // two.
        if (System.currentTimeMillis() >= blinkTime && System.currentTimeMillis() % 2000L < 1000L) {
            GameData.font.drawMessage(g, 11, 88, 104, 1);
        }
    }

    /**
     * Holding the lock keeps the game loops from changing state or updating game data in the
     * middle of a frame; exceptions from drawing are printed so the closing clip and fills still
     * run.
     */
    public final void paint(Graphics g) {
        synchronized (this) {
            try {
                if (needsClip) {
                    g.setClip(0, 0, 176, 208);
                    needsClip = false;
                }
                g.translate(0, 0);
                switch (state) {
                    case 1:
                        drawLogo(g);
                        break;
                    case 2:
                        drawTitle(g);
                        break;
                    case 3:
                        drawMenu(g);
                        break;
                    case 4:
                        if (stage != null) {
                            stage.paint(g);
                        }
                        break;
                    case 5:
                        if (RaceGame.active) {
                            RaceGame.render(g);
                        }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            g.translate(0, 0);
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 0);
            g.fillRect(0, 208, 176, 0);
        }
    }

    /**
     * Only the state write is locked; with repaintNow the frame is painted before returning, which
     * the loading loops rely on to show progress between steps.
     */
    public final void setState(int newState, boolean repaintNow) {
        synchronized (this) {
            state = newState;
        }
        needsClip = true;
        if (repaintNow) {
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Shows the first intro image for two seconds, then the second for two more, then returns
     * true; keys do not cut it short. False means the canvas was stopped.
     */
    private boolean runIntro() throws Exception {
        setState(1, false);
        introSprite = new Sprite(Image.createImage("/data/in"));
        introAltSprite = new Sprite(Image.createImage("/data/dm"));
        currentSprite = introSprite;
        setState(2, true);
        blinkTime = System.currentTimeMillis() + 2000L;
        nextFrameTime = System.currentTimeMillis() + 80L;

        while (true) {
            if (!running) {
                return false;
            }
            if (paused) {
                Thread.yield();
                continue;
            }

            // Keys that went down since the previous frame
            GameData.keysPressed = (GameData.keysDown ^ keys) & keys;
            GameData.keysDown = keys;

            synchronized (this) {
                // The first expiry swaps to the second image and rearms the timer; the second
                // expiry ends the loop.
                if (System.currentTimeMillis() >= blinkTime) {
                    if (currentSprite != introSprite) {
                        break;
                    }
                    currentSprite = introAltSprite;
                    blinkTime = System.currentTimeMillis() + 2000L;
                }
            }

            repaint();
            serviceRepaints();
            throttle(80L);
        }

        setState(0, false);
        currentSprite = null;
        introSprite = null;
        introAltSprite = null;
        return true;
    }

    /**
     * Returns true once two seconds have passed and fire (bit 16) goes down in a frame; a press
     * held from before does not count.
     */
    private boolean runMenu() throws Exception {
        setState(1, false);
        menuBackground = new Sprite(Image.createImage("/data/tbg"));
        titleSprite = new Sprite(GameData.titleImage);
        overlaySprite = new Sprite(Image.createImage("/rtl"));
        setState(3, true);
        blinkTime = System.currentTimeMillis() + 2000L;
        nextFrameTime = System.currentTimeMillis() + 80L;
        Sound.play(0);

        while (true) {
            if (!running) {
                return false;
            }
            if (paused) {
                Thread.yield();
                continue;
            }

            GameData.keysPressed = (GameData.keysDown ^ keys) & keys;
            GameData.keysDown = keys;

            synchronized (this) {
                if (System.currentTimeMillis() >= blinkTime && (GameData.keysPressed & 16) != 0) {
                    break;
                }
            }

            repaint();
            serviceRepaints();
            throttle(80L);
        }

        setState(0, false);
        menuBackground = null;
        overlaySprite = null;
        titleSprite = null;
        return true;
    }

    /**
     * Loads the stage one step per call with the loading screen repainted between steps, then
     * updates it at full speed, repainting only frames the stage marks.
     */
    private boolean runStage() throws Exception {
        setState(1, true);
        stage = new Stage();
        while (stage.loadStep()) {
            setState(1, true);
        }
        setState(4, true);
        nextFrameTime = System.currentTimeMillis();

        while (true) {
            if (!running) {
                return false;
            }
            if (paused) {
                Thread.yield();
                continue;
            }
            GameData.keysPressed = (GameData.keysDown ^ keys) & keys;
            GameData.keysDown = keys;
            synchronized (this) {
                // A false result from update ends the stage.
                if (!stage.update()) {
                    break;
                }
            }

            if (stage.needsRepaint) {
                repaint();
                serviceRepaints();
            }
            throttle(0L);
        }

        setState(0, false);
        stage = null;
        // A nonzero mode after a stage or scene continues the stage and scene cycle; mode 0 ends
        // the application.
        if (GameData.mode != 0) {
            return true;
        }
        return false;
    }

    /**
     * Mode is set to 3 before the race starts; afterwards the mode left by RaceGame decides, as in
     * runStage, whether the cycle goes on.
     */
    private boolean runScene() throws Exception {
        GameData.mode = 3;
        setState(1, true);
        RaceGame.initGame();
        Sound.stop();

        while (RaceGame.loadNextStep()) {
            setState(1, true);
        }

        setState(5, true);
        nextFrameTime = System.currentTimeMillis();

        while (true) {
            if (!running) {
                return false;
            }
            if (paused) {
                Thread.yield();
                continue;
            }
            GameData.keysPressed = (GameData.keysDown ^ keys) & keys;
            GameData.keysDown = keys;
            synchronized (this) {
                if (!RaceGame.updateGame()) {
                    break;
                }
            }
            repaint();
            serviceRepaints();
            throttle(80L);
        }

        setState(0, false);
        RaceGame.resetGame();
        if (GameData.mode != 0) {
            return true;
        }
        return false;
    }

    /**
     * runApp catches its own exceptions, so the application is always destroyed when it returns.
     */
    public final void run() {
        runApp();
        GameData.midlet.notifyDestroyed();
    }

    /**
     * The finally block runs GameData.shutdown on every way out, whether the sequence ended,
     * stopped early or threw.
     */
    public final void runApp() {
        try {
            running = true;
            setState(0, false);
            logo = new Sprite(Image.createImage("/data/h"), 20, 20);
            setState(1, true);
            while (GameData.loadStep()) {
                setState(1, true);
            }

            setState(0, false);
            if (!runIntro()) {
                return;
            }
            if (!runMenu()) {
                return;
            }
            // The loop runs a stage then a scene until either reports mode 0 or the canvas stops
            // running.
            GameData.mode = 4;
            while (true) {
                if (!runStage()) {
                    break;
                }
                if (!runScene()) {
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            GameData.shutdown();
        }
    }
}
