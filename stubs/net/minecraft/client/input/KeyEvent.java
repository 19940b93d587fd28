// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.client.input;

/** A key press handed to a screen. */
public record KeyEvent(int key, int scancode, int modifiers) {
    public static final int ESCAPE = 256;

    public boolean isEscape() {
        return key == ESCAPE;
    }
}
