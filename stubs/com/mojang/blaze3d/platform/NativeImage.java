// Stand-in for the game client (not served here): only what the mod calls.
package com.mojang.blaze3d.platform;

/** Pixels of a texture, one int per pixel in ABGR order. */
public class NativeImage {
    private final int width;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public void setPixelABGR(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }

    public void setPixel(int x, int y, int color) {
        pixels[y * width + x] = color;
    }
}
