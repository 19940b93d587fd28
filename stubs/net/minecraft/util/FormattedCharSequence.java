// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Text as it is drawn, after formatters have run. */
public record FormattedCharSequence(String text, Style style) {
    public static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence(text, style);
    }
}
