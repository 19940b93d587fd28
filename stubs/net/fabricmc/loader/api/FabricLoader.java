// Stand-in for the Fabric loader (not served here): it finds every fabric.mod.json on the class
// path and creates and calls the entrypoints it names, as the real loader does.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.client.Minecraft;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Minecraft.getInstance().gameDirectory.toPath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    /** Creates each mod's "main" entrypoints, then each mod's "client" ones, and calls them. */
    public void loadMods() throws Exception {
        var mods = Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"));
        for (String kind : new String[]{"main", "client"}) {
            for (URL mod : mods) {
                JsonObject json;
                try (var reader = new InputStreamReader(mod.openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                }
                JsonObject entrypoints = json.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(kind)) continue;
                for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
                    String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                    Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
                    if (kind.equals("main")) ((ModInitializer) instance).onInitialize();
                    else ((ClientModInitializer) instance).onInitializeClient();
                }
            }
        }
    }
}
