// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A full-window screen. As in the game: it hands clicks and typing to its widgets, Escape calls
 * onClose, and onClose closes to no screen.
 */
public abstract class Screen {
    protected final Component title;
    protected final Minecraft minecraft = Minecraft.getInstance();
    protected final Font font = minecraft.font;
    public int width;
    public int height;
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called when the screen opens and when the window is resized: the widgets are built anew. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        children.clear();
        focused = null;
        init();
    }

    protected void init() {}

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
        for (AbstractWidget widget : children) widget.extractRenderState(guiGraphics, mouseX, mouseY, delta);
    }

    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        if (focused != null) focused.setFocused(false);
        focused = null;
        for (AbstractWidget widget : children) {
            if (widget.mouseClicked(click, doubled)) {
                focused = widget;
                widget.setFocused(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Drags, releases and scrolls reach no widget in this stub; the game's screen passes them on
     * to its children.
     */
    public boolean mouseDragged(MouseButtonEvent click, double offsetX, double offsetY) {
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent click) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    public boolean keyPressed(KeyEvent input) {
        // Escape always closes here; the game's screen first asks shouldCloseOnEsc and also moves
        // focus with Tab.
        if (input.isEscape()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(input);
    }

    public boolean charTyped(char character) {
        return focused != null && focused.charTyped(character);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }
}
