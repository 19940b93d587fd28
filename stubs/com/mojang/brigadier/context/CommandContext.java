// Stand-in for Brigadier (com.mojang:brigadier is not served here): only what the mod calls.
package com.mojang.brigadier.context;

import java.util.Map;

/** The source and the parsed argument values a command runs with. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() { return source; }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        return type.cast(value);
    }
}
