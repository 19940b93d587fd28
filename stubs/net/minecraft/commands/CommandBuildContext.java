// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.commands;

/** What command arguments may look up while the tree is built; nothing the mod reads. */
public class CommandBuildContext {
}
