// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.client.renderer;

/** Holds what the next frame draws; the mod only sets whether the HUD is hidden. */
public class GameRenderer {
    private final GameRenderState state = new GameRenderState();

    public GameRenderState gameRenderState() {
        return state;
    }

    public static class GameRenderState {
        public final GuiRenderState guiRenderState = new GuiRenderState();
    }

    public static class GuiRenderState {
        public boolean isHudHidden = false;
    }
}
