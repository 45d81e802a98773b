/*
 * Runs one level of the game and the screens around it. On its first frame updateGame loads the
 * level's art and builds the scene in mapObjects; after that each frame moves the hero and the
 * other objects and tracks lives, pauses, play time and the win or loss. The scene objects share
 * mapObjects with this screen: they query it through the wall, blocker and hole helpers and change
 * it through selectItem, handleHoleTouch and removeElement. drawGame paints play in state 5, the
 * level summary in state 7 and the end screens in state 8. Work that runs once per state is done
 * on the frame where timer is 0, and timer is then made negative.
 */
import com.nokia.mid.sound.Sound;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The play screen, with its per-frame logic, drawing and key handling. Static fields such as
 * level, lives and the image tables are shared by every instance and keep their values between
 * levels.
 */
public class LevelScreen extends GameScreen {
    /**
     * Which stage header and score icon the bottom panel shows. Values 1 to 4 select
     * scores[selection - 1], and any other value shows the default header.
     */
    public int selection = 0;
    /**
     * levelWon and gameOver stop input and start the end-of-level countdown through ticker.
     * finished is set only after the last level, level 11, is won.
     */
    public boolean levelWon = false, gameOver = false, finished = false;
    /**
     * The switch the player is currently carrying. It is matched against a hole's holeId in
     * handleHoleTouch.
     */
    Switch activeItem = null;
    /**
     * Static, so it is set back to 3 both in the constructor and when the game-over screen
     * (endState 1) is painted.
     */
    public static int lives = 3;
    /**
     * Set whenever the bottom panel must be repainted. paintPanel clears it.
     */
    public static boolean needsRedraw = true;
    public boolean paused = false;
    /**
     * False while the level is being built, so drawGame shows only the loading strip instead of
     * the map.
     */
    private boolean ready = false;
    /**
     * Chooses the screen shown in state 8. 0 goes straight on to the summary, 1 is game over, 2 is
     * the end of the last level, and 3 reveals the item earned for reaching a new level.
     */
    public int endState = 0;
    /**
     * startTime is set when the intro slide ends. pausedTime adds up each pause, from pauseStart
     * to the resume or quit, so the play time can leave the pauses out.
     */
    long startTime = 0, pausedTime = 0, pauseStart = 0;
    private Image backgroundImage;
    public static int level = 1;
    /**
     * How far the intro banner still has to slide. It starts at 75 and drops by 3 per frame.
     */
    private int slideOffset = 0;
    public static Image hudIcons[] = new Image[9];
    public static Image levelImages[] = new Image[7];
    public static Image walkerImages[] = new Image[3];
    public static Image markerImages[] = new Image[5];
    public static Image tileImages[] = new Image[5];
    public static Image iconImages[] = new Image[3];
    public static Image titleImage = null, bannerImage;
    public static Image extraImages[] = new Image[2];
    /**
     * Maps each of the six 16-pixel panel columns to an index into panelBackImages and
     * panelFrontImages.
     */
    public static int tileIndex[] = {0, 4, 4, 4, 4, 1};
    public static Image panelFrontImages[] = new Image[6], panelBackImages[] = new Image[6];
    public static int drawMode = 0;
    public Image preview=null, startImage=null, endImage=null;
    int sceneIds[] = {58, 87, 88, 89, 90}, colors[] = {13369599, 16776960, 3342540, 3407616, 16711731, 0, 16777215};
    /**
     * activeFrames is filled in place from frames1 or frames2 by loadLevel, so any code holding
     * this array sees the new values.
     */
    int frames1[] = {113, 114, 115, 116}, frames2[] = {126, 127, 128, 129}, activeFrames[] = {113, 114, 115, 116};
    int levelTextIds[] = {62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72};
    int leftTicks[] = {73, 75, 77, 79, 81, 83, 85}, rightTicks[] = {74, 76, 78, 80, 82, 84, 86};
    int oddTicks[] = {91, 93, 95, 97, 99, 101, 103, 105, 107, 109, 111}, evenTicks[] = {92, 94, 96, 98, 100, 102, 104, 106, 108, 110, 112};
    public static int scores[];
    int lastHoleId = -1;
    Image overlayImage, shadowImage;
    /**
     * Frame countdown started by paintPanel. When updateGame counts it down to 0, it settles a win
     * and asks for the panel to be redrawn.
     */
    int ticker = -1;
    /**
     * Held-input flags, indexed 0 left, 1 right, 2 up, 3 down and 4 fire. They are set on key
     * press and cleared on release.
     */
    public boolean keys[] = {false, false, false, false, false};
    private Sound soundPlayers[] = new Sound[9];
    int frameDurations[] = {17, 17, 18, 18, 17, 18, 17, 17, 18};
    byte headerText[] = null;
    int introOffset = 20;

