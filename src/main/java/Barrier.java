/*
 * A platform (scene kind 3), tileCount tiles wide, that the hero can stand on. kind 1 carries the
 * hero wherever it overlaps it, kind 2 only with 12 pixels on it (LevelScreen.findWallsNear). It
 * moves down and up over range pixels below its place in the level data, speed pixels a tick,
 * waits delay ticks at each end, and starts offset pixels along.
 */
import javax.microedition.lcdui.Graphics;

public class Barrier extends SceneObject {
    LevelScreen level;
    public int kind = 0;
    public int offset = 0;
    public int tileCount = 0;
    public int range = 0;
    public int speed = 0;
    public int delay = 0;
    int start;
    /**
     * Pixels below start; -1 until the first move places the platform at offset.
     */
    int position = -1;
    int direction = 1;
    int wait = 0;

    public Barrier(LevelScreen level, Bounds bounds) {
        super(bounds, 3);
        this.level = level;
        start = top;
    }

    public void drawSprite(Graphics graphics, Bounds camera) {
        for (int i = 0; i < tileCount; i++) {
            graphics.drawImage(LevelScreen.levelImages[1 + kind], left - camera.left + 16 * i, top - camera.top, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The hero standing on the platform moves with it.
     */
    public void moveSprite() {
        if (position < 0) {
            position = offset;
        } else if (wait > 0) {
            wait--;
        } else {
            position += direction * speed;
            if (position <= 0 || position >= range) {
                position = position <= 0 ? 0 : range;
                direction = -direction;
                wait = delay;
            }
        }
        int step = start + position - top;
        Hero hero = (Hero) level.mapObjects.lastElement();
        if (hero.platform == this) {
            hero.moveDown(step);
        }
        moveDown(step);
    }
}
