// Stand-in for the Fabric loader and Fabric API (not served here): only what the mod calls.
package net.fabricmc.api;

/** The "main" entrypoint of fabric.mod.json. */
public interface ModInitializer {
    void onInitialize();
}
