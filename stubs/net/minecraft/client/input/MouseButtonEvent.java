// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.client.input;

/** A mouse button at GUI-scaled coordinates; buttons are numbered 1 left, 2 middle, 3 right. */
public record MouseButtonEvent(double x, double y, int button) {
}
