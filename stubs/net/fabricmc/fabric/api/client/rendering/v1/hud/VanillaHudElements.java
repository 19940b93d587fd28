// Stand-in for the Fabric loader and Fabric API (not served here): only what the mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;

import net.minecraft.resources.Identifier;

/** The game's own HUD elements, in the order the game draws them. */
public final class VanillaHudElements {
    public static final Identifier MISC_OVERLAYS = Identifier.withDefaultNamespace("misc_overlays");
    public static final Identifier CROSSHAIR = Identifier.withDefaultNamespace("crosshair");
    public static final Identifier HOTBAR = Identifier.withDefaultNamespace("hotbar");
    public static final Identifier CHAT = Identifier.withDefaultNamespace("chat");
    public static final Identifier SUBTITLES = Identifier.withDefaultNamespace("subtitles");

    static final List<Identifier> ORDER = List.of(MISC_OVERLAYS, CROSSHAIR, HOTBAR, CHAT, SUBTITLES);

    private VanillaHudElements() {}
}
