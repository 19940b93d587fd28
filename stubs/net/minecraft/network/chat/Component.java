// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.network.chat;

/** Chat and GUI text: literal or translated, with a style and appended parts. */
public interface Component {
    /** The plain text, with translations resolved and appended parts joined. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
