// Stand-in for Brigadier (com.mojang:brigadier is not served here): only what the mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

/** One node of the command tree: a literal word (type null) or a typed argument. */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command) {
        this.name = name;
        this.type = type;
        this.command = command;
    }

    public Command<S> getCommand() { return command; }

    public void addChild(CommandNode<S> node) {
        children.put(node.name, node);
    }

    /** Literals are tried first, then arguments; the first that reads the next word wins. */
    public CommandNode<S> parseChild(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.getRemaining().split(" ", 2)[0];
        for (CommandNode<S> child : children.values()) {
            if (child.type == null && child.name.equals(word)) {
                reader.setCursor(start + word.length());
                return child;
            }
        }
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : children.values()) {
            if (child.type == null) continue;
            try {
                arguments.put(child.name, child.type.parse(reader));
                return child;
            } catch (CommandSyntaxException e) {
                reader.setCursor(start);
                failure = e;
            }
        }
        if (failure != null) throw failure;
        throw new CommandSyntaxException(children.isEmpty() ? "Incorrect argument for command" : "Unknown or incomplete command", reader, start);
    }
}
