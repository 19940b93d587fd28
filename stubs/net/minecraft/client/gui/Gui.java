// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The in-game interface: the open screen and the chat, which the host prints. */
public class Gui {
    private final Minecraft minecraft;
    private volatile Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Opening a screen lets go of held key mappings and lays the screen out for the window. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        this.screen = screen;
        if (screen != null) {
            KeyMapping.releaseAll();
            screen.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
        if (old != screen) {
            minecraft.out.println("[SCREEN] " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        }
    }

    /** A chat line, printed as plain text without its colour codes. */
    public void chat(Component message) {
        for (String line : message.getString().replaceAll("§.", "").split("\n")) {
            minecraft.out.println("[CHAT] " + line);
        }
    }
}