    public LevelScreen(Game game, Display display) {
        super(game, display);
        // lives is static, so a new screen must reset it, or a count left over from an earlier
        // game would carry on.
        lives = 3;
        try {
            // Builds one tone player for each of the nine sound resources, 82 to 90. playSound
            // indexes into this same array.
            for (int i = 0; i < soundPlayers.length; i++) {
                byte data[] = game.loadBytes(82 + i);
                soundPlayers[i] = new Sound(data, Sound.FORMAT_TONE);
                soundPlayers[i].init(data, Sound.FORMAT_TONE);
            }
            // If loading the background music fails, musicData keeps its earlier value and the
            // Sound is still built from it; the outer catch hides any failure.
            try {
                musicData = game.loadBytes(91);
            } catch (Exception ee) {
            }
            music = new Sound(musicData, Sound.FORMAT_TONE);
            music.init(musicData, Sound.FORMAT_TONE);
        } catch (Exception e) {
        }
    }

    /**
     * Levels 4, 8 and 10 use the other tile set, other art offsets and the frames2 animation, and
     * they are counted in their own stats slots.
     */
    public boolean isSpecialLevel(int levelNo) {
        return levelNo == 4 || levelNo == 8 || levelNo == 10;
    }

    public void playSound(int index) {
        // Sound is skipped when the game's sound option is off. A player that failed to load or
        // play is ignored rather than stopping the frame.
        if (game.soundOn) {
            try {
                soundPlayers[index].play(1);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Gives a small fixed set of images without needing updateGame to have run. If hudIcons[0] is
     * empty, as it is at start or after updateResult clears it, eight of the images are loaded
     * first. Index 0 is the HUD icon, 1 to 4 are the four base level images, 5 is the first
     * walker, 6 the first icon and 7 the first marker. Any other index returns null.
     */
    public Image loadIcon(int index) {
        if (hudIcons[0] == null) {
            try {
                    levelImages[0] = game.loadImage(25);
                    levelImages[1] = game.loadImage(26);
                    levelImages[2] = game.loadImage(27);
                    levelImages[3] = game.loadImage(28);
                    hudIcons[0] = game.loadImage(52);
                    markerImages[0] = game.loadImage(61);
                    iconImages[0] = game.loadImage(71);
                    walkerImages[0] = game.loadImage(75);
            } catch (Exception e) {
            }
        }
        if (index == 0) {
            return hudIcons[0];
        }
        if (index == 1) {
            return levelImages[0];
        } else if (index == 2) {
            return levelImages[1];
        } else if (index == 3) {
            return levelImages[2];
        } else if (index == 4) {
            return levelImages[3];
        } else if (index == 5) {
            return walkerImages[0];
        } else if (index == 6) {
            return iconImages[0];
        } else if (index == 7) {
            return markerImages[0];
        }
        return null;
    }

    public void drawGame(Graphics graphics, int state) {
        int xpos=0, ypos=0;
        switch (state) {
            case 5:
                // While the level is still being built, only a strip at y 58 with loading text is
                // painted.
                if (!ready) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 58, 96, 7);
                    game.setTextColor(65535);
                    game.drawTextId(graphics, 132, 48, 58, Graphics.TOP | Graphics.HCENTER, true);
                } else {
                    // The 16-pixel panel under the play area is repainted only when asked, because
                    // paintPanel is the costly part of the frame.
                    if (needsRedraw) {
                        graphics.setClip(xpos, 49, 96, 16);
                        drawMode = 0;
                        paintPanel(graphics, xpos, 49, 96, 16, drawMode);
                    }
                    // The map and objects are clipped to the top 49 rows so they never draw over
                    // the panel.
                    graphics.setClip(xpos, ypos, 96, 49);
                    paintElements(graphics, xpos, ypos, 96, 49);
                    if (slideOffset > 0) {
                        // The banner's bottom edge is drawn at min(75 - slideOffset, 24). At
                        // slideOffset 75 it is at 0, at 60 it is at 15, and from 51 down it rests
                        // at 24 until the slide ends.
                        ypos = 75;
                        graphics.drawImage(backgroundImage, 48, Math.min(ypos - slideOffset, 24), Graphics.BOTTOM | Graphics.HCENTER);
                    }else {
                        // The pause board shows only for a player pause, not for the forced pause
                        // after a win or loss, and only while Hero.state is -1.
                        if (paused && !levelWon && !gameOver && Hero.state == -1) {
                            graphics.setClip(xpos, ypos, 96, 65);
                            paintScoreBoard(graphics);
                        }
                    }
                }
                break;
            default:
                break;
            case 7:
                // The summary and end screens are drawn only once timer is negative, that is
                // after their assets have been loaded.
                if (timer >= 0) {
                    return;
                }
                graphics.setClip(xpos, ypos, 96, 65);
                paintLevelSummary(graphics, level);
                break;
            case 8:
                if (timer >= 0) {
                    return;
                }
                graphics.setClip(xpos, ypos, 96, 65);
                paintEndScreen(graphics, level);
                break;
        }
    }

    /**
     * Paints the level summary: a footer prompt at y 58, then the level title, the preview frame
     * and the wrapped text, clipped to the top 57 rows. From there the content scrolls up as
     * updateLoading lowers introOffset.
     */
    public void paintLevelSummary(Graphics graphics, int levelId) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        graphics.setColor(16777215);
        game.setTextColor(65535);
        game.drawTextId(graphics, 117, 48, 58, Graphics.TOP | Graphics.HCENTER, true);
        graphics.setClip(0, 0, 96, 57);
        // introOffset starts at 20, so for the first 20 frames nothing moves. The scroll begins
        // only once the offset turns negative.
        if (introOffset < 0) {
            graphics.translate(0, introOffset);
        }
        game.drawTextId(graphics, itemTextIds[level - 1], 48, 2, Graphics.TOP | Graphics.HCENTER, true);
        if (preview != null) {
            graphics.drawImage(preview, 27, 13, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(16777215);
        graphics.drawRect(27, 13, 42, 42);
        game.setTextColor(65535);
        drawTextLines(graphics, 2, 60, 80, Graphics.HCENTER, true, 8);
        // Undoes the scroll translation so the clip reset and any later drawing use screen
        // coordinates again.
        if (graphics.getTranslateY() < 0) {
            graphics.translate(0, -graphics.getTranslateY());
        }
        graphics.setClip(0, 0, 96, 65);
    }

    /**
     * Paints the end screen that matches endState. Each branch ends with the same footer prompt,
     * and endState 0 paints nothing because it never stays in state 8.
     */
    public void paintEndScreen(Graphics graphics, int levelId) {
        if (endState == 1) {
            if (startImage != null) {
                graphics.drawImage(startImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            game.setTextColor(61440);
            game.drawTextId(graphics, 117, 48, 55, Graphics.TOP | Graphics.HCENTER, true);
            lives = 3;
        }
        if (endState == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 96, 65);
            game.setTextColor(65535);
            if (timer < -2) {
                game.drawTextId(graphics, 118, 48, 2, Graphics.TOP | Graphics.HCENTER, false);
            }
            if (timer < -12) {
                game.drawTextId(graphics, 130, 48, 16, Graphics.TOP | Graphics.HCENTER, false);
            }
            if (timer < -22) {
                // itemImages is indexed by stage id minus 9; the same index is used in
                // updateResult and handleKeyPressed, which must stay in step.
                graphics.drawImage(itemImages[itemIconIndex[level - 1] - 9], 90, 33, Graphics.TOP | Graphics.RIGHT);
                game.drawTextId(graphics, itemTextIds[level - 1], 6, 33, Graphics.TOP | Graphics.LEFT, false);
            }
            game.setTextColor(65535);
            game.drawTextId(graphics, 117, 48, 55, Graphics.TOP | Graphics.HCENTER, true);
        }
        if (endState == 2) {
            graphics.drawImage(endImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0);
            game.setTextColor(65535);
            game.drawTextId(graphics, 117, 48, 55, Graphics.TOP | Graphics.HCENTER, true);
        }
    }

    /**
     * Clears the end flags before rebuilding the current level, because updateGame reads them
     * every frame and would end the run again at once.
     */
    public void restartLevel() {
        gameOver = false;
        finished = false;
        loadLevel(level);
    }

    /**
     * Rebuilds the scene for levelNo. It loads the map and replaces each plain map entry with the
     * typed object for its kind (0 hero, 1 switch, 2 button, 3 barrier, 4 hole, 5 coin), reading
     * that object's settings from its ids list. It also resets the per-level state and starts the
     * level paused, with the intro slide at 75.
     */
    public void loadLevel(int levelNo) {
        headerText = game.getText(135);
        showStageHeader();
        ready = false;
        startSelection = levelNo - 1;
        // stats[1] counts every level start; slot 5 counts special levels and slot 2 counts the
        // others.
        game.stats[1]++;
        if (isSpecialLevel(levelNo)) {
            game.stats[5]++;
        } else {
            game.stats[2]++;
        }
        if (isSpecialLevel(levelNo)) {
            System.arraycopy(frames2, 0, activeFrames, 0, 4);
        } else {
            System.arraycopy(frames1, 0, activeFrames, 0, 4);
        }
        mapObjects.removeAllElements();
        loadMap(levelNo);
        resetScreenBuffer();
        // One score per panel selection from 1 to 4. Each value is used directly as an index into
        // levelImages, so it must stay within 0 to 6.
        scores = new int[4];
        selection = 0;
        levelWon = false;
        keys[1] = false;
        keys[0] = false;
        activeItem = null;
        needsRedraw = true;
        int heroIndex = -1;
        // Replaces entries in place with setElementAt, so the indexes and the heroIndex taken here
        // stay valid during the loop.
        for (int i = 0; i < mapObjects.size(); i++) {
            SceneObject object = (SceneObject) mapObjects.elementAt(i);
            if (object.kind == 0) {
                object = new Hero(this, object);
                mapObjects.setElementAt(object, i);
                heroIndex = i;
            } else if (object.kind == 1) {
                Switch item = new Switch(this, object);
                // Switch data holds the hole offset first, then the id; hole data (kind 4) holds
                // them the other way round.
                item.holeOffset = ((Integer) object.ids.elementAt(0)).intValue();
                item.holeId = ((Integer) object.ids.elementAt(1)).intValue();
                mapObjects.setElementAt(item, i);
            } else if (object.kind == 2) {
                Button button = new Button(this, object, 2);
                mapObjects.setElementAt(button, i);
            } else if (object.kind == 3) {
                Barrier barrier = new Barrier(this, object);
                barrier.kind = ((Integer) object.ids.elementAt(0)).intValue();
                barrier.offset = ((Integer) object.ids.elementAt(1)).intValue();
                barrier.tileCount = ((Integer) object.ids.elementAt(2)).intValue();
                barrier.range = ((Integer) object.ids.elementAt(3)).intValue();
                barrier.speed = ((Integer) object.ids.elementAt(4)).intValue();
                barrier.delay = ((Integer) object.ids.elementAt(5)).intValue();
                // Width is 16 pixels per tile. For example, left 32 with 3 tiles gives right 80.
                barrier.right = barrier.left + (barrier.tileCount * 16);
                mapObjects.setElementAt(barrier, i);
            } else if (object.kind == 4) {
                Button hole = new Button(this, object, 4);
                mapObjects.setElementAt(hole, i);
                hole.holeId = ((Integer) object.ids.elementAt(0)).intValue();
                hole.holeOffset = ((Integer) object.ids.elementAt(1)).intValue();
            } else if (object.kind == 5) {
                Coin coin = new Coin(this, object);
                mapObjects.setElementAt(coin, i);
                // Coin data holds only its starting frame.
                coin.frame = ((Integer) object.ids.elementAt(0)).intValue();
            }
        }
        // the hero is moved to the end of the list so it is updated and drawn last
        Hero hero = (Hero) mapObjects.elementAt(heroIndex);
        mapObjects.removeElementAt(heroIndex);
        mapObjects.addElement(hero);
        hero.reset();
        // Play stays paused until updateGame has run the slide down from 75 to 0. That takes 25
        // frames, and 75 is a multiple of 3 so the offset lands exactly on 0.
        paused = true;
        slideOffset = 75;
        ready = true;
    }

    /**
     * The union of the side tiles, wall tiles and the action tile, so any tile one of the three
     * narrower checks accepts is also accepted here.
     */
    public boolean isFloorTile(int tile) {
        return tile == 23 || tile == 24 || tile == 25 || tile == 21 || tile == 22 || tile == 37 || tile == 38 || tile == 27;
    }

    public boolean isSideTile(int tile) {
        return tile == 21 || tile == 22 || tile == 37 || tile == 38;
    }

    public boolean isWallTile(int tile) {
        return tile == 23 || tile == 24 || tile == 25;
    }

    public boolean isActionTile(int tile) {
        return tile == 27;
    }

    /**
     * Presses only the first button in list order; any later buttons are left as they are.
     */
    public void pressFirstButton() {
        for (int i = 0; i < mapObjects.size(); i++) {
            SceneObject object = (SceneObject) mapObjects.elementAt(i);
            if (object.kind == 2) {
                ((Button) object).pressed = true;
                break;
            }
        }
    }

    /**
     * Collects the barriers whose top is below the area's bottom and which overlap it
     * horizontally. Kind 1 barriers count with any overlap. Kind 2 barriers count only if at least
     * 12 pixels of them lie inside the area from both the left and the right side, so standing on
     * an edge is not enough.
     */
    private Vector findWallsNear(Bounds area) {
        Vector walls = new Vector();
        for (int i = 0; i < mapObjects.size(); i++) {
            SceneObject item = (SceneObject) mapObjects.elementAt(i);
            if (item.kind == 3 && item.top > area.bottom && item.left < area.right && item.right > area.left) {
                Barrier barrier = (Barrier) item;
                if (barrier.kind == 1 || (barrier.kind == 2 && (barrier.right - area.left >= 12) && (area.right - barrier.left >= 12))) {
                    walls.addElement(barrier);
                }
            }
        }
        return walls;
    }

    /**
     * Returns the highest (smallest top) barrier under the bounds, that is the first one something
     * falling would reach, or null if there is none.
     */
    public SceneObject findNearestWall(Bounds bounds) {
        Vector walls = findWallsNear(bounds);
        if (walls.size() == 0) {
            return null;
        }
        if (walls.size() == 1) {
            return (SceneObject) walls.elementAt(0);
        }
        SceneObject nearest = (SceneObject) walls.elementAt(0);
        for (int j = 1; j < walls.size(); j++) {
            SceneObject wall = (SceneObject) walls.elementAt(j);
            if (wall.top < nearest.top) {
                nearest = wall;
            }
        }
        return nearest;
    }

    /**
     * Finds the nearest hole or button that overlaps the bounds vertically and lies wholly to the
     * right (direction 2) or wholly to the left (direction 1). The edge tests are strict, so an
     * item that touches or overlaps the bounds is left out. Buttons are ignored while selection is
     * 4. Any other direction value returns null.
     */
    public SceneObject findNearestBlocker(Bounds bounds, int direction) {
        Vector blockers = new Vector();
        for (int i = 0; i < mapObjects.size(); i++) {
            SceneObject item = (SceneObject) mapObjects.elementAt(i);
            if ((item.kind == 4 || item.kind == 2) && !(item.kind == 2 && selection == 4) && item.top < bounds.bottom && item.bottom > bounds.top) {
                if (direction == 2 && item.left > bounds.right) {
                    blockers.addElement(item);
                } else if (direction == 1 && item.right < bounds.left) {
                    blockers.addElement(item);
                }
            }
        }
        if (blockers.size() == 0) {
            return null;
        }
        if (blockers.size() == 1) {
            return (SceneObject) blockers.elementAt(0);
        }
        SceneObject nearest = (SceneObject) blockers.elementAt(0);
        for (int j = 1; j < blockers.size(); j++) {
            SceneObject blocker = (SceneObject) blockers.elementAt(j);
            // Nearest means the smallest left edge when looking right and the largest right edge
            // when looking left.
            if (direction == 2 && blocker.left < nearest.left) {
                nearest = blocker;
            } else if (direction == 1 && blocker.right > nearest.right) {
                nearest = blocker;
            }
        }
        return nearest;
    }

    /**
     * Settles a hole being reached. A hole with holeId 0 is ignored. If the carried switch does
     * not match the hole, only the panel is flagged for a redraw. If it matches, both the hole and
     * the switch leave the scene, the carried switch is cleared and sound 6 plays.
     */
    public void handleHoleTouch(Button trigger) {
        if (trigger.holeId == 0) {
            return;
        }
        lastHoleId = trigger.holeId;
        // lastHoleId is recorded even when no switch matches.
        if (activeItem == null || activeItem.holeId != trigger.holeId) {
            needsRedraw = true;
            drawMode = 1;
            return;
        }
        for (int i = 0; i < mapObjects.size(); i++) {
            SceneObject obj = (SceneObject) mapObjects.elementAt(i);
            if (obj.equals(trigger)) {
                mapObjects.removeElementAt(i);
                // Steps back after each removal so the element shifted into slot i is still
                // checked.
                i--;
            } else if (obj.equals(activeItem)) {
                mapObjects.removeElementAt(i);
                i--;
            }
        }
        needsRedraw = true;
        activeItem = null;
        playSound(6);
    }

    public void onHoleExit(Button trigger)  { }

    public void showStageHeader() {
        switch (selection) {
            default:
                headerText = game.getText(135);
                break;
            case 1:
                headerText = game.getText(136);
                break;
            case 2:
                headerText = game.getText(137);
                break;
            case 3:
                headerText = game.getText(138);
                break;
            case 4:
                headerText = game.getText(139);
                break;
        }
        game.setTextColor(61440);
        wrapText(headerText, true, 40, true, false);
    }

    /**
     * Makes target the carried switch. Any earlier one is released first, so at most one switch is
     * pressed at a time. If target is not in the scene, activeItem stays null, but a redraw is
     * still asked for.
     */
    public void selectItem(Switch target) {
        deselectItem();
        for (int i = 0; i < mapObjects.size(); i++) {
            SceneObject object = (SceneObject) mapObjects.elementAt(i);
            if (object.kind == 1) {
                Switch item = (Switch) object;
                if (item.equals(target)) {
                    item.pressed = true;
                    activeItem = item;
                    break;
                }
            }
        }
        needsRedraw = true;
    }

    /**
     * Releases the carried switch by clearing its pressed, held and timer state. With no switch
     * carried, equals(null) never matches, so nothing changes.
     */
    public void deselectItem() {
        for (int i = 0; i < mapObjects.size(); i++) {
            SceneObject object = (SceneObject) mapObjects.elementAt(i);
            if (object.kind == 1) {
                Switch item = (Switch) object;
                if (item.equals(activeItem)) {
                    activeItem = null;
                    item.pressed = false;
                    item.held = false;
                    item.timer = 0;
                    needsRedraw = true;
                    return;
                }
            }
        }
    }

    /**
     * Paints the pause board: a centred box sized to text 59 plus 6 pixels, and two corner labels
     * at the bottom each sized to their text plus 5. For example, a 40-pixel title gives a 46-wide
     * box starting at x 25.
     */
    public void paintScoreBoard(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        int width = game.textIdWidth(59, false) + 6;
        graphics.setColor(0);
        graphics.fillRect((96 - width) / 2, 24, width, 16);
        game.setTextColor(65535);
        game.drawTextId(graphics, 59, 48, 26, Graphics.TOP | Graphics.HCENTER, false);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int panelW = game.textIdWidth(60, false) + 5;
        graphics.setColor(0);
        graphics.fillRect(0, 49, panelW, 16);
        game.setTextColor(65535);
        game.drawTextId(graphics, 60, 2, 65, Graphics.BOTTOM | Graphics.LEFT, false);
        panelW = game.textIdWidth(61, false) + 5;
        graphics.setColor(0);
        graphics.fillRect(96 - panelW, 49, panelW, 16);
        game.setTextColor(65535);
        game.drawTextId(graphics, 61, 94, 65, Graphics.BOTTOM | Graphics.RIGHT, false);
    }

    /**
     * The map is drawn first and then the objects in list order, so the hero, kept last, is drawn
     * over everything else. Objects outside the viewport are skipped.
     */
    public void paintElements(Graphics graphics, int x, int y, int width, int height) {
        drawMap(graphics, x, y, width, height);
        for (int i = 0; i < mapObjects.size(); i++) {
            SceneObject m = (SceneObject) mapObjects.elementAt(i);
            if (m.isVisibleIn(viewport)) {
                m.drawSprite(graphics, viewport);
            }
        }
    }

    /**
     * Repaints the bottom panel. In mode 0 the layers go, in order: back tiles, header text and
     * score icon, the carried switch's marker, the clipped lives icon and count, and finally the
     * front tiles over all of it. Other modes only fill the panel's background colour.
     */
    public void paintPanel(Graphics graphics, int x, int y, int width, int height, int mode) {
        graphics.setFont(font);
        graphics.setColor(13421772);
        graphics.fillRect(x, y, width, height);
        // ticker is cleared before the text is drawn and set to 50 if still negative afterwards.
        // updateGame counts it back to 0 and then asks for another repaint, which starts the count
        // again.
        ticker = -1;
        switch (mode) {
            case 0:
                // width / 16 columns; for the full width of 96 that is 6, matching the six entries
                // of tileIndex and of both panel image arrays.
                for (int i = 0; i < width / 16; i++) {
                    graphics.drawImage(panelBackImages[tileIndex[i]], i * 16, 49, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(0);
                showStageHeader();
                switch (selection) {
                    case 1:
                        graphics.drawImage(levelImages[scores[0]], (x + width) - 8, y + 8, Graphics.VCENTER | Graphics.HCENTER);
                        break;
                    case 2:
                        graphics.drawImage(levelImages[scores[1]], (x + width) - 8, y + 8, Graphics.VCENTER | Graphics.HCENTER);
                        break;
                    case 3:
                        graphics.drawImage(levelImages[scores[2]], (x + width) - 8, y + 8, Graphics.VCENTER | Graphics.HCENTER);
                        break;
                    case 4:
                        graphics.drawImage(levelImages[scores[3]], (x + width) - 8, y + 8, Graphics.VCENTER | Graphics.HCENTER);
                        break;
                }
                drawTextLines(graphics, x + 40, y + 3, 20, Graphics.TOP | Graphics.LEFT, true, 6);
                if (ticker < 0) {
                    ticker = 50;
                }
                if (activeItem != null && activeItem.held) {
                    // Marker images are indexed by holeId - 1, so hole ids run from 1 up to the
                    // number of marker images.
                    graphics.drawImage(markerImages[activeItem.holeId - 1], x + 32 + 2, y + 8 + 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                // The lives icon is clipped to a 16 by 17 box, so only that part of the image is
                // shown. The full panel clip is then restored for the count.
                graphics.setClip(x + 3, y, 16, 17);
                graphics.drawImage(hudIcons[5], x + 8 + 2, y + 4, Graphics.TOP | Graphics.HCENTER);
                graphics.setClip(x, y, width, height);
                graphics.drawString("" + lives, x + 24, y + 6, Graphics.TOP | Graphics.HCENTER);
                for (int i = 0; i < width / 16; i++) {
                    graphics.drawImage(panelFrontImages[tileIndex[i]], i * 16, 49, Graphics.TOP | Graphics.LEFT);
                }
                break;
        }
        // Clearing the flag here is what stops drawGame from repainting the panel every frame.
        needsRedraw = false;
        drawMode = 0;
    }

    /**
     * Handles key presses in order of priority. First come the waiting summary and end screens,
     * then a lockout during the intro slide or after the level has ended, then the two soft keys
     * for pause, resume and quit, and last the movement flags, which are set only while playing.
     */
    public void handleKeyPressed(int key) {
        // Leaving the summary sets timer 0, so updateGame loads the level on its next frame. ready
        // is cleared so the loading strip shows until then.
        if (state == 7 && timer < 0) {
            state = 5;
            timer = 0;
            ready = false;
        } else if (state == 8 && timer < 0) {
            startImage = null;
            endImage = null;
            // Frees the end-screen art. An item reveal goes on to the summary, while game over or
            // the end of the last level returns to state 1 with the menu reset.
            itemImages[itemIconIndex[level - 1] - 9] = null;
            if (endState == 3) {
                state = 7;
                timer = 0;
            } else if (endState == 1 || endState == 2) {
                state = 1;
                timer = 10;
                super.selection = 0;
                menuScroll = 0;
            }
        } else if (levelWon || slideOffset > 0 || gameOver) {
            // no input while the intro slides in or after the level has ended
        } else if (key == KEY_SOFTKEY1 || key == KEY_SOFTKEY2) {
            // When not paused, either soft key pauses. While paused, soft key 1 resumes and soft
            // key 2 quits by setting gameOver. Both of those add the paused time so it is left out
            // of the play time.
            if (!paused) {
                paused = true;
                pauseStart = System.currentTimeMillis();
            } else if (key == KEY_SOFTKEY1) {
                paused = false;
                needsRedraw = true;
                pausedTime += System.currentTimeMillis() - pauseStart;
            } else if (key == KEY_SOFTKEY2) {
                gameOver = true;
                pausedTime += System.currentTimeMillis() - pauseStart;
            }
        } else if (paused) {
            // other keys are ignored while paused
        } else {
            // Hero.inputTimer is set to -1 on press and to 30 on release.
            Hero.inputTimer = -1;
            if (getGameAction(key) == DOWN) {
                keys[3] = true;
            } else if (getGameAction(key) == UP) {
                keys[2] = true;
            } else if (getGameAction(key) == LEFT) {
                keys[0] = true;
            } else if (getGameAction(key) == RIGHT) {
                keys[1] = true;
            } else if (getGameAction(key) == FIRE) {
                keys[4] = true;
            }
        }
    }

    /**
     * Releases are handled in every state, so a key let go during a pause or a screen change still
     * clears its flag.
     */
    public void handleKeyReleased(int key) {
        Hero.inputTimer = 30;
        if (getGameAction(key) == DOWN) {
            keys[3] = false;
        } else if (getGameAction(key) == UP) {
            keys[2] = false;
        } else if (getGameAction(key) == LEFT) {
            keys[0] = false;
        } else if (getGameAction(key) == RIGHT) {
            keys[1] = false;
        } else if (getGameAction(key) == FIRE) {
            keys[4] = false;
        }
    }

    /**
     * When the screen is hidden during play, the direction flags are cleared so no movement stays
     * held. The game is then paused, and the hidden time counts as paused time once play resumes.
     */
    public void hideNotify() {
        if (state == 5) {
            keys[3] = false;
            keys[2] = false;
            keys[0] = false;
            keys[1] = false;
            if (!paused) {
                paused = true;
                pauseStart = System.currentTimeMillis();
            }
        }
    }

    /**
     * Prepares the level summary on its first frame: the level text and one of the preview images,
     * 20 plus Game.random(4). Each later frame scrolls introOffset down by one until it reaches
     * the limit.
     */
    public void updateLoading() {
        // Runs once on entry (timer 0); the decrement makes later frames skip the music and
        // image loading and only scroll.
        if (timer == 0) {
            introOffset = 20;
            addTextId(levelTextIds[level - 1], true, 92, true, false);
            int seed = Game.random(4);
            try {
                preview = game.loadImage(20 + seed);
            } catch (Exception e) {
                System.out.println("Error " + e);
            }
            timer--;
        }
        // The intro scroll limit grows with the number of text lines: with 7 lines the offset runs
        // down to -(8*2+52) = -68, so longer lists scroll further.
        if (introOffset > -(8 * (textLines.size() - 5) + 52)) {
            introOffset--;
        }
    }

    /**
     * Runs the end-of-level screen. On its first frame it frees every level asset, loads only the
     * art the chosen endState needs and prepares the level text. endState 0 passes straight on to
     * the summary.
     */
    public void updateResult() {
        // Asset release runs only on the first frame of the state; afterwards timer is
        // negative and only the end-screen timing below continues.
        if (timer == 0) {
            addTextId(levelTextIds[level - 1], false, 92, true, false);
            game.resetLevelCache();
            screenPixels = null;
            tilePixels = null;
            backgroundImage = null;
            for (int i = 0; i < panelFrontImages.length; i++) {
                panelFrontImages[i] = null;
                panelBackImages[i] = null;
            }
            for (int i = 0; i < hudIcons.length; i++) {
                hudIcons[i] = null;
            }

            for (int i = levelImages.length - 1; i >= 0; i--) {
                levelImages[i] = null;
            }
            for (int i = 0; i < markerImages.length; i++) {
                markerImages[i] = null;
            }
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            for (int i = 0; i < iconImages.length; i++) {
                iconImages[i] = null;
            }

            bannerImage = null;
            for (int i = 0; i < walkerImages.length; i++) {
                walkerImages[i] = null;
            }
            for (int i = 0; i < extraImages.length; i++) {
                extraImages[i] = null;
            }
            titleImage = null;
            overlayImage = null;
            shadowImage = null;
            mapObjects.removeAllElements();
            tileMap = null;
            try {
                if (endState == 1) {
                    startImage = game.loadImage(18);
                } else if (endState == 2) {
                    endImage = game.loadImage(19);
                } else if (endState == 3) {
                    // The item reveal loads the image whose resource id comes from itemIconIndex
                    // into slot id - 9. handleKeyPressed clears that same slot.
                    itemImages[itemIconIndex[level - 1] - 9] = game.loadImage(itemIconIndex[level - 1]);
                }
                game.flushCache();
            } catch (Exception e) {
                
            }
            timer--;
        }
        if (endState == 0) {
            state = 7;
            timer = 0;
        }
        // Drives the reveal timing in paintEndScreen, stopping at -50, well after the last part
        // shows at -23.
        if (endState == 3 && timer > -50) {
            timer--;
        }
    }

    /**
     * The per-frame play update. After loading, it runs the intro slide, the ticker countdown that
     * settles a win, and the checks that end the run, then moves the objects.
     */
    public void updateGame() {
        // Loads all level assets on the first frame only; restartLevel then builds the scene and
        // timer becomes -1 so this block does not repeat.
        if (timer == 0) {
            preview = null;
            try {
                int offset = 0;
                if (isSpecialLevel(level)) {
                    // Special levels take their tile data from 30 and their four base images from
                    // 31 to 34; other levels use 24 and 25 to 28.
                    tilePixels = game.createTileSet(game.loadBytes(30));
                    offset = 31;
                } else {
                    tilePixels = game.createTileSet(game.loadBytes(24));
                    offset = 25;
                }
                for (int i = 0; i < 4; i++) {
                    levelImages[i] = game.loadImage(offset + i);
                }

                if (isSpecialLevel(level)) {
                    titleImage = game.loadImage(35);
                } else {
                    titleImage = game.loadImage(29);
                }

                // levelImages slots 4 to 6 come from resources 36 to 38 on every level.
                for (int i = 4; i < levelImages.length; i++) {
                    levelImages[i] = game.loadImage(36 + (i - 4));
                }
                backgroundImage = game.loadImage(39);
                for (int i = 0; i < panelFrontImages.length; i++) {
                    // Front and back panel tiles are interleaved: front images come from the even
                    // ids 40 to 50 and back images from the odd ids 41 to 51.
                    panelFrontImages[i] = game.loadImage(40 + (i * 2));
                    panelBackImages[i] = game.loadImage(41 + (i * 2));
                }   

                for (int i = 0; i < hudIcons.length; i++) {
                    hudIcons[i] = game.loadImage(52 + i);
                }
                for (int i = 0; i < markerImages.length; i++) {
                    markerImages[i] = game.loadImage(61 + i);
                }
                
                for (int i = 0; i < tileImages.length; i++) {
                    tileImages[i] = game.loadImage(66 + i);
                }
                for (int i = 0; i < iconImages.length; i++) {
                    iconImages[i] = game.loadImage(71 + i);
                } 

                bannerImage = game.loadImage(74);

                for (int i = 0; i < walkerImages.length; i++) {
                    walkerImages[i] = game.loadImage(75 + i);
                }
                for (int i = 0; i < extraImages.length; i++) {
                    extraImages[i] = game.loadImage(78 + i);
                }
                overlayImage = game.loadImage(80);
                shadowImage = game.loadImage(81);
                game.flushCache();
            } catch (Exception e) {
                System.out.println("Error " + e);
            }
            restartLevel();
            timer--; // timer = -1
            return;
        }
        if (slideOffset > 0) {
            // The last step, from 3 to 0, starts play: sound 0 plays, the pause lifts, the play
            // clock starts and the banner image is dropped.
            slideOffset -= 3;
            if (slideOffset == 0) {
                playSound(0);
                paused = false;
                startTime = System.currentTimeMillis();
                pausedTime = 0L;
                backgroundImage = null;
            }
        }
        if (ticker > 0) {
            // Once the level is won or lost, the countdown holds the game paused until ticker
            // reaches 0.
            if (levelWon || gameOver) {
                paused = true;
            }
            ticker--;
        }

        if (ticker == 0) {
            if (levelWon) {
                if (isSpecialLevel(level)) {
                    game.stats[7]++;
                } else {
                    game.stats[3]++;
                }
                // Level 11 is the last. Winning any earlier level moves on to the next and goes to
                // state 8.
                if (level != 11) {
                    level++;
                    // stats[17] holds the highest level reached
                    if (game.stats[17] < level) {
                        state = 8;
                        endState = 3;
                        game.stats[17] = level;
                        // The progress percentage comes from the new record level. For example,
                        // reaching level 5 gives (4 * 100) / 11 = 36.
                        game.stats[16] = ((level - 1) * 100) / 11;
                    } else {
                        state = 8;
                        endState = 0;
                    }
                    timer = 0;
                    
                    // time spent in the level, without pauses
                    long finishTime = (System.currentTimeMillis() - startTime) - pausedTime;
                    // adds the seconds to the total play time in stats[0]
                    game.stats[0] = (int) (game.stats[0] + finishTime / 1000);
                    return;
                }
                finished = true;
                game.stats[16] = 100;
            }
            needsRedraw = true;
            drawMode = 0;
            // After the countdown finishes and the panel redraw is set up, ticker goes negative so
            // this branch does not run again.
            ticker--;   // ticker = -1
        }

        // Losing the last life ends the run on the same frame.
        if (lives == 0) {
            gameOver = true;
        }

        // Ends the run. The play time without pauses is added to the total, and either the
        // last-level end screen (endState 2) or the game-over screen (endState 1) is chosen. level
        // goes back to 1 for the next game. If both flags are set, game over wins.
        if (gameOver || finished) {
            long finishTime = (System.currentTimeMillis() - startTime) - pausedTime;
            game.stats[0] = (int) (game.stats[0] + finishTime / 1000);
            if (finished) {
                endState = 2;
            }
            if (gameOver) {
                if (isSpecialLevel(level)) {
                    game.stats[6]++;
                } else {
                    game.stats[4]++;
                }
                endState = 1;
            }
            timer = 0;
            level = 1;
            state = 8;
            return;
        }

        ((SceneObject) mapObjects.lastElement()).moveSprite();
        if (paused) {
            return;
        }
        // update scene objects
        for (int i = 0; i < mapObjects.size() - 1; i++) {
            SceneObject obj = (SceneObject) mapObjects.elementAt(i);
            obj.moveSprite();
        }
    }

    /**
     * Removes only the first element equal to obj.
     */
    public void removeElement(SceneObject obj) {
        for (int i = 0; i < mapObjects.size(); i++) {
            if (mapObjects.elementAt(i).equals(obj)) {
                mapObjects.removeElementAt(i);
                return;
            }
        }
    }
}
