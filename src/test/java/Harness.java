import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, with the built descriptor. Each test starts
 * it anew; the game's own thread is then stopped and the test steps it as that thread does
 * (update, then paint), painting into a 96 by 65 picture.
 */
public abstract class Harness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int WHITE = 0xFFFFFF, BLACK = 0, INTRO = 0x3366CC, LOGO = 0x993300, ARROW = 0xFFFF00, BACKGROUND = 0x003366,
            PANEL = 0x336699, LOCKED = 0x888888, GAME_OVER = 0xCC3333, END = 0xFFCC00, PREVIEW = 0x669966, LIVES = 0xFF0000, KEY = 0xFFFF00;
    static Game game;
    static LevelScreen screen;
    static Image picture;
    static char[] characters = new char[54];

    @BeforeClass
    public static void boot() {
        if (picture != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/game.jad", "Game"});
        picture = Image.createImage(96, 65);
    }

    /**
     * Ends the running game, which saves its settings, and starts a new one, with the saved
     * settings or with none.
     */
    static void restart(boolean keepSettings) throws Exception {
        if (game != null && MIDletBridge.getCurrentMIDlet() == game) {
            game.quit();
        }
        if (!keepSettings && RecordStore.listRecordStores() != null) {
            RecordStore.deleteRecordStore("settings");
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        game = (Game) MIDletBridge.getCurrentMIDlet();
        while (Display.getDisplay(game).getCurrent() == null) {
            Thread.sleep(10);
        }
        screen = (LevelScreen) Display.getDisplay(game).getCurrent();
        while (screen.timer == 120) {
            Thread.sleep(10);
        }
        screen.stop();
        Thread.sleep(100);
        for (char c = ' '; c <= 'Z'; c++) {
            int index = game.toText("" + c)[0];
            if (characters[index] == 0) {
                characters[index] = c;
            }
        }
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            screen.update();
            screen.paint(picture.getGraphics());
        }
    }

    static void press(int key) {
        screen.keyPressed(key);
        tick(1);
        screen.keyReleased(key);
    }

    static int pixel(int x, int y) {
        int[] argb = new int[1];
        picture.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xFFFFFF;
    }

    /**
     * The screen's text lines joined, as the game's characters.
     */
    static String shown() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < screen.textLines.size(); i++) {
            byte[] line = (byte[]) screen.textLines.elementAt(i);
            for (int k = line[0] == -2 ? 2 : 0; k < line.length && line[k] != -1; k++) {
                text.append(characters[line[k]]);
            }
        }
        return text.toString();
    }

    static void toMenu() throws Exception {
        restart(false);
        while (screen.state != 1 || screen.timer > 0) {
            tick(1);
        }
    }

    static void open(int entry) {
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
        tick(10);
    }
}
