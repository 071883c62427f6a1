// Small working replacement for the Nokia UI API's DirectGraphics (no registry serves it),
// built on MIDP 2.0 Graphics: 4444 ARGB pixels with flips and rotations, and triangles.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Flips first, then turns the picture counter-clockwise by the rotation in degrees
     * (manipulation without the flip bits); 90 and 270 draw a height x width picture.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        // The format argument is never read, so every array is taken as 4444 ARGB, while Nokia's
        // drawPixels honours the format it is given.
        int rotation = manipulation & 0x0FFF;
        boolean turned = rotation == 90 || rotation == 270;
        int outW = turned ? height : width;
        int[] argb = new int[width * height];
        for (int sy = 0; sy < height; sy++) {
            for (int sx = 0; sx < width; sx++) {
                int p = pixels[offset + sy * scanlength + sx] & 0xFFFF;
                int a = transparency ? ((p >> 12) & 0xF) * 0x11 : 0xFF;
                int fx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - sx : sx;
                int fy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - sy : sy;
                int dx = fx;
                int dy = fy;
                if (rotation == 90) {
                    dx = fy;
                    dy = width - 1 - fx;
                } else if (rotation == 180) {
                    dx = width - 1 - fx;
                    dy = height - 1 - fy;
                } else if (rotation == 270) {
                    dx = height - 1 - fy;
                    dy = fx;
                }
                argb[dy * outW + dx] = (a << 24) | (((p >> 8) & 0xF) * 0x110000)
                        | (((p >> 4) & 0xF) * 0x1100) | ((p & 0xF) * 0x11);
            }
        }
        Image image = Image.createRGBImage(argb, outW, turned ? width : height, transparency);
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads back the picture this Graphics draws on and packs each pixel as 4444 ARGB.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y,
                          int width, int height, int format) {
        int[] argb = new int[width * height];
        ((DisplayGraphics) g).getImage().getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) (((c >>> 28) << 12)
                        | (((c >> 20) & 0xF) << 8) | (((c >> 12) & 0xF) << 4) | ((c >> 4) & 0xF));
            }
        }
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        // Alpha is dropped here, so the triangle is always opaque, whereas Nokia's DirectGraphics
        // blends using the colour's alpha.
        g.setColor(argbColor & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        g.setColor(argbColor & 0xFFFFFF);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
    }
}
