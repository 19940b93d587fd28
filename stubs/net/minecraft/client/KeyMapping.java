// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A named action bound to a key; isDown follows that key while no screen is open. */
public class KeyMapping {
    public static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final int key;
    private final Category category;
    private volatile boolean down;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public int getKey() { return key; }

    public boolean isDown() {
        return down;
    }

    public Component getTranslatedKeyMessage() {
        return Component.literal(String.valueOf(key));
    }

    /** Every mapping bound to the key sees it go down or up. */
    public static void set(int key, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) mapping.down = down;
        }
    }

    /** Opening a screen lets go of every held mapping, as the game does. */
    public static void releaseAll() {
        for (KeyMapping mapping : ALL) mapping.down = false;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
