// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.client;

/** Frame timing handed to HUD elements; the mod does not read it. */
public class DeltaTracker {
}
