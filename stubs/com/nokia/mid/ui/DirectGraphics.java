/*
 * Stand-in for DirectGraphics of Nokia's UI API, which no registry serves, with the calls the
 * game makes: images drawn as they are or mirrored (manipulation 8192), and pixels in format 4444
 * (16-bit ARGB, 4 bits each) drawn onto the Graphics and read back from the image it paints,
 * minding its translation. Each 4-bit value v stands for the 8-bit value v * 17, so pixels read
 * back are the ones drawn.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int TYPE_USHORT_4444_ARGB = 4444;
    private Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            int pixel = pixels[offset + i / width * scanlength + i % width];
            argb[i] = (pixel & 0xF000) * 0x11000 | (pixel & 0xF00) * 0x1100 | (pixel & 0xF0) * 0x110 | (pixel & 0xF) * 0x11;
        }
        graphics.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        int[] argb = new int[width * height];
        ((DisplayGraphics) graphics).getImage().getRGB(argb, 0, width, x + graphics.getTranslateX(), y + graphics.getTranslateY(), width, height);
        for (int i = 0; i < argb.length; i++) {
            int pixel = argb[i];
            pixels[offset + i / width * scanlength + i % width] = (short) (pixel >>> 16 & 0xF000 | pixel >>> 12 & 0xF00 | pixel >>> 8 & 0xF0 | pixel >>> 4 & 0xF);
        }
    }
}
