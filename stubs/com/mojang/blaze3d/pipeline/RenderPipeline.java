// Stand-in for the game client (not served here): only what the mod calls.
package com.mojang.blaze3d.pipeline;

/** Names how a draw call is rendered; the console host only prints draw calls. */
public record RenderPipeline(String name) {
}
