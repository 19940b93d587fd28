// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A one-line text field: typed characters go in while it has focus, 259 (Backspace) takes one out. */
public class EditBox extends AbstractWidget {
    public static final int BACKSPACE = 259;
    private final Font font;
    private final List<TextFormatter> formatters = new ArrayList<>();
    private String value = "";
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setHint(Component hint) { this.hint = hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void addFormatter(TextFormatter formatter) { formatters.add(formatter); }
    public String getValue() { return value; }

    public void setValue(String value) {
        this.value = value;
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(char character) {
        if (!isFocused()) return false;
        // Typing always appends, with no limit; the game's box inserts at its cursor and stops at
        // 32 characters by default.
        setValue(value + character);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // Backspace is the only key handled; the game's box also takes Delete, arrows, Home, End
        // and paste.
        if (!isFocused() || input.key() != BACKSPACE || value.isEmpty()) return false;
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
        guiGraphics.fill(x, y, x + width, y + height, 0xFF000000);
        guiGraphics.outline(x, y, width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        String shown = value;
        for (TextFormatter formatter : formatters) shown = formatter.format(shown, 0).text();
        if (value.isEmpty() && hint != null) {
            guiGraphics.text(font, hint, x + 4, y + (height - 8) / 2, 0xFF555555, false);
        } else if (!shown.isEmpty()) {
            guiGraphics.text(font, shown, x + 4, y + (height - 8) / 2, 0xFFE0E0E0, true);
        }
    }

    @FunctionalInterface
    public interface TextFormatter {
        FormattedCharSequence format(String text, int firstCharacterIndex);
    }

}
