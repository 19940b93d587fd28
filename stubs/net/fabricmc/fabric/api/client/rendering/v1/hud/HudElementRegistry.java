// Stand-in for Fabric API (not served here): only what the mod calls, and the drawing order the
// host walks through each frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, List<HudElement>> BEFORE = new LinkedHashMap<>();
    private static final Map<Identifier, List<HudElement>> AFTER = new LinkedHashMap<>();

    private HudElementRegistry() {}

    public static void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        BEFORE.computeIfAbsent(beforeThis, k -> new ArrayList<>()).add(element);
    }

    public static void attachElementAfter(Identifier afterThis, Identifier id, HudElement element) {
        AFTER.computeIfAbsent(afterThis, k -> new ArrayList<>()).add(element);
    }

    /** Draws the vanilla elements in order, each with the mods' elements attached around it. */
    public static void renderAll(GuiGraphicsExtractor context, DeltaTracker tickCounter, Map<Identifier, HudElement> vanilla) {
        for (Identifier id : VanillaHudElements.ORDER) {
            BEFORE.getOrDefault(id, List.of()).forEach(e -> e.render(context, tickCounter));
            vanilla.getOrDefault(id, (c, t) -> {}).render(context, tickCounter);
            AFTER.getOrDefault(id, List.of()).forEach(e -> e.render(context, tickCounter));
        }
    }
}
