package gameengine;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sheet of frames: the images of an image container (the format GameScreen.readImages reads)
 * and, from a data file, one box per frame. The data file holds a signed 16-bit frame count, then
 * per frame the signed bytes top, bottom, left, right (relative to the anchor: x the body centre,
 * y the feet) and the index of the frame's image, -1 for an empty frame.
 */
final class Layer {
    private GameScreen2 game;
    private Image[] images;
    private byte[] frameImages;
    /** Per frame {top, bottom, left, right}, relative to the anchor. */
    byte[][] frameBounds;

    Layer(GameScreen2 game) {
        this.game = game;
    }

    final void loadFrames(String path) throws IOException {
        // A missing resource gives a null stream, so the failure shows up at the first read rather
        // than here.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        images = GameScreen.readImages(in);
        in.close();
    }

    final void loadData(String path) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        // The count is signed: a negative value makes the array allocation throw, and zero leaves
        // a sheet with no frames.
        int count = in.readShort();
        frameBounds = new byte[count][4];
        frameImages = new byte[count];
        for (int i = 0; i < count; i++) {
            // Exactly four box bytes per frame; a file that ends early throws EOFException and
            // leaves the arrays partly filled.
            in.readFully(frameBounds[i]);
            // A signed byte, so only images 0 to 127 can be named; any negative value is drawn as
            // an empty frame.
            frameImages[i] = in.readByte();
        }
        in.close();
    }

    final void clear() {
        // After this, drawFrame and drawRaw throw until both load methods have run again.
        images = null;
        frameBounds = null;
        frameImages = null;
    }

    /**
     * Draws a frame by its anchor. With facingRight the image is mirrored, so its top-left lands
     * at (x - right, y + top); otherwise at (x + left, y + top).
     */
    final void drawFrame(Graphics g, int frame, int x, int y, boolean facingRight) {
        int index = frameImages[frame];
        // Every negative index, not only -1, draws nothing.
        if (index < 0) {
            return;
        }
        Image image = images[index];
        byte[] box = frameBounds[frame];
        if (facingRight) {
            // Mirroring swaps the edges. With anchor x 100, left -10 and right 12, the image
            // starts at 90 unmirrored and at 88 mirrored.
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x - box[3], y + box[0], Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(image, x + box[2], y + box[0], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws image number frame at a position the caller has already offset: as stored with its
     * top-left at (x, y), or mirrored with its top-right at (x, y).
     */
    final void drawRaw(Graphics g, int frame, int x, int y, boolean asStored) {
        Image image = images[frame];
        if (asStored) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            game.drawMirrored(image, x, y, image.getWidth(), image.getHeight(), frame, 2, 0, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
