// Stand-in for the game client (not served here): only what the mod calls.
package com.mojang.blaze3d.platform.cursor;

/** A mouse pointer shape. */
public record CursorType(String name) {
}
