import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture: an image and its animation data. The data holds a frame count, per frame a
 * region of the image (x, y, w, h) and where it is drawn from the position (dx, dy, signed); then an
 * animation count, per animation a step count and per step a frame and the number of ticks it shows.
 * Animations are numbered from 1.
 *
 * Prepared models are live: paintAll(g) draws the live enabled ones that moved in this frame, so a
 * model the game stops ticking stays as last drawn under whatever is drawn over it (paintAll(null)
 * draws nothing). update() starts a new frame.
 */
public class MenuModel {
    private static Vector live = new Vector();

    private Image image;
    private byte[] data;
    private int x;
    private int y;
    // Offset of the current animation's step count in data
    private int anim;
    private int step;
    private int time;
    private boolean loop;
    private boolean done;
    private boolean enabled;
    private boolean moved;

    /**
     * The image and the data are read now: the callers load and flush both resources before.
     */
    public MenuModel(int imageId, int dataId) {
        image = GameCanvas.getImage(imageId);
        data = GameCanvas.getBytesResource(dataId);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Starts animation n (from 1) at its first step.
     */
    public void setAnimation(int n) {
        anim = 2 + data[0] * 6;
        for (int i = 1; i < n; i++) {
            anim += 1 + (data[anim] << 1);
        }
        step = 0;
        time = 0;
        done = false;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /**
     * Makes the model live and visible for update() and paintAll().
     */
    public void prepare() {
        enabled = true;
        live.addElement(this);
    }

    /**
     * Moves the animation on by one frame (unless hold), then marks the model to be drawn this frame.
     * After the last step's ticks the animation starts over when looping, else it is done and keeps
     * its last step.
     */
    public void tick(boolean hold) {
        if (!hold && ++time > (data[anim + 2 + (step << 1)] & 0xff)) {
            time = 1;
            if (step + 1 < data[anim]) {
                step++;
            } else if (loop) {
                step = 0;
            } else {
                done = true;
            }
        }
        moved = true;
    }

    public boolean isAnimationDone() {
        return done;
    }

    /**
     * Draws frame record `frame` of the data at the position, when the model is enabled.
     */
    public void drawFrame(int frame, Graphics g) {
        if (enabled) {
            int at = 1 + frame * 6;
            int fx = x + data[at + 4];
            int fy = y + data[at + 5];
            g.setClip(fx, fy, data[at + 2] & 0xff, data[at + 3] & 0xff);
            g.drawImage(image, fx - (data[at] & 0xff), fy - (data[at + 1] & 0xff), Graphics.TOP | Graphics.LEFT);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void dispose() {
        live.removeElement(this);
        image = null;
        data = null;
    }

    /**
     * Starts a new frame: no model has moved in it yet.
     */
    public static void update() {
        for (int i = 0; i < live.size(); i++) {
            ((MenuModel) live.elementAt(i)).moved = false;
        }
    }

    /**
     * Draws the live models that moved in this frame, each at its current step's frame.
     */
    public static void paintAll(Graphics g) {
        for (int i = 0; g != null && i < live.size(); i++) {
            MenuModel m = (MenuModel) live.elementAt(i);
            if (m.moved) {
                m.drawFrame(m.data[m.anim + 1 + (m.step << 1)] & 0xff, g);
            }
        }
    }
}
