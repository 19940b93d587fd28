// Stand-in for the Fabric loader and Fabric API (not served here): only what the mod calls.
package net.fabricmc.api;

/** The "client" entrypoint of fabric.mod.json. */
public interface ClientModInitializer {
    void onInitializeClient();
}
