import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite frames of image 0, in banks (bank 1: arrows, cursor, icons, soft keys, scroll arrows, bubble
 * tails; bank 5: digits and bet buttons). The frame table is resource 6: a bank count, then records of
 * bank, frame, x, y, w, h (unsigned bytes), each a region of image 0.
 */
public class GraphicsUtil {
    private static Image image;
    private static int perBank;
    // x, y, w, h of each frame, at (bank * perBank + frame) * 4
    private static int[] frames;

    /**
     * Reads the frame table; n is the number of frames per bank. Image 0 is loaded by then and its
     * picture is kept here, so releasing the resource later does not take the frames away.
     */
    public static void loadSprite(byte[] data, int n) {
        image = GameCanvas.getImage(0);
        perBank = n;
        frames = new int[data[0] * n * 4];
        for (int i = 1; i < data.length; i += 6) {
            int at = ((data[i] & 0xff) * n + (data[i + 1] & 0xff)) * 4;
            for (int k = 0; k < 4; k++) {
                frames[at + k] = data[i + 2 + k] & 0xff;
            }
        }
    }

    public static int getFrameWidth(int bank, int frame) {
        return frames[(bank * perBank + frame) * 4 + 2];
    }

    public static int getFrameHeight(int bank, int frame) {
        return frames[(bank * perBank + frame) * 4 + 3];
    }

    /**
     * Draws the frame with its top-left corner at x, y. As with the card strips, the clip is set to the
     * frame and left there; text drawing sets its own clip. All callers pass 0 as flags.
     */
    public static void drawFrame(int bank, int frame, int x, int y, int flags, Graphics g) {
        int at = (bank * perBank + frame) * 4;
        g.setClip(x, y, frames[at + 2], frames[at + 3]);
        g.drawImage(image, x - frames[at], y - frames[at + 1], Graphics.TOP | Graphics.LEFT);
    }
}
