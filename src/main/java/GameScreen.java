/*
 * Runs a phone game's front end on a 96 by 65 canvas. A thread in run calls update and then
 * repaints about every 50 ms, and both update and paint branch on the byte state: 0 is the splash,
 * 1 the main menu, 6 the level list, 2 to 4 scrolling text screens and 9 quitting, while 5, 7 and
 * 8 go to subclass hooks. timer drives each screen: it counts down for the splash and the slide-in
 * animations, and the value 10 marks the one tick on which a screen loads images or builds its
 * text. Text is held as byte arrays that wrapText splits into textLines and drawTextLines shows.
 * drawMap, tileAt and countSameTiles work on the level that loadMap reads.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply the game's states (5 the level, 7 its summary, 8 the end screens), their
 * keys and icon loading; state that menus and levels share lives here in fields.
 */
public abstract class GameScreen extends FullCanvas implements Runnable {
    /**
     * Filled by loadMap, and read by drawMap, tileAt and countSameTiles as tileMap[col][row] with
     * 16-pixel tiles.
     */
    public int[][] tileMap;
    /**
     * loadMap appends scene objects here.
     */
    public Vector mapObjects = new Vector();
    /**
     * Camera rectangle in map pixels, sized 96 by 49 to match the cached screen area; loadMap
     * places it from the level's start point.
     */
    public Bounds viewport = new Bounds(0, 0, 96, 49);
    private Display display = null;
    public Game game = null;
    /**
     * Static so that stop can end the loop: run keeps going only while the running thread is still
     * this reference.
     */
    private static volatile Thread gameThread = null;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public int timer = 0;
    public static Image introImage = null;
    public static Image logoImage = null;
    public static Image panelImage = null;
    public static Image menuBackground = null;
    /**
     * Wrapped lines, each a byte array; a line whose first byte is -2 is an icon line and is never
     * split.
     */
    Vector textLines = new Vector();
    /**
     * Index of the first visible line, kept between 0 and size minus 5.
     */
    private int textScroll = 0;
    Image scrollUpImage = null;
    Image scrollDownImage = null;
    /**
     * Slide direction of the panel, picked again each time a screen opens: 0 slides in from the
     * right, 1 from the left, 2 from below, 3 from above; other values leave the panel still.
     */
    public int slideDirection = 0;
    /**
     * Text ids of the main menu entries in order; entry 1 switches between 3 and 4 to show the
     * sound setting, and selectMenuItem acts on positions 0 to 5.
     */
    private int[] mainMenuIds = new int[] {2, 4, 5, 6, 7, 8};
    public int selection = 0;
    public byte state = 0;
    byte[] musicData = new byte[350];
    public Sound music = null;
    /**
     * Help screen text ids; the first is the title that clears the list, the rest are added as
     * spaced paragraphs.
     */
    public int[] helpTextIds = new int[] {38, 39, 133, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 134, 53, 54};
    /**
     * Stats screen text ids; each label after the first is paired with game.stats at the same
     * index.
     */
    public int[] infoTextIds = new int[] {21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37};
    int[] itemTextIds = new int[] {9, 10, 11, 12, 13, 14, 121, 122, 123, 124, 125};
    /**
     * For each level-list position, an image number from 9 upward, drawn as itemImages[number -
     * 9], so 17 selects itemImages[8].
     */
    int[] itemIconIndex = new int[] {9, 10, 11, 17, 12, 13, 14, 17, 15, 17, 16};
    Image[] itemImages = new Image[9];
    Image emptyItemImage = null;
    int itemScroll = 0;
    /**
     * Entry preselected when the level list opens.
     */
    int startSelection = 0;
    int menuScroll = 0;
    /**
     * Camera position that drawMap last drew; -200 makes the next draw repaint every tile.
     */
    private static int lastCameraX = -200;
    private static int lastCameraY = -200;
    /**
     * Tiles stored back to back, 16 by 16 pixels each, so tile n starts at offset 256 * n;
     * screenPixels caches the drawn 96 by 49 map area.
     */
    short[] tilePixels = null;
    short[] screenPixels = null;

    /**
     * Sets the sound entry's label from the saved setting and loads the intro picture; a failed
     * load leaves introImage null, and drawSplash then draws nothing until the logo exists.
     */
    public GameScreen(Game game, Display display) {
        this.display = display;
        this.game = game;
        if (!this.game.soundOn) {
            this.mainMenuIds[1] = 3;
        } else {
            this.mainMenuIds[1] = 4;
        }

        try {
            introImage = this.game.loadImage(2);
        } catch (Exception e) {
        }

    }

