/*
 * Plays whole levels through the Harness: each test restarts the game to the menu, opens a level,
 * holds or presses keys while stepping ticks, then checks object boxes, stats and colours painted
 * into the 96 by 65 picture. The loop helpers stop after 300 or 200 ticks, so a broken rule fails
 * an assertion rather than hanging.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The level list and playing a level, and the rules of the hero, the walkers and the platforms.
 */
public class LevelTest extends Harness {
    /**
     * The hero is the last element of mapObjects, as Barrier and Switch also take it to be.
     */
    static Hero hero() {
        return (Hero) screen.mapObjects.lastElement();
    }

    /**
     * Scans in list order; when no object has the kind it returns null, so a call such as
     * first(3).top then throws NullPointerException.
     */
    static SceneObject first(int kind) {
        for (int i = 0; i < screen.mapObjects.size(); i++) {
            SceneObject object = (SceneObject) screen.mapObjects.elementAt(i);
            if (object.kind == kind) {
                return object;
            }
        }
        return null;
    }

    /**
     * Opens the level's summary from the level list, with the levels up to it unlocked.
     */
    static void summary(int level) throws Exception {
        toMenu();
        // Set before the list opens so levels up to this one count as unlocked; the loop below
        // moves the cursor level - 1 entries down from the first.
        game.stats[17] = level;
        open(0);
        for (int i = 1; i < level; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void play(int level) throws Exception {
        summary(level);
        press(FIRE);
        // The level slides in while paused; play starts once the pause ends.
        while (screen.paused) {
            tick(1);
        }
    }

    /**
     * Holds the key until the hero's left edge passes x or the level is over.
     */
    static void walk(int key, int x) {
        screen.keyPressed(key);
        // RIGHT walks until left reaches x; any other key walks until left falls to x.
        for (int i = 0; i < 300 && !screen.levelWon && (key == RIGHT ? hero().left < x : hero().left > x); i++) {
            tick(1);
        }
        screen.keyReleased(key);
    }

    static void jump(int key) {
        screen.keyPressed(key);
        // The direction key stays held through the jump and the 16 ticks that follow it.
        press(UP);
        tick(16);
        screen.keyReleased(key);
    }

    static void waitForPlatform(int top) {
        for (int i = 0; i < 200 && first(3).top != top; i++) {
            tick(1);
        }
    }

    /**
     * The colour of the map at a point of the screen, from the level's tile pixels.
     */
    static int mapColour(int x, int y) {
        int mapX = screen.viewport.left + x;
        int mapY = screen.viewport.top + y;
        // Tile n's 16 by 16 pixels start at 256 * n, row by row, so the point sits mapY % 16 rows
        // and mapX % 16 columns into it.
        int pixel = screen.tilePixels[256 * screen.tileAt(mapX, mapY) + mapY % 16 * 16 + mapX % 16];
        // Spreads the 4444 nibbles to 24-bit RGB as Game.setTextColor does, dropping alpha: 0x0F80
        // becomes 0xF0800, times 0x11 gives 0xFF8800.
        return ((pixel & 0xF00) << 8 | (pixel & 0xF0) << 4 | pixel & 0xF) * 0x11;
    }

    @Test
    public void levelListShowsElevenLevelsTwoAtATimeAndOnlyUnlockedOnesStart() throws Exception {
        toMenu();
        open(0);
        assertEquals(6, screen.state);
        // After a restart without settings only level 1 is unlocked (startApp sets stats[17] to
        // 1), so twelve presses past eleven entries leave a locked entry in view.
        for (int i = 0; i < 12; i++) {
            press(DOWN);
        }
        assertEquals(9, screen.itemScroll);
        assertEquals(LOCKED, pixel(80, 36));
        press(FIRE);
        assertEquals(6, screen.state);
        press(SOFT_RIGHT);
        assertEquals(1, screen.state);
        tick(10);
        open(0);
        press(FIRE);
        assertEquals(7, screen.state);
        assertEquals(1, LevelScreen.level);
    }

    @Test
    public void summaryShowsThePreviewAndScrollsTheDescriptionUpThenAKeyStartsTheLevel() throws Exception {
        summary(2);
        assertEquals(PREVIEW, pixel(48, 45));
        assertTrue(shown().startsWith("JUMP OVER THE GAP"));
        tick(40);
        assertNotEquals(PREVIEW, pixel(48, 45));
        press(FIRE);
        assertEquals(5, screen.state);
    }

    @Test
    public void levelLoadsSlidesInAndThenTheMapScrollsWithTheHeroOverThePanel() throws Exception {
        summary(2);
        screen.keyPressed(FIRE);
        screen.paint(picture.getGraphics());
        // Painted before any update, the screen is still black.
        assertEquals(BLACK, pixel(1, 60));
        tick(10);
        assertEquals(0x000066, pixel(48, 20));
        while (screen.paused) {
            tick(1);
        }
        assertEquals(LIVES, pixel(10, 55));
        assertEquals("VIEW 1", shown());
        press(FIRE);
        assertEquals("VIEW 2", shown());
        walk(RIGHT, 78);
        assertTrue(screen.viewport.left > 0);
        // Rows 2 and 47 both lie inside the 49-pixel-high viewport that Hero sets, so they show
        // the map.
        for (int x = 0; x < 96; x++) {
            assertEquals(mapColour(x, 2), pixel(x, 2));
            assertEquals(mapColour(x, 47), pixel(x, 47));
        }
    }

    @Test
    public void heroIsStoppedByWallsAndFallsBackAfterAJump() throws Exception {
        play(5);
        walk(LEFT, 10);
        // walk(-2) tests x = left - 2; from 16 that is 14, inside tile column 0, which must be a
        // wall tile here.
        assertEquals(16, hero().left);
        int top = hero().top;
        press(UP);
        // Rising from speedY -7, one pixel slower each tick, the press tick and these six rise
        // 7+6+5+4+3+2+1 = 28 pixels.
        tick(6);
        assertTrue(hero().top <= top - 20);
        tick(20);
        assertEquals(top, hero().top);
        assertEquals(1, game.stats[8]);
    }

    @Test
    public void platformsMoveWithinTheirRangeAndCarryTheHeroUpToTheExit() throws Exception {
        play(4);
        walk(RIGHT, 82);
        waitForPlatform(64);
        jump(RIGHT);
        // Hero.standing takes a platform as ground only when its top is one below the hero's
        // bottom.
        assertEquals(first(3).top - 1, hero().bottom);
        waitForPlatform(32);
        // Carried to platform top 32, the hero's bottom is 31.
        assertEquals(31, hero().bottom);
        walk(RIGHT, 200);
        assertTrue(screen.levelWon);
    }

    @Test
    public void walkersWalkAndTurnAtThePitAndAtTheDoor() throws Exception {
        play(9);
        Coin walker = (Coin) first(5);
        int left = walker.left;
        int right = walker.left;
        for (int i = 0; i < 80; i++) {
            tick(1);
            left = Math.min(left, walker.left);
            right = Math.max(right, walker.left);
        }
        assertEquals(96, left);
        assertTrue(right > 200 && right + 12 < 224);
    }

    @Test
    public void aKeyOpensOnlyItsDoorAndShowsInThePanelWhileCarried() throws Exception {
        play(7);
        walk(RIGHT, 66);
        tick(1);
        assertEquals(KEY, pixel(34, 59));
        press(DOWN);
        walk(RIGHT, 120);
        assertTrue(hero().right < first(4).left);
        // A door touched without its key stays in the list and counts in stats[12]; opening it
        // with the key removes door and key together, two objects at a time.
        assertEquals(6, screen.mapObjects.size());
        assertEquals(1, game.stats[12]);
        walk(LEFT, 40);
        walk(RIGHT, 140);
        assertEquals(4, screen.mapObjects.size());
        assertEquals(1, game.stats[11]);
        walk(RIGHT, 240);
        assertEquals(2, screen.mapObjects.size());
        assertEquals(2, game.stats[11]);
        // stats[9] counts each key taken.
        assertEquals(3, game.stats[9]);
    }

    @Test
    public void aSoftKeyPausesTheLevelWithItsBoxAndTheLeftOneResumes() throws Exception {
        play(1);
        press(SOFT_RIGHT);
        assertTrue(screen.paused);
        assertEquals(BLACK, pixel(48, 24));
        assertEquals(BLACK, pixel(1, 50));
        int left = hero().left;
        screen.keyPressed(RIGHT);
        tick(5);
        assertEquals(left, hero().left);
        screen.keyReleased(RIGHT);
        press(SOFT_LEFT);
        assertFalse(screen.paused);
        screen.hideNotify();
        // Hiding the screen pauses the level as well.
        assertTrue(screen.paused);
    }

    @Test
    public void winningUnlocksTheNextLevelWithItsScreenOnlyTheFirstTime() throws Exception {
        play(1);
        walk(RIGHT, 200);
        tick(60);
        assertEquals(8, screen.state);
        assertEquals(2, game.stats[17]);
        // One of eleven levels done gives 100 / 11 = 9 percent.
        assertEquals(9, game.stats[16]);
        assertEquals(1, game.stats[3]);
        assertEquals(2, LevelScreen.level);
        press(FIRE);
        assertEquals(7, screen.state);
        // Settings are kept, so level 2 stays unlocked and a second win of level 1 skips the
        // unlock screen.
        restart(true);
        assertEquals(2, game.stats[17]);
        while (screen.state != 1 || screen.timer > 0) {
            tick(1);
        }
        open(0);
        press(UP);
        press(FIRE);
        press(FIRE);
        while (screen.paused) {
            tick(1);
        }
        walk(RIGHT, 200);
        tick(60);
        assertEquals(7, screen.state);
        assertEquals(2, LevelScreen.level);
    }

    @Test
    public void fallsCostLivesUntilTheGameIsOverAsEndingItFromThePauseDoes() throws Exception {
        play(2);
        // Each fall below the map costs one life and resets the hero to its start box, left 18;
        // the third ends the game.
        for (int lives = 2; lives > 0; lives--) {
            walk(RIGHT, 100);
            tick(40);
            assertEquals(lives, LevelScreen.lives);
            assertEquals(18, hero().left);
        }
        walk(RIGHT, 100);
        tick(40);
        assertEquals(8, screen.state);
        assertEquals(GAME_OVER, pixel(48, 30));
        assertEquals(1, game.stats[4]);
        assertEquals(3, game.stats[14]);
        press(FIRE);
        assertEquals(1, screen.state);
        play(1);
        press(SOFT_LEFT);
        press(SOFT_RIGHT);
        // The game-over picture appears two ticks after the soft keys, as after the third fall.
        tick(2);
        assertEquals(GAME_OVER, pixel(48, 30));
    }

    @Test
    public void winningTheLastLevelShowsTheEndPictureWithAllDone() throws Exception {
        play(11);
        walk(RIGHT, 88);
        jump(RIGHT);
        walk(RIGHT, 132);
        waitForPlatform(64);
        press(UP);
        tick(16);
        waitForPlatform(32);
        walk(RIGHT, 226);
        walk(LEFT, 140);
        waitForPlatform(64);
        walk(RIGHT, 300);
        tick(60);
        assertEquals(END, pixel(48, 30));
        // Eleven of eleven levels gives 100 percent.
        assertEquals(100, game.stats[16]);
        press(FIRE);
        assertEquals(1, screen.state);
    }
}
