/*
 * Fabric common entry point whose initializer does nothing at startup.
 */
package me.marti.imageoverlay;

import net.fabricmc.api.ModInitializer;

public class Imageoverlay implements ModInitializer {
    @Override
    public void onInitialize() {
    }
}