    public void paint(Graphics graphics) {
        if (this.state == 0) {
            this.drawSplash(graphics);
        } else if (this.state == 1 || this.state == 6) {
            // Menu and text screens get a full-screen clip; the game's states are handed
            // to drawGame with the clip as it is.
            graphics.setClip(0, 0, 96, 65);
            this.drawMenu(graphics);
        } else if (this.state == 2 || this.state == 3 || this.state == 4) {
            graphics.setClip(0, 0, 96, 65);
            this.drawInfoScreen(graphics);
        } else if (this.state == 5 || this.state == 7 || this.state == 8) {
            this.drawGame(graphics, this.state);
        } else if (this.state == 9) {
            graphics.setClip(0, 0, 96, 65);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 96, 65);
        }

    }

    public abstract void updateLoading();

    public abstract void updateResult();

    public void drawSplash(Graphics graphics) {
        // The intro picture shows on white while timer is 60 or more, the first 60 ticks after
        // start sets 120; the logo follows.
        if (this.timer >= 60 && introImage != null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 96, 65);
            graphics.drawImage(introImage, 48, (65 - introImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        } else if (logoImage != null) {
            graphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

    }

    public abstract Image loadIcon(int id);

    public abstract void drawGame(Graphics graphics, int state);

    public void drawMenu(Graphics graphics) {
        // Nothing is drawn while timer is 10. Otherwise the offset is 93 * timer / 10 (62
        // vertically), so as timer falls from 9 to 0 the panel slides in: timer 5 in mode 0 gives
        // offset 46, and timer 0 leaves it at rest.
        if (this.timer != 10) {
            graphics.setFont(this.font);
            graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            int offsetX = 0;
            int offsetY = 0;
            if (this.slideDirection == 0) {
                offsetX = 93 * this.timer / 10;
            } else if (this.slideDirection == 1) {
                offsetX = -93 * this.timer / 10;
            } else if (this.slideDirection == 2) {
                offsetY = 62 * this.timer / 10;
            } else if (this.slideDirection == 3) {
                offsetY = -62 * this.timer / 10;
            }

            // The panel image shows only through the 90 by 50 window at the offset; the frame is
            // then drawn in translated coordinates, white on the top and left and black on the
            // bottom and right.
            graphics.setClip(offsetX + 3, offsetY + 3, 90, 50);
            graphics.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 96, 65);
            graphics.translate(offsetX, offsetY);
            graphics.setColor(16777215);
            graphics.drawLine(3, 3, 93, 3);
            graphics.drawLine(3, 3, 3, 53);
            graphics.setColor(0);
            graphics.drawLine(93, 3, 93, 53);
            graphics.drawLine(3, 53, 93, 53);
            this.game.setTextColor(65535);
            if (this.state == 1) {
                this.game.drawTextId(graphics, 0, 48, 5, Graphics.TOP | Graphics.HCENTER, true);
            } else if (this.state == 6) {
                this.game.drawTextId(graphics, 1, 48, 5, Graphics.TOP | Graphics.HCENTER, true);
            }

            if (this.state == 1) {
                // Four entries show from menuScroll, 8 pixels apart from y 15, the selected one in
                // a different text colour.
                for (int i = this.menuScroll; i < this.mainMenuIds.length && i < this.menuScroll + 4; ++i) {
                    if (i == this.selection) {
                        this.game.setTextColor(65520);
                    } else {
                        this.game.setTextColor(65535);
                    }

                    this.game.drawTextId(graphics, this.mainMenuIds[i], 48, 15 + (i - this.menuScroll) * 8, Graphics.TOP | Graphics.HCENTER, true);
                }

                // Arrows appear only while entries are hidden above or below the four-row window.
                if (this.menuScroll > 0) {
                    graphics.drawImage(this.scrollUpImage, 84, 4, Graphics.TOP | Graphics.LEFT);
                }

                if (this.menuScroll + 4 < this.mainMenuIds.length) {
                    graphics.drawImage(this.scrollDownImage, 84, 44, Graphics.TOP | Graphics.LEFT);
                }
            } else if (this.state == 6) {
                // Two entries per view, 22 pixels apart, each icon anchored top-right at x 90.
                for (int i = this.itemScroll; i < this.itemTextIds.length && i < this.itemScroll + 2; ++i) {
                    // Entries beyond the unlocked count show a placeholder icon
                    if (i >= this.game.stats[17]) {
                        graphics.drawImage(this.emptyItemImage, 90, 16 + (i - this.itemScroll) * 22 - 4, Graphics.TOP | Graphics.RIGHT);
                    } else {
                        graphics.drawImage(this.itemImages[this.itemIconIndex[i] - 9], 90, 16 + (i - this.itemScroll) * 22 - 4, Graphics.TOP | Graphics.RIGHT);
                    }

                    // The selected entry gets a rectangle around its icon; locked entries get
                    // their own text colour.
                    if (i == this.selection) {
                        this.game.setTextColor(65520);
                        graphics.setColor(16776960);
                        graphics.drawRect(62, 16 + (i - this.itemScroll) * 22 - 4, 27, 18);
                    } else if (i >= this.game.stats[17]) {
                        this.game.setTextColor(64716);
                    } else {
                        this.game.setTextColor(65535);
                    }

                    this.game.drawTextId(graphics, this.itemTextIds[i], 6, 16 + (i - this.itemScroll) * 22, Graphics.TOP | Graphics.LEFT, true);
                }
            }

            // The translation is undone so the soft-key labels stay fixed: the strip under each
            // label, its text width plus 5 wide, is repainted from panelImage before label 19 is
            // drawn bottom-left, and in the level list label 20 bottom-right.
            graphics.translate(-offsetX, -offsetY);
            int width = this.game.textIdWidth(19, false) + 5;
            graphics.setClip(0, 57, width, 8);
            graphics.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 96, 65);
            this.game.setTextColor(65535);
            this.game.drawTextId(graphics, 19, 2, 65, Graphics.BOTTOM | Graphics.LEFT, true);
            if (this.state == 6) {
                width = this.game.textIdWidth(20, false) + 5;
                graphics.setClip(96 - width, 57, width, 8);
                graphics.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 96, 65);
                this.game.setTextColor(65535);
                this.game.drawTextId(graphics, 20, 94, 65, Graphics.BOTTOM | Graphics.RIGHT, true);
            }

        }
    }

    /**
     * Same slide and frame as drawMenu, with no skipped tick; the title depends on the state and
     * the body comes from textLines. The stats screen (2) centres its lines; the others are
     * left-aligned at x 4.
     */
    public void drawInfoScreen(Graphics graphics) {
        graphics.setFont(this.font);
        graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        int offsetX = 0;
        int offsetY = 0;
        if (this.slideDirection == 0) {
            offsetX = 93 * this.timer / 10;
        } else if (this.slideDirection == 1) {
            offsetX = -93 * this.timer / 10;
        } else if (this.slideDirection == 2) {
            offsetY = 62 * this.timer / 10;
        } else if (this.slideDirection == 3) {
            offsetY = -62 * this.timer / 10;
        }

        graphics.setClip(offsetX + 3, offsetY + 3, 90, 50);
        graphics.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 96, 65);
        graphics.translate(offsetX, offsetY);
        graphics.setColor(16777215);
        graphics.drawLine(3, 3, 93, 3);
        graphics.drawLine(3, 3, 3, 53);
        graphics.setColor(0);
        graphics.drawLine(93, 3, 93, 53);
        graphics.drawLine(3, 53, 93, 53);
        graphics.setColor(16777215);
        this.game.setTextColor(65535);
        int align = Graphics.LEFT;
        if (this.state == 2) {
            this.game.drawTextId(graphics, 55, 48, 5, Graphics.TOP | Graphics.HCENTER, true);
            align = Graphics.HCENTER;
        } else if (this.state == 3) {
            this.game.drawTextId(graphics, 56, 48, 5, Graphics.TOP | Graphics.HCENTER, true);
        } else if (this.state == 4) {
            this.game.drawTextId(graphics, 57, 48, 5, Graphics.TOP | Graphics.HCENTER, true);
        }

        this.drawTextLines(graphics, 4, 14, 45, align, true, 8);
        if (this.textScroll > 0) {
            graphics.drawImage(this.scrollUpImage, 84, 4, Graphics.TOP | Graphics.LEFT);
        }

        // Five rows fit in the body, matching the scroll clamp in keyPressed.
        if (this.textScroll + 5 < this.textLines.size()) {
            graphics.drawImage(this.scrollDownImage, 84, 44, Graphics.TOP | Graphics.LEFT);
        }

        graphics.translate(-offsetX, -offsetY);
        int width = this.game.textIdWidth(20, false) + 5;
        graphics.setClip(96 - width, 57, width, 8);
        graphics.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 96, 65);
        this.game.setTextColor(65535);
        this.game.drawTextId(graphics, 20, 94, 65, Graphics.BOTTOM | Graphics.RIGHT, true);
    }

    /**
     * Draws textLines from textScroll on while the next row fits: row r fits when fontHeight + 2 +
     * r * lineHeight <= height, so with a font 8 pixels high, height 45 and lineHeight 8, rows 0
     * to 4 fit (10 + 32 = 42) and row 5 does not (50). The anchor is top combined with align, and
     * align HCENTER centres on x 48 instead of using x.
     */
    public void drawTextLines(Graphics graphics, int x, int y, int height, int align, boolean styled, int lineHeight) {
        int fontHeight = this.font.getHeight();
        int row = 0;
        int index = this.textScroll;

        while (index < this.textLines.size() && fontHeight + 2 + row * lineHeight <= height) {
            byte[] line = (byte[]) this.textLines.elementAt(index);
            // A line starting with -2 carries an icon id followed by its caption
            if (line[0] == -2) {
                Image icon = this.loadIcon(line[1]);
                byte[] text = new byte[line.length - 2];
                System.arraycopy(line, 2, text, 0, text.length);
                // Icon and caption, 8 pixels apart, are centred together on x 48: a 16-pixel
                // icon with a 40-pixel caption gives iconX = 48 - 64 / 2 = 16. The clip cuts
                // the icon 7 pixels above the end of the area.
                int iconX = 48 - (icon.getWidth() + 8 + this.game.textWidth(text, false)) / 2;
                graphics.setClip(iconX, y + row * lineHeight, 50, height - row * lineHeight - 7);
                graphics.drawImage(icon, iconX, y + row * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 96, 65);
                this.game.drawText(graphics, text, iconX + icon.getWidth() + 8, y + row * lineHeight, Graphics.TOP | Graphics.LEFT, styled);
            } else {
                int textX = x;
                if (align == Graphics.HCENTER) {
                    textX = 48;
                }

                this.game.drawText(graphics, line, textX, y + row * lineHeight, Graphics.TOP | align, styled);
            }

            ++row;
            ++index;
        }
    }

    /**
     * Returns to the splash with timer 120 and clears selection and scrolling, then starts the
     * loop thread, creating one only when none is stored.
     */
    public void start() {
        this.state = 0;
        this.timer = 120;
        this.selection = 0;
        this.textScroll = 0;
        this.itemScroll = 0;
        this.menuScroll = 0;
        if (gameThread == null) {
            gameThread = new Thread(this);
        }

        gameThread.start();
    }

    /**
     * Clearing gameThread ends run once its current frame finishes; the music is released first.
     */
    public void stop() {
        if (this.music != null) {
            this.music.release();
        }

        gameThread = null;
    }

    /**
     * serviceRepaints makes painting finish before the frame is timed, and the wait fills the rest
     * of 50 ms: a 20 ms frame waits 30 ms. An interrupt during the wait ends the loop through the
     * catch.
     */
    public void run() {
        int frameTime = 50;
        Thread thread = Thread.currentThread();

        try {
            while (thread == gameThread) {
                long startTime = System.currentTimeMillis();
                this.update();
                this.repaint();
                this.serviceRepaints();
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed < frameTime) {
                    synchronized (this) {
                        this.wait(frameTime - elapsed);
                    }
                }
            }
        } catch (InterruptedException e) {
        }

    }

    public void keyRepeated(int keyCode) {
        // Held keys repeat only on the menus and text screens, so lists scroll while a key is
        // held; the game's states see single presses.
        if (this.state == 1 || this.state == 6 || this.state == 2 || this.state == 3 || this.state == 4) {
            this.keyPressed(keyCode);
        }

    }

    public void keyPressed(int keyCode) {
        // Menus take keys only once timer is below 10. Game actions DOWN and UP move the
        // selection, clamped to the list, and scroll the 4-row or 2-row window by one when the
        // selection leaves it: in the main menu, moving to entry 4 with menuScroll 0 makes
        // menuScroll 1. FIRE or the left soft key activates; the right one leaves the level list.
        if ((this.state == 1 || this.state == 6) && this.timer < 10) {
            if (this.getGameAction(keyCode) == DOWN) {
                ++this.selection;
                if (this.state == 1) {
                    if (this.selection >= this.mainMenuIds.length) {
                        this.selection = this.mainMenuIds.length - 1;
                    }

                    if (this.selection > this.menuScroll + 4 - 1) {
                        ++this.menuScroll;
                    }
                } else if (this.state == 6) {
                    if (this.selection >= this.itemTextIds.length) {
                        this.selection = this.itemTextIds.length - 1;
                    }

                    if (this.selection > this.itemScroll + 2 - 1) {
                        ++this.itemScroll;
                    }
                }
            } else if (this.getGameAction(keyCode) == UP) {
                --this.selection;
                if (this.selection < 0) {
                    this.selection = 0;
                }

                if (this.selection < this.itemScroll && this.state == 6) {
                    --this.itemScroll;
                }

                if (this.selection < this.menuScroll && this.state == 1) {
                    --this.menuScroll;
                }
            } else if (this.getGameAction(keyCode) == FIRE || keyCode == KEY_SOFTKEY1) {
                if (this.state == 1) {
                    this.selectMenuItem(this.selection);
                } else if (this.state == 6 && this.selection < this.game.stats[17]) {
                    this.startLevel(this.selection);
                }
            } else if (keyCode == KEY_SOFTKEY2 && this.state == 6) {
                // Timer 10 makes updateMenu run its setup tick again and pick a new slide.
                this.state = 1;
                this.timer = 10;
                this.selection = 0;
                this.itemScroll = 0;
            }
        } else if (this.state == 2 || this.state == 3 || this.state == 4) {
            // On text screens the right soft key returns to the menu, and scrolling down is
            // clamped to size minus 5 and never below 0, so a list of 3 lines stays at 0.
            if (keyCode == KEY_SOFTKEY2) {
                this.state = 1;
                this.timer = 10;
            } else if (this.getGameAction(keyCode) == DOWN) {
                ++this.textScroll;
                if (this.textScroll > this.textLines.size() - 5) {
                    this.textScroll = this.textLines.size() - 5;
                    if (this.textScroll < 0) {
                        this.textScroll = 0;
                    }
                }
            } else if (this.getGameAction(keyCode) == UP) {
                --this.textScroll;
                if (this.textScroll < 0) {
                    this.textScroll = 0;
                }
            }
        } else if (this.state == 5 || this.state == 7 || this.state == 8) {
            this.handleKeyPressed(keyCode);
        }

    }

    protected void keyReleased(int keyCode) {
        // Key releases go only to the level (state 5).
        if (this.state == 5) {
            this.handleKeyReleased(keyCode);
        }

    }

    public abstract void handleKeyPressed(int keyCode);

    public abstract void handleKeyReleased(int keyCode);

    /**
     * Stores the 1-based level in LevelScreen.level and switches to loading state 7 with timer 0.
     * It drops the menu images; because scrollUpImage becomes null, updateMenu reloads them the
     * next time the main menu opens.
     */
    public void startLevel(int index) {
        LevelScreen.level = index + 1;
        this.state = 7;
        this.timer = 0;
        menuBackground = null;
        panelImage = null;

        for (int i = 0; i < this.itemImages.length; ++i) {
            this.itemImages[i] = null;
        }

        this.emptyItemImage = null;
        this.scrollUpImage = null;
        this.scrollDownImage = null;
        this.music.stop();
    }

    public void selectMenuItem(int index) {
        // Position 0 opens the level list at startSelection, with itemScroll pulled back until the
        // two-row window ends by entry 11 (the length of itemTextIds): startSelection 10 gives
        // itemScroll 9. Position 1 toggles sound, swaps the label, applies it to the music and
        // saves; 2 to 4 open the stats, help and about screens; 5 enters state 9, whose next
        // update quits.
        if (index == 0) {
            this.state = 6;
            this.timer = 10;
            this.selection = this.startSelection;
            this.itemScroll = this.selection;

            while (this.itemScroll + 2 > 11) {
                --this.itemScroll;
            }
        } else {
            if (index == 1) {
                if (this.game.soundOn) {
                    this.game.soundOn = false;
                    this.mainMenuIds[1] = 3;
                } else {
                    this.game.soundOn = true;
                    this.mainMenuIds[1] = 4;
                }

                this.syncMusic();
                this.game.saveSettings();
            } else if (index == 2) {
                this.state = 2;
                this.timer = 10;
            } else if (index == 3) {
                this.state = 3;
                this.timer = 10;
            } else if (index == 4) {
                this.state = 4;
                this.timer = 10;
            } else if (index == 5) {
                this.state = 9;
                this.timer = 0;
            }

        }
    }

    /**
     * The -200 position makes dx and dy nonzero on the next drawMap, so every visible tile is
     * redrawn into a fresh 96 * 49 = 4704 pixel cache.
     */
    public void resetScreenBuffer() {
        lastCameraX = -200;
        lastCameraY = -200;
        this.screenPixels = new short[4704];
    }

    // Shifts the cached screen by the camera movement and redraws only the newly exposed tiles
    public void drawMap(Graphics graphics, int x, int y, int width, int height) {
        if (this.tileMap != null) {
            int cameraX = this.viewport.left;
            int cameraY = this.viewport.top;
            // dx and dy are how far the old picture must shift: a camera moving 8 pixels right
            // gives dx -8, moving the cached pixels 8 to the left.
            int dx = lastCameraX - cameraX;
            int dy = lastCameraY - cameraY;
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            // The cached frame is blitted shifted, leaving an uncovered strip where tiles must be
            // redrawn.
            directGraphics.drawPixels(this.screenPixels, false, 0, 96, dx, dy, 96, 49, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            int firstCol;
            int lastCol;
            int firstRow;
            // For a horizontal move, width / 16 + 1 columns start at the camera's column. When the
            // camera moved right (dx < 0), firstCol skips ahead by (width + dx) / 16 to the
            // exposed columns; when it moved left, lastCol = (cameraX + dx) / 16 + 1, so cameraX
            // 32 after 40 gives dx 8 and columns 2 to 3. After resetScreenBuffer with cameraX 0
            // and width 96, (96 - 200) / 16 = -6 clamps to 0 and every column is drawn.
            if (dx != 0) {
                firstCol = cameraX / 16;
                lastCol = width / 16 + 1 + firstCol;
                if (dx < 0) {
                    firstCol += (width + dx) / 16;
                } else {
                    lastCol = (cameraX + dx) / 16 + 1;
                }

                firstRow = cameraY / 16;
                int lastRow = height / 16 + 1 + firstRow;
                // Clamped to the array bounds so no index past the map is read.
                if (lastCol >= this.tileMap.length) {
                    lastCol = this.tileMap.length - 1;
                }

                if (lastRow >= this.tileMap[0].length) {
                    lastRow = this.tileMap[0].length - 1;
                }

                if (firstCol < 0) {
                    firstCol = 0;
                }

                if (firstRow < 0) {
                    firstRow = 0;
                }

                for (int row = firstRow; row <= lastRow; ++row) {
                    for (int col = firstCol; col <= lastCol; ++col) {
                        // Each tile is copied from offset 256 * id in tilePixels and placed
                        // relative to the camera only.
                        directGraphics.drawPixels(this.tilePixels, false, 256 * this.tileMap[col][row], 16, col * 16 - cameraX, row * 16 - cameraY, 16, 16, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                }
            }

            // The same for rows on a vertical move; a diagonal move redraws both strips, the
            // corner twice.
            if (dy != 0) {
                firstCol = cameraX / 16;
                lastCol = width / 16 + 1 + firstCol;
                firstRow = cameraY / 16;
                int lastRow = height / 16 + 1 + firstRow;
                if (dy < 0) {
                    firstRow += (height + dy) / 16;
                } else {
                    lastRow = (cameraY + dy) / 16 + 1;
                }

                if (lastCol >= this.tileMap.length) {
                    lastCol = this.tileMap.length - 1;
                }

                if (lastRow >= this.tileMap[0].length) {
                    lastRow = this.tileMap[0].length - 1;
                }

                if (firstCol < 0) {
                    firstCol = 0;
                }

                if (firstRow < 0) {
                    firstRow = 0;
                }

                for (int row = firstRow; row <= lastRow; ++row) {
                    for (int col = firstCol; col <= lastCol; ++col) {
                        directGraphics.drawPixels(this.tilePixels, false, 256 * this.tileMap[col][row], 16, col * 16 - cameraX, row * 16 - cameraY, 16, 16, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                }
            }

            // Saves the camera and reads the composed 96 by 49 map back into the cache, so the
            // next call only has to shift it.
            lastCameraX = cameraX;
            lastCameraY = cameraY;
            directGraphics.getPixels(this.screenPixels, 0, 96, 0, 0, 96, 49, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    public void update() {
        if (this.state == 0) {
            this.updateSplash();
        } else if (this.state == 1 || this.state == 6) {
            this.updateMenu();
        } else if (this.state == 2 || this.state == 3 || this.state == 4) {
            this.updateInfo();
        } else if (this.state == 5) {
            this.updateGame();
        } else if (this.state == 7) {
            this.updateLoading();
        } else if (this.state == 8) {
            this.updateResult();
        } else if (this.state == 9 && this.timer >= 0) {
            --this.timer;
            this.stop();
            this.game.quit();
        }

    }

    public abstract void updateGame();

    public void updateSplash() {
        // At 60 the intro picture is dropped for the logo and timer jumps to 1, so the logo shows
        // for two ticks (1, then 0) before the menu opens with timer 10.
        if (this.timer == 60) {
            introImage = null;

            try {
                logoImage = this.game.loadImage(3);
            } catch (Exception e) {
            }

            this.timer = 1;
        } else if (this.timer > 0) {
            --this.timer;
        } else if (this.timer == 0) {
            logoImage = null;
            this.state = 1;
            this.timer = 10;
        }

    }

    public void updateMenu() {
        // On the setup tick the menu images load once (skipped while scrollUpImage is set), a
        // failure leaving the rest null, and the music follows the sound setting. Both menus then
        // pick a slide direction, and timer runs from 9 down to 0 for the animation.
        if (this.timer == 10) {
            if (this.state == 1) {
                try {
                    logoImage = null;
                    if (scrollUpImage == null) {
                        this.loadIcon(99);
                        scrollUpImage = this.game.loadImage(4);
                        scrollDownImage = this.game.loadImage(5);
                        menuBackground = this.game.loadImage(6);
                        panelImage = this.game.loadImage(7);
                        this.emptyItemImage = this.game.loadImage(8);

                        for (int i = 0; i < this.itemImages.length; ++i) {
                            this.itemImages[i] = this.game.loadImage(9 + i);
                        }
                    }
                } catch (Exception e) {
                }

                this.syncMusic();
            }

            this.slideDirection = Game.random(4);
            --this.timer;
        } else if (this.timer > 0) {
            --this.timer;
        }

    }

    public void syncMusic() {
        // Plays the music when sound is on and it is not playing, stops it when sound is off;
        // sound on while it plays does nothing.
        if (this.game.soundOn && this.music.getState() != Sound.SOUND_PLAYING) {
            try {
                this.music.play(0);
            } catch (Exception e) {
            }
        } else if (!this.game.soundOn) {
            this.music.stop();
        }

    }

    public void updateInfo() {
        // On the setup tick builds textLines and picks a slide. The stats screen starts with a
        // cleared heading and the summary, then adds each label with game.stats at the same index,
        // entry 16 with "%" added, so a value of 75 shows "75%".
        if (this.timer == 10) {
            this.slideDirection = Game.random(4);
            if (this.state == 2) {
                this.addTextId(this.infoTextIds[0], true, 82, true, false);
                this.wrapText(this.game.toText(this.game.statsSummary()), true, 82, false, false);

                for (int i = 1; i < this.infoTextIds.length; ++i) {
                    this.addTextId(this.infoTextIds[i], true, 82, false, true);
                    String value = "" + this.game.stats[i];
                    if (i == 16) {
                        value = value + "%";
                    }

                    this.wrapText(this.game.toText(value), true, 82, false, false);
                }
            } else if (this.state == 3) {
                this.addTextId(this.helpTextIds[0], true, 82, true, false);

                for (int i = 1; i < this.helpTextIds.length; ++i) {
                    this.addTextId(this.helpTextIds[i], true, 82, false, true);
                }
            } else if (this.state == 4) {
                // The about text joins text 15, the version in parentheses, text 16, and either
                // text 17 with the upper-cased owner name and a full stop or text 18 when no owner
                // is set, wrapped as one paragraph.
                byte[] about = this.game.concat(this.game.getText(15), this.game.toText(" (" + this.game.version + ") "));
                about = this.game.concat(about, this.game.getText(16));
                byte[] owner = null;
                if (this.game.ownerName != null) {
                    owner = this.game.concat(this.game.getText(17), this.game.toText(this.game.ownerName.toUpperCase() + "."));
                } else {
                    owner = this.game.getText(18);
                }

                about = this.game.concat(about, owner);
                this.wrapText(about, true, 82, true, false);
            }

            --this.timer;
        } else if (this.timer > 0) {
            --this.timer;
        }

    }

    public void addTextId(int id, boolean styled, int maxWidth, boolean clear, boolean spaced) {
        this.wrapText(this.game.getText(id), styled, maxWidth, clear, spaced);
    }

    // Splits the -1 terminated text into lines no wider than maxWidth
    public void wrapText(byte[] text, boolean styled, int maxWidth, boolean clear, boolean spaced) {
        int remaining = 0;
        // clear empties the list and resets scrolling; otherwise spaced first adds a two-byte
        // separator line so entries stand apart.
        if (clear) {
            this.textLines.removeAllElements();
            this.textScroll = 0;
        } else if (spaced) {
            this.textLines.addElement(new byte[]{53, -1});
        }

        // Works on a copy; icon lines (first byte -2) are stored whole.
        byte[] rest = new byte[text.length];
        System.arraycopy(text, 0, rest, 0, text.length);
        if (rest[0] == -2) {
            this.textLines.addElement(rest);
        } else {
            remaining = rest.length;

            // Each pass grows count while game.prefix(rest, count) is narrower than maxWidth and
            // shorter than remaining, then drops the last byte if the result is too wide. rest is
            // rebuilt from the last remaining bytes of text plus a -1 end marker: a 30-byte text
            // with a 12-byte first line leaves remaining 18 and rest holding bytes 12 to 29 then
            // -1.
            while (remaining > 0) {
                int count = 1;

                byte[] line;
                for (line = this.game.prefix(rest, count); this.game.textWidth(line, styled) < maxWidth && line.length < remaining; line = this.game.prefix(rest, count)) {
                    ++count;
                }

                if (this.game.textWidth(line, styled) > maxWidth) {
                    line = this.game.prefix(rest, count - 1);
                }

                this.textLines.addElement(line);
                remaining -= line.length;
                rest = new byte[remaining + 1];
                System.arraycopy(text, text.length - remaining, rest, 0, remaining);
                rest[remaining] = -1;
            }

        }
    }

    public void loadMap(int level) {
        int width = 0;
        int height = 0;
        int kind = 0;

        try {
            // Numbers stored in two bytes are read as first * 128 + second, so bytes 1 and 10 give
            // 138. The layout is width, height, the tiles column by column, the start point and
            // direction, the object count, then the objects. An exception stops reading and skips
            // closeResource, keeping whatever was already read.
            this.game.openResource(92 + level - 1);
            InputStream in = this.game.resourceStream;
            width = 128 * in.read() + in.read();
            height = 128 * in.read() + in.read();
            this.tileMap = new int[width][height];

            for (int col = 0; col < width; ++col) {
                for (int row = 0; row < height; ++row) {
                    this.tileMap[col][row] = in.read();
                }
            }

            int startX = 128 * in.read() + in.read();
            int startY = 128 * in.read() + in.read();
            int direction = in.read();
            // The direction says which corner of the viewport the start point is: 0 top-left, 1
            // bottom-left, 2 bottom-right, 3 top-right.
            if (direction == 0) {
                this.viewport.set(startX, startY, startX + 96, startY + 49);
            } else if (direction == 1) {
                this.viewport.set(startX, startY - 49, startX + 96, startY);
            } else if (direction == 2) {
                this.viewport.set(startX - 96, startY - 49, startX, startY);
            } else if (direction == 3) {
                this.viewport.set(startX - 96, startY, startX, startY + 49);
            }

            int objectCount = 128 * in.read() + in.read();

            for (int i = 0; i < objectCount; ++i) {
                int objX = 128 * in.read() + in.read();
                int objY = 128 * in.read() + in.read();
                // Each object has x, y, kind, width and height, then a count and that many
                // two-byte ids collected in object.ids.
                kind = in.read();
                int objWidth = in.read();
                int objHeight = in.read();
                SceneObject object = new SceneObject(objX, objY, objX + objWidth, objY + objHeight, kind);
                if (object.kind == 0) {
                    // Kind 0 also places Hero.instance, whose right and bottom edges are one less
                    // than the object's.
                    Hero.instance.set(objX, objY, objX + objWidth - 1, objY + objHeight - 1);
                }

                int idCount = in.read();

                for (int k = 0; k < idCount; ++k) {
                    int id = 128 * in.read() + in.read();
                    object.ids.addElement(new Integer(id));
                }

                // Objects already in mapObjects stay; this only appends.
                this.mapObjects.addElement(object);
            }

            this.game.closeResource();
        } catch (Exception e) {
        }

    }

    public int tileAt(int x, int y) {
        // Pixels outside the map, including 0 on either axis, give -1; inside, the pixel is
        // divided by 16 to find the tile.
        if (x > 0 && x < this.tileMap.length * 16 && y > 0 && y < 16 * this.tileMap[0].length) {
            int col = x / 16;
            int row = y / 16;
            return this.tileMap[col][row];
        } else {
            return -1;
        }
    }

    /**
     * Steps one pixel at a time (0 down, 1 up, 2 left, 3 right) until the tile changes, the map
     * ends or maxSteps is reached, counting the step onto the first different tile: starting on A
     * with A, A, B beyond returns 3. A start outside the map returns 0.
     */
    public int countSameTiles(int direction, int x, int y, int maxSteps) {
        int tile = this.tileAt(x, y);
        if (tile == -1) {
            return 0;
        } else {
            int previous = tile;

            int count;
            for (count = 0; tile != -1 && previous == tile && count < maxSteps; ++count) {
                if (direction == 0) {
                    y++;
                } else if (direction == 1) {
                    y--;
                } else if (direction == 2) {
                    x--;
                } else if (direction == 3) {
                    x++;
                }

                previous = tile;
                tile = this.tileAt(x, y);
            }

            return count;
        }
    }
}
