// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A named action bound to a GLFW key code; each press while no screen is open is one click. */
public class KeyMapping {
    public static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final int key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public int getKey() { return key; }

    /** Takes one press that has not been taken yet. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public Component getTranslatedKeyMessage() {
        return Component.literal(String.valueOf(key));
    }

    /** Every mapping bound to the key sees it go down or up; going down is a click. */
    public static void set(int key, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key && down) mapping.clickCount++;
        }
    }

    /** Opening a screen drops the clicks not yet taken, as the game does. */
    public static void releaseAll() {
        for (KeyMapping mapping : ALL) mapping.clickCount = 0;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
