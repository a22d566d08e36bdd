package gameengine;

import javax.microedition.lcdui.Image;

/**
 * One pooled image of GameScreen2, with its size. A failed load leaves image null, which the draw
 * methods skip.
 */
final class Sprite {
    Image image;
    int width;
    int height;
    int originX;
    int originY;

    final void load(String path) {
        try {
            // createImage throws on a missing or bad file. The catch then keeps width and height
            // from any earlier load.
            image = Image.createImage(path);
            width = image.getWidth();
            height = image.getHeight();
        } catch (Exception e) {
            image = null;
            e.printStackTrace();
        }
    }
}
