import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private final Image image;
    // Six shorts a frame: x, y, w, h of the region in the image, then ox, oy; the region is
    // drawn at (x - ox, y - oy).
    private final short[] frames;

    // The whole image as one frame.
    public Sprite(Image image) {
        this(image, image.getWidth(), image.getHeight());
    }

    // A grid of w by h frames, numbered row by row.
    public Sprite(Image image, int w, int h) {
        // Pixels past the last whole frame are dropped: a 70 by 32 image cut 32 by 32 gives 2
        // columns and 2 frames, with frame 1 at x 32. Offsets stay 0, so (x, y) is the frame's
        // top-left.
        int columns = image.getWidth() / w;
        int count = columns * (image.getHeight() / h);
        this.image = image;
        frames = new short[count * 6];
        for (int i = 0; i < count; i++) {
            frames[i * 6] = (short)(i % columns * w);
            frames[i * 6 + 1] = (short)(i / columns * h);
            frames[i * 6 + 2] = (short)w;
            frames[i * 6 + 3] = (short)h;
        }
    }

    // Frames from one of RaceGame's tables.
    public Sprite(Image image, short[] frames) {
        this.image = image;
        this.frames = frames;
    }

    public final void draw(Graphics g, int x, int y, int frame) {
        // frame is not checked; it must be below the frame count.
        int i = frame * 6;
        int left = x - frames[i + 4];
        int top = y - frames[i + 5];
        // The clip is left set to this frame, so later draws must set their own.
        g.setClip(left, top, frames[i + 2], frames[i + 3]);
        g.drawImage(image, left - frames[i], top - frames[i + 1], Graphics.LEFT | Graphics.TOP);
    }

    public final int getWidth() {
        // Frame 0's size, which every frame of a grid shares.
        return frames[2];
    }

    public final int getHeight() {
        return frames[3];
    }
}
