// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A rectangle on a screen that can be drawn, clicked and focused. */
public abstract class AbstractWidget {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** The left button (0) inside the widget clicks it. */
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // The game's widget also requires being active and visible and plays a click sound; this
        // stub checks only the left button and the bounds.
        if (click.button() != 0 || !isMouseOver(click.x(), click.y())) return false;
        onClick(click);
        return true;
    }

    protected void onClick(MouseButtonEvent click) {}

    public boolean keyPressed(KeyEvent input) {
        return false;
    }

    public boolean charTyped(char character) {
        return false;
    }

    public abstract void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta);
}
