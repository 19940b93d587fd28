/*
 * Asks for an image URL in a centred row made of a label, a text field and a confirm button, with
 * a back button in the bottom-right corner. init scales the sizes to the screen height and stores
 * the positions that both the render code and the click code use. Confirm accepts trimmed text
 * that starts with "http", passes it to ImageManager.loadImageFromUrl and returns to the parent
 * screen. Otherwise it shows an error for five seconds. The back button, Escape and onClose all
 * return to the parent screen without loading anything.
 */
package me.marti.imageoverlay.client.screen;

import me.marti.imageoverlay.client.manager.ImageManager;
import me.marti.imageoverlay.util.GuiUtils;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

@Environment(EnvType.CLIENT)
public class UrlInputScreen extends Screen {

    private static final Identifier CONFIRM_TEXTURE =
        Identifier.fromNamespaceAndPath("imageoverlay", "textures/tick.png");
    private static final Identifier QUIT_TEXTURE =
        Identifier.fromNamespaceAndPath("imageoverlay", "textures/quit.png");

    private static final int BASE_CONFIRM_BTN_WIDTH = 22;
    private static final int BASE_CONFIRM_BTN_HEIGHT = 21;
    private static final int BASE_FIELD_WIDTH = 220;
    private static final int BASE_FIELD_HEIGHT = 20;
    private static final int BASE_MARGIN = 10;
    private static final int BASE_SPACE_BETWEEN = 10;
    private static final int BASE_LABEL_SPACE = 10;

    private static final int ERROR_COLOR = 0xFFDC0042;
    private static final int HOVER_EFFECT = 0x55000000;

    private final Screen parent;
    private final ImageManager imageManager;
    private EditBox urlField;
    private String errorMessage;
    private long errorDisplayTime;
    private int confirmBtnWidth, confirmBtnHeight, 
                fieldHeight, margin, labelSpace, 
                confirmX, confirmY, quitX, quitY, 
                quitBtnWidth, quitBtnHeight;

    public UrlInputScreen(Screen parent, ImageManager imageManager) {
        super(Component.literal("Enter Image URL"));
        this.parent = parent;
        this.imageManager = imageManager;
    }

