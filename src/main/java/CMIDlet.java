import javax.microedition.midlet.MIDlet;

public final class CMIDlet extends MIDlet {
    public static GameCanvas mCanvas = null;

    protected final void startApp() {
        // The host calls startApp again after a pause; the canvas and its thread are made once.
        if (mCanvas == null) {
            mCanvas = new GameCanvas();
            // The midlet is stored before the thread starts, so the loop never runs without it.
            GameData.midlet = this;
            mCanvas.thread = new Thread(mCanvas);
            mCanvas.thread.start();
        }
        mCanvas.activate();
    }

    protected final void pauseApp() {
        mCanvas.pause();
    }

    protected final void destroyApp(boolean unconditional) {
        mCanvas.stop();
    }
}
