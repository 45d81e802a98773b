/*
 * The exit (scene kind 2) or a door (kind 4). Both stand still; walkers turn at them, and a door
 * stops the hero until the key of its holeId opens it. The exit, once pressed, wins the level.
 */
import javax.microedition.lcdui.Graphics;

public class Button extends SceneObject {
    LevelScreen level;
    public boolean pressed = false;
    public int holeId = 0;
    public int holeOffset = 0;

    public Button(LevelScreen level, Bounds bounds, int kind) {
        super(bounds, kind);
        this.level = level;
    }

    public void drawSprite(Graphics graphics, Bounds camera) {
        graphics.drawImage(LevelScreen.levelImages[kind == 2 ? 1 : 0], left - camera.left, top - camera.top, Graphics.TOP | Graphics.LEFT);
    }

    public void moveSprite() {
        if (pressed && !level.levelWon) {
            level.levelWon = true;
            LevelScreen.needsRedraw = true;
            level.game.stats[15]++;
            level.playSound(7);
        }
    }
}