    @Override
    protected void init() {
        // Calculate scale factor based on screen height
        final int requiredHeight = 150; // Minimum height needed for elements
        float scale = Math.min(1.0f, (float)this.height / requiredHeight);
        scale = Math.max(0.6f, scale); // Don't scale below 60%

        // Apply scaling to UI elements
        confirmBtnWidth = (int)(BASE_CONFIRM_BTN_WIDTH * scale);
        confirmBtnHeight = (int)(BASE_CONFIRM_BTN_HEIGHT * scale);
        final int fieldWidth = (int)(BASE_FIELD_WIDTH * scale);
        fieldHeight = (int)(BASE_FIELD_HEIGHT * scale);
        margin = (int)(BASE_MARGIN * scale);
        final int spaceBetween = (int)(BASE_SPACE_BETWEEN * scale);
        labelSpace = (int)(BASE_LABEL_SPACE * scale);

        // Calculate quit button size using GuiUtils for consistency
        int[] buttonSize = GuiUtils.getStandardButtonSize(this.width, this.height);
        quitBtnWidth = buttonSize[0];
        quitBtnHeight = buttonSize[1];

        final int quitMargin = Math.max(5, this.height / 40);
        quitX = this.width - quitBtnWidth - quitMargin;
        quitY = this.height - quitBtnHeight - quitMargin;

        final int centerX = this.width / 2;
        final int centerY = this.height / 2;
        // This text must match the string drawn in extractRenderState, which repeats it when it
        // places the label.
        final String labelText = "Image URL";
        final int labelWidth = this.font.width(labelText);
        // At scale 1.0 the row is labelWidth + 10 + 220 + 10 + 22 px wide, and startX centres it.
        final int totalGroupWidth = labelWidth + labelSpace + fieldWidth + spaceBetween + confirmBtnWidth;
        final int startX = centerX - totalGroupWidth / 2;

        final int urlFieldX = startX + labelWidth + labelSpace;
        // The field and the confirm button are each centred on centerY, so they line up even
        // though their heights differ.
        final int urlFieldY = centerY - fieldHeight / 2;

        this.urlField = new EditBox(this.font, urlFieldX, urlFieldY, fieldWidth, fieldHeight, Component.literal("URL"));
        // The hint is shown in grey only while the field is empty.
        urlField.setHint(Component.literal("https://i.imgur.com/funnymeme.png").withStyle(s -> s.withColor(0x555555)));
        this.addRenderableWidget(urlField);

        this.confirmX = urlFieldX + fieldWidth + spaceBetween;
        this.confirmY = centerY - confirmBtnHeight / 2;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float deltaTicks) {
        guiGraphics.fill(0, 0, this.width, this.height, 0xCC000000);

        super.extractRenderState(guiGraphics, mouseX, mouseY, deltaTicks);

        // The x places the label labelSpace to the left of the field, which is startX from init.
        // The y centres one line of text inside the field height.
        guiGraphics.text(this.font, "Image URL", 
            urlField.getX() - font.width("Image URL") - labelSpace, 
            urlField.getY() + (fieldHeight - font.lineHeight) / 2, 
            0xFFFFFFFF, false);

        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, CONFIRM_TEXTURE, confirmX, confirmY,
            0, 0, confirmBtnWidth, confirmBtnHeight,
            confirmBtnWidth, confirmBtnHeight, 0xFFFFFFFF);

        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, QUIT_TEXTURE, quitX, quitY,
            0, 0, quitBtnWidth, quitBtnHeight,
            quitBtnWidth, quitBtnHeight, 0xFFFFFFFF);

        // Add hover effects for buttons
        if (mouseX >= confirmX && mouseX <= confirmX + confirmBtnWidth && 
            mouseY >= confirmY && mouseY <= confirmY + confirmBtnHeight) {
            guiGraphics.fill(confirmX, confirmY, confirmX + confirmBtnWidth, confirmY + confirmBtnHeight, HOVER_EFFECT);
        }
        if (mouseX >= quitX && mouseX <= quitX + quitBtnWidth && 
            mouseY >= quitY && mouseY <= quitY + quitBtnHeight) {
            guiGraphics.fill(quitX, quitY, quitX + quitBtnWidth, quitY + quitBtnHeight, HOVER_EFFECT);
        }

        // The error shows for 5000 ms; the first frame after that clears it to null.
        if (errorMessage != null && System.currentTimeMillis() - errorDisplayTime < 5000) {
            // Placed half a margin below the field and centred on the field's width.
            int errorY = urlField.getY() + urlField.getHeight() + margin / 2;
            int errorWidth = this.font.width(errorMessage);
            int errorX = urlField.getX() + (urlField.getWidth() - errorWidth) / 2;
            guiGraphics.text(this.font, errorMessage, errorX, errorY, ERROR_COLOR, false);
        } else if (errorMessage != null) {
            errorMessage = null;
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        double mouseX = click.x();
        double mouseY = click.y();
        int button = click.button();
        
        // Only the left button (0) triggers Confirm or Quit. Other clicks go to super so the URL
        // field still takes focus.
        if (button == 0) {
            if (mouseX >= confirmX && mouseX <= confirmX + confirmBtnWidth && mouseY >= confirmY && mouseY <= confirmY + confirmBtnHeight) {
                String url = urlField.getValue().trim();
                // Only the prefix is checked, so "https" passes and so does any other text that
                // begins with "http".
                if (!url.startsWith("http")) {
                    errorMessage = "Invalid URL. Please enter a valid link.";
                    errorDisplayTime = System.currentTimeMillis();
                    return true;
                } else {
                    errorMessage = null;
                    // Loading starts before the screen switches back, so the URL is handed over
                    // even though this screen is then closed.
                    imageManager.loadImageFromUrl(url);
                    Minecraft.getInstance().gui.setScreen(parent);
                    return true;
                }
            }
            if (mouseX >= quitX && mouseX <= quitX + quitBtnWidth && mouseY >= quitY && mouseY <= quitY + quitBtnHeight) {
                Minecraft.getInstance().gui.setScreen(parent);
                return true;
            }
        }
        return super.mouseClicked(click, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        if (input.isEscape()) {
            Minecraft.getInstance().gui.setScreen(parent);
            return true;
        }
        return super.keyPressed(input);
    }

    @Override
    public void onClose() {
        // Replaces the default close and always goes back to parent instead.
        Minecraft.getInstance().gui.setScreen(parent);
    }
}
