// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** A decoded image; pixels are read as ABGR ints (red in the low byte), as the game stores them. */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] abgr;

    private NativeImage(int width, int height, int[] abgr) {
        this.width = width;
        this.height = height;
        this.abgr = abgr;
    }

    /** Decodes a PNG (or any ImageIO format) from the stream and closes it. */
    public static NativeImage read(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            BufferedImage image = ImageIO.read(in);
            if (image == null) {
                throw new IOException("Not an image");
            }
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = image.getRGB(x, y);
                    // ARGB to ABGR: swap the red and blue bytes.
                    pixels[y * width + x] = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
                }
            }
            return new NativeImage(width, height, pixels);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        return abgr[y * width + x];
    }

    @Override
    public void close() {
    }
}
