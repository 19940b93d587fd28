// Stand-in for Brigadier (com.mojang:brigadier is not served here): only what the mod calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

/** A line that does not fit the command tree; the message points at the place it went wrong. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, StringReader reader, int cursor) {
        super(message);
        this.input = reader.getString();
        this.cursor = cursor;
    }

    /** The message, then the line up to the error marked with <--[HERE], as chat shows it. */
    public String describe() {
        int from = Math.max(0, cursor - 10);
        return getMessage() + "\n" + (from > 0 ? "..." : "") + input.substring(from, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
