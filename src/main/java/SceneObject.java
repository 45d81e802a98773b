/*
 * An object of the level, as loadMap reads it: its box, its kind (0 hero, 1 key, 2 exit, 3
 * platform, 4 door, 5 walker) and the numbers that follow it in the level data. LevelScreen
 * replaces each by the class of its kind, which draws and moves it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SceneObject extends Bounds {
    public int kind;
    public Vector ids = new Vector();

    public SceneObject(int left, int top, int right, int bottom, int kind) {
        super(left, top, right, bottom);
        this.kind = kind;
    }

    public SceneObject(Bounds bounds, int kind) {
        this(bounds.left, bounds.top, bounds.right, bounds.bottom, kind);
    }

    public boolean isVisibleIn(Bounds camera) {
        return left <= camera.right && right >= camera.left && top <= camera.bottom && bottom >= camera.top;
    }

    public void drawSprite(Graphics graphics, Bounds camera) {
    }

    public void moveSprite() {
    }
}
