// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.network.chat;

/** How text looks; only its colour is kept. */
public record Style(Integer color) {
    public static final Style EMPTY = new Style(null);

    public Style withColor(int color) {
        return new Style(color);
    }
}
