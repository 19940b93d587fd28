// Stand-in for the game client (not served here): only what the mod calls.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

/** The game window: pixel size, GUI-scaled size (GUI scale 2) and the pointer shape. */
public class Window {
    public static final int GUI_SCALE = 2;
    private int guiScaledWidth;
    private int guiScaledHeight;
    private CursorType cursor = CursorTypes.ARROW;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        setGuiScaledSize(guiScaledWidth, guiScaledHeight);
    }

    public void setGuiScaledSize(int width, int height) {
        this.guiScaledWidth = width;
        this.guiScaledHeight = height;
    }

    public int getGuiScaledWidth() { return guiScaledWidth; }
    public int getGuiScaledHeight() { return guiScaledHeight; }
    public int getWidth() { return guiScaledWidth * GUI_SCALE; }
    public int getHeight() { return guiScaledHeight * GUI_SCALE; }

    public void selectCursor(CursorType cursor) {
        this.cursor = cursor;
    }
}
