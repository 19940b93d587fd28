// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The player in the world; system messages go to the chat. */
public class LocalPlayer {
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.chat(message);
    }
}
