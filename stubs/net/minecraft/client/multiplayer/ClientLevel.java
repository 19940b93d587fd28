// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.client.multiplayer;

/** The world the player is in; only its presence matters to the mod. */
public class ClientLevel {
}
