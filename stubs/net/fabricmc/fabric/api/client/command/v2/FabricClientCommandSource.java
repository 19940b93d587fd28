// Stand-in for the Fabric loader and Fabric API (not served here): only what the mod calls.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Who ran a client command: the local player; feedback goes to the chat. */
public class FabricClientCommandSource {
    public void sendFeedback(Component message) {
        Minecraft.getInstance().gui.chat(message);
    }
}
