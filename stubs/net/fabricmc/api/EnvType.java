// Stand-in for the Fabric loader and Fabric API (not served here): only what the mod calls.
package net.fabricmc.api;

/** The side a class belongs to. */
public enum EnvType {
    CLIENT,
    SERVER
}
