// Stand-in for the game client (not served here): only what the mod calls.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Key codes and which keys are held down now. */
public final class InputConstants {
    private static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();

    private InputConstants() {}

    public static boolean isKeyDown(int key) {
        return DOWN.contains(key);
    }

    /** Called by the host when a key goes down or up. */
    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key);
        else DOWN.remove(key);
    }

    public enum Type {
        KEYBOARD,
        MOUSE
    }
}
