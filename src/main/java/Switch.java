/*
 * A key (scene kind 1) that opens the door of the same holeId. Picked up (pressed) it goes with
 * the hero (held) and the panel shows its marker; dropped, it lies where the hero let it go, and
 * timer counts the ticks it has lain since, up to 20, after which it can be picked up.
 */
import javax.microedition.lcdui.Graphics;

public class Switch extends SceneObject {
    LevelScreen level;
    public int holeOffset = 0;
    public int holeId = 0;
    public boolean pressed = false;
    public boolean held = false;
    public int timer = 0;

    public Switch(LevelScreen level, Bounds bounds) {
        super(bounds, 1);
        this.level = level;
    }

    public void drawSprite(Graphics graphics, Bounds camera) {
        graphics.drawImage(LevelScreen.markerImages[holeId - 1], left - camera.left, top - camera.top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A key that is carried sits on the hero's head.
     */
    public void moveSprite() {
        if (pressed) {
            Bounds hero = (Bounds) level.mapObjects.lastElement();
            set(hero.left, hero.top - 1 - (bottom - top), hero.left + (right - left), hero.top - 1);
            if (!held) {
                held = true;
                LevelScreen.needsRedraw = true;
            }
        } else if (timer < 20) {
            timer++;
        }
    }
}
