/*
 * The MIDlet. It starts the game's screen and holds what the screens share: the resources, files
 * numbered by id under /res, among them the texts (resource 1, a line an id); the font and colour
 * that draw the texts; the sound setting and the stats, which a record store keeps between runs.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet {
    /**
     * The characters of a text by their number: 53 is the space. In a text -1 ends it, and a
     * first byte -2 makes it an icon line whose next byte is the icon.
     */
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?%()'-+/\"&=# ";
    private static Random randomizer = new Random();
    public boolean soundOn = true;
    /**
     * 0 the seconds played; 1 to 16 the rows of the stats screen, 16 the percentage done; 17 the
     * number of levels unlocked.
     */
    public int[] stats = new int[18];
    public String version = null;
    public String ownerName = null;
    public InputStream resourceStream = null;
    private String texts = null;
    /**
     * Styled text is drawn in this font; plain text in the Graphics' own, measured by the default
     * font.
     */
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private int textColor = 0;
    private GameScreen screen = null;

    public void startApp() {
        if (screen == null) {
            stats[17] = 1;
            loadSettings();
            version = getAppProperty("MIDlet-Version");
            ownerName = getAppProperty("Owner-Name");
            try {
                texts = new String(loadBytes(1));
            } catch (IOException e) {
            }
            screen = new LevelScreen(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        screen.stop();
        saveSettings();
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public static int random(int n) {
        return randomizer.nextInt(n);
    }

    public void openResource(int id) {
        resourceStream = getClass().getResourceAsStream("/res/" + id);
    }

    public void closeResource() throws IOException {
        resourceStream.close();
    }

    public byte[] loadBytes(int id) throws IOException {
        openResource(id);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n = resourceStream.read(buffer); n > 0; n = resourceStream.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        closeResource();
        return bytes.toByteArray();
    }

    public Image loadImage(int id) throws IOException {
        return Image.createImage("/res/" + id);
    }

    /**
     * Reads a picture 16 pixels wide, its tiles one under the other, into 16-bit ARGB 4444
     * pixels: tile n starts at 256 * n.
     */
    public short[] createTileSet(byte[] data) {
        Image tiles = Image.createImage(data, 0, data.length);
        Image copy = Image.createImage(16, tiles.getHeight());
        Graphics graphics = copy.getGraphics();
        graphics.drawImage(tiles, 0, 0, Graphics.TOP | Graphics.LEFT);
        short[] pixels = new short[16 * tiles.getHeight()];
        DirectUtils.getDirectGraphics(graphics).getPixels(pixels, 0, 16, 0, 0, 16, tiles.getHeight(), DirectGraphics.TYPE_USHORT_4444_ARGB);
        return pixels;
    }

    /**
     * Called when a level's data is dropped: nothing is cached, so it only frees memory.
     */
    public void resetLevelCache() {
        flushCache();
    }

    public void flushCache() {
        System.gc();
    }

    /**
     * A line of resource 1; a line "*n caption" is an icon line with icon n.
     */
    public byte[] getText(int id) {
        int start = 0;
        for (int i = 0; i < id; i++) {
            start = texts.indexOf('\n', start) + 1;
        }
        String line = texts.substring(start, texts.indexOf('\n', start));
        if (line.startsWith("*")) {
            return concat(new byte[] {-2, (byte) (line.charAt(1) - '0'), -1}, toText(line.substring(3)));
        }
        return toText(line);
    }

    /**
     * Characters missing from the table become spaces.
     */
    public byte[] toText(String string) {
        byte[] text = new byte[string.length() + 1];
        for (int i = 0; i < string.length(); i++) {
            int index = CHARACTERS.indexOf(string.charAt(i));
            text[i] = (byte) (index < 0 ? 53 : index);
        }
        text[string.length()] = -1;
        return text;
    }

    public byte[] concat(byte[] a, byte[] b) {
        int length = 0;
        while (a[length] != -1) {
            length++;
        }
        byte[] text = new byte[length + b.length];
        System.arraycopy(a, 0, text, 0, length);
        System.arraycopy(b, 0, text, length, b.length);
        return text;
    }

    public byte[] prefix(byte[] text, int n) {
        byte[] line = new byte[n];
        System.arraycopy(text, 0, line, 0, n);
        return line;
    }

    private String characters(byte[] text) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length && text[i] != -1; i++) {
            buffer.append(CHARACTERS.charAt(text[i]));
        }
        return buffer.toString();
    }

    public int textWidth(byte[] text, boolean styled) {
        return (styled ? font : Font.getDefaultFont()).stringWidth(characters(text));
    }

    public int textIdWidth(int id, boolean styled) {
        return textWidth(getText(id), styled);
    }

    public void drawText(Graphics graphics, byte[] text, int x, int y, int anchor, boolean styled) {
        if (styled) {
            graphics.setFont(font);
        }
        graphics.setColor(textColor);
        graphics.drawString(characters(text), x, y, anchor);
    }

    public void drawTextId(Graphics graphics, int id, int x, int y, int anchor, boolean styled) {
        drawText(graphics, getText(id), x, y, anchor, styled);
    }

    /**
     * Takes a colour in ARGB 4444, as DirectGraphics does.
     */
    public void setTextColor(int colour) {
        textColor = ((colour & 0xF00) << 8 | (colour & 0xF0) << 4 | colour & 0xF) * 0x11;
    }

    /**
     * The time played, as hours:minutes:seconds.
     */
    public String statsSummary() {
        int seconds = stats[0];
        return seconds / 3600 + ":" + seconds / 600 % 6 + seconds / 60 % 10 + ":" + seconds / 10 % 6 + seconds % 10;
    }

    public void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(soundOn);
            for (int i = 0; i < stats.length; i++) {
                out.writeInt(stats[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                soundOn = in.readBoolean();
                for (int i = 0; i < stats.length; i++) {
                    stats[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
