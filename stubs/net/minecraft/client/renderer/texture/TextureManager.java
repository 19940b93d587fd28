// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/** Textures registered at run time; others come from assets/<namespace>/<path> on the class path. */
public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        textures.put(id, texture);
    }

    public void release(Identifier id) {
        textures.remove(id);
    }

    public boolean exists(Identifier id) {
        return textures.containsKey(id)
                || TextureManager.class.getClassLoader().getResource("assets/" + id.getNamespace() + "/" + id.getPath()) != null;
    }
}
