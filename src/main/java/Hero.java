/*
 * The player's figure (scene kind 0), moved by LevelScreen.keys: 0 and 1 walk left and right, 2
 * jumps, 3 drops the carried key and 4 steps LevelScreen.selection. Wall tiles (isWallTile) stop
 * it on every side and floor tiles (isFloorTile) from above only; it stands on platforms too. It
 * stands still while the level is paused.
 */
import javax.microedition.lcdui.Graphics;

public class Hero extends SceneObject {
    /**
     * The start box, set by loadMap before any Hero exists.
     */
    public static Bounds instance = new Bounds(0, 0, 0, 0);
    /**
     * -1 while the hero plays; after a fall below the map it counts down to the lost life.
     */
    public static int state = -1;
    public static int inputTimer = 0;
    LevelScreen level;
    /**
     * Pixels a tick, negative while rising.
     */
    int speedY = 0;
    /**
     * The platform stood on, which carries the hero as it moves.
     */
    Barrier platform = null;
    /**
     * The door last touched, until the hero leaves it.
     */
    Button door = null;

    public Hero(LevelScreen level, Bounds bounds) {
        super(bounds, 0);
        this.level = level;
    }

    public void reset() {
        set(instance.left, instance.top, instance.right, instance.bottom);
        state = -1;
        speedY = 0;
        platform = null;
    }

    public void drawSprite(Graphics graphics, Bounds camera) {
        graphics.drawImage(LevelScreen.iconImages[0], left - camera.left, top - camera.top, Graphics.TOP | Graphics.LEFT);
    }

    public void moveSprite() {
        if (level.paused) {
            return;
        }
        if (state > 0) {
            state--;
            if (state == 0) {
                LevelScreen.lives--;
                level.game.stats[14]++;
                reset();
            }
            return;
        }
        if (level.keys[0]) {
            walk(-2);
        }
        if (level.keys[1]) {
            walk(2);
        }
        if (level.keys[2] && standing()) {
            speedY = -7;
            level.game.stats[8]++;
            level.playSound(1);
        }
        fall();
        if (level.keys[3] && level.activeItem != null) {
            Switch key = level.activeItem;
            level.deselectItem();
            key.moveDown(bottom - key.bottom);
            level.game.stats[10]++;
            level.playSound(3);
        }
        if (level.keys[4]) {
            level.keys[4] = false;
            level.selection = (level.selection + 1) % 5;
            LevelScreen.needsRedraw = true;
        }
        touch();
        if (top >= 16 * level.tileMap[0].length) {
            state = 20;
            level.playSound(5);
        }
        // The viewport follows the hero, kept inside the map.
        int x = Math.max(0, Math.min((left + right) / 2 - 48, 16 * level.tileMap.length - 96));
        int y = Math.max(0, Math.min((top + bottom) / 2 - 24, 16 * level.tileMap[0].length - 49));
        level.viewport.set(x, y, x + 96, y + 49);
    }

    /**
     * Steps dx pixels unless that leaves the map, meets a wall tile or overlaps a closed door.
     */
    private void walk(int dx) {
        int x = dx < 0 ? left + dx : right + dx;
        if (x < 0 || x >= 16 * level.tileMap.length || level.isWallTile(level.tileAt(x, top)) || level.isWallTile(level.tileAt(x, bottom))) {
            return;
        }
        moveRight(dx);
        for (int i = 0; i < level.mapObjects.size(); i++) {
            SceneObject object = (SceneObject) level.mapObjects.elementAt(i);
            if (object.kind == 4 && touches(object, 0)) {
                moveLeft(dx);
                return;
            }
        }
    }

    /**
     * With the feet on the top edge of a floor tile, or else on a platform.
     */
    private boolean standing() {
        platform = null;
        if ((bottom + 1) % 16 == 0 && (level.isFloorTile(level.tileAt(left, bottom + 1)) || level.isFloorTile(level.tileAt(right, bottom + 1)))) {
            return true;
        }
        platform = (Barrier) level.findNearestWall(this);
        if (platform != null && platform.top != bottom + 1) {
            platform = null;
        }
        return platform != null;
    }

    /**
     * Rises or falls speedY pixels one at a time, stopped by a wall tile above or by ground.
     */
    private void fall() {
        platform = null;
        if (speedY >= 0 && standing()) {
            speedY = 0;
            return;
        }
        for (int i = 0; i < Math.abs(speedY); i++) {
            if (speedY < 0 && (level.isWallTile(level.tileAt(left, top - 1)) || level.isWallTile(level.tileAt(right, top - 1)))) {
                speedY = 0;
                break;
            }
            moveDown(speedY < 0 ? -1 : 1);
            if (speedY > 0 && standing()) {
                speedY = 0;
                return;
            }
        }
        speedY = Math.min(speedY + 1, 6);
    }

    /**
     * Takes a key that has lain 20 ticks, presses the exit, takes a walker, and tells the level of
     * a door when first touched and when left; the hero touches what lies within 2 pixels beside it.
     */
    private void touch() {
        if (door != null && !touches(door, 2)) {
            level.onHoleExit(door);
            door = null;
        }
        for (int i = 0; i < level.mapObjects.size() - 1; i++) {
            SceneObject object = (SceneObject) level.mapObjects.elementAt(i);
            if (!touches(object, 2)) {
                continue;
            }
            if (object.kind == 1 && ((Switch) object).timer == 20) {
                level.selectItem((Switch) object);
                level.game.stats[9]++;
                level.playSound(2);
            } else if (object.kind == 2) {
                level.pressFirstButton();
            } else if (object.kind == 4 && door != object) {
                door = (Button) object;
                level.handleHoleTouch(door);
                level.game.stats[level.mapObjects.contains(door) ? 12 : 11]++;
                return;
            } else if (object.kind == 5) {
                level.removeElement(object);
                level.game.stats[13]++;
                level.playSound(4);
                return;
            }
        }
    }

    private boolean touches(Bounds other, int margin) {
        return other.left <= right + margin && other.right >= left - margin && other.top <= bottom && other.bottom >= top;
    }
}
