// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.client.input;

/** A mouse button at GUI-scaled coordinates, with its GLFW number: 0 left, 1 right, 2 middle. */
public record MouseButtonEvent(double x, double y, int button) {
}
