// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String sibling) {
        return append(Component.literal(sibling));
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withColor(int color) {
        return setStyle(style.withColor(color));
    }

    public Style getStyle() {
        return style;
    }

    @Override
    public String getString() {
        StringBuilder result = new StringBuilder(key == null ? text : Language.getInstance().format(key, args));
        for (Component sibling : siblings) result.append(sibling.getString());
        return result.toString();
    }

    @Override
    public String toString() {
        // Gives the plain text; the game's toString gives a debug form of contents, style and
        // siblings.
        return getString();
    }
}
