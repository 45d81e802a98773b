/*
 * Walks a kind-5 scene object back and forth along the ground. frame encodes both facing and step:
 * 0 to 7 walk left, 8 to 15 walk right. Each tick moveSprite moves 3 pixels or turns around, and
 * drawSprite shows the frame's image, mirrored when facing right.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class Coin extends SceneObject
{
  /**
   * Only the first eight entries are read, as indices into LevelScreen.walkerImages, so each image
   * lasts two ticks.
   */
  private static int[] frameTable = { 0, 0, 1, 1, 2, 2, 1, 1, 3, 3, 4, 4, 5, 5, 4, 4 };
  int frame = 0;
  LevelScreen level;
  int phase = 0;
  public int spawnCounter = 0;
  
  public Coin(LevelScreen level, Bounds bounds)
  {
    super(bounds, 5);
    this.level = level;
  }
  
  public void drawSprite(Graphics graphics, Bounds camera)
  {
    int flip = 0;
    int index = frame;
    // Frames 8..15 reuse frames 0..7 mirrored
    if ((frame >= 8) && (frame <= 15)) {
      index -= 8;
      flip = DirectGraphics.FLIP_HORIZONTAL;
    }
    DirectUtils.getDirectGraphics(graphics).drawImage(LevelScreen.walkerImages[frameTable[index]], left - camera.left, top - camera.top, Graphics.TOP | Graphics.LEFT, flip);
  }
  
  public void moveSprite()
  {
    // Moving right, the walk is blocked when the nearest blocker is 3 pixels or less ahead: right
    // 40 and blocker.left 44 gives 44 - 40 - 1 = 3. The walk continues while the tile below right
    // + 3 passes isFloorTile and the one at bottom fails isWallTile; otherwise frame 0 turns it left.
    if ((frame >= 8) && (frame <= 15)) {
      Bounds blocker = level.findNearestBlocker(this, 2);
      boolean blocked = false;
      if ((blocker != null) && (blocker.left - right - 1 <= 3)) {
        blocked = true;
      }
      if ((level.isFloorTile(level.tileAt(right + 3, bottom + 1))) && (!level.isWallTile(level.tileAt(right + 3, bottom))) && (!blocked)) {
        moveRight(3);
        if ((frame >= 8) && (frame < 15)) {
          frame += 1;
        } else {
          frame = 8;
        }
      } else {
        frame = 0;
      }
    } else if ((frame >= 0) && (frame <= 7)) {
      // The leftward case mirrors the rightward one, using left - 3 and turning at frame 8.
      Bounds blocker = level.findNearestBlocker(this, 1);
      boolean blocked = false;
      if ((blocker != null) && (left - blocker.right - 1 <= 3)) {
        blocked = true;
      }
      if ((level.isFloorTile(level.tileAt(left - 3, bottom + 1))) && (!level.isWallTile(level.tileAt(left - 3, bottom))) && (!blocked)) {
        moveLeft(3);
        if ((frame >= 0) && (frame < 7)) {
          frame += 1;
        } else {
          frame = 0;
        }
      } else {
        frame = 8;
      }
    }
  }
}
