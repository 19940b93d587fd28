/*
 * Collects a picture count, an optional display time and two toggles, then replaces itself with a
 * screen that picks images for a slideshow. init lays out a horizontally centred group and stores
 * every button's corner in fields. extractRenderState and mouseClicked both read those fields, so
 * init must run before either. Only the two edit boxes are real widgets; Auto, Overlay, Confirm
 * and Quit are textures with hand-written hit tests. Confirm parses the boxes and opens
 * OverlayListScreen or ImageListScreen, passing on parent. Escape, Quit and onClose all return
 * straight to parent.
 */
package me.marti.imageoverlay.client.screen;

import me.marti.imageoverlay.client.ImageoverlayClient;
import me.marti.imageoverlay.client.manager.ImageManager;
import me.marti.imageoverlay.util.GuiUtils;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Screen that asks for a picture count and a display time, with Auto and Overlay toggles, then
 * opens the overlay or image list screen. Clicks on its own buttons act only on left-click.
 */
@Environment(EnvType.CLIENT)
public class ImageCountInputScreen extends Screen {
    /**
     * The auto, overlay and confirm textures are blitted with the same size as both region and
     * texture size, so each image is drawn once at exactly its button constant.
     */
    private static final Identifier CONFIRM_TEXTURE = Identifier.fromNamespaceAndPath("imageoverlay", "textures/tick.png");
    private static final Identifier QUIT_TEXTURE = Identifier.fromNamespaceAndPath("imageoverlay", "textures/quit.png");
    private static final Identifier AUTO_ON_TEXTURE = Identifier.fromNamespaceAndPath("imageoverlay", "textures/auto_on.png");
    private static final Identifier AUTO_OFF_TEXTURE = Identifier.fromNamespaceAndPath("imageoverlay", "textures/auto_off.png");
    private static final Identifier OVERLAY_ON_TEXTURE = Identifier.fromNamespaceAndPath("imageoverlay", "textures/overlay_on.png");
    private static final Identifier OVERLAY_OFF_TEXTURE = Identifier.fromNamespaceAndPath("imageoverlay", "textures/overlay_off.png");
    /**
     * These sizes act both as draw size and as hit box in render and mouseClicked, so changing one
     * moves the clickable area too.
     */
    private static final int CONFIRM_BTN_WIDTH = 22;
    private static final int CONFIRM_BTN_HEIGHT = 21;
    private static final int AUTO_BTN_WIDTH = 110;
    private static final int AUTO_BTN_HEIGHT = 24;
    private static final int OVERLAY_BTN_WIDTH = 110;
    private static final int OVERLAY_BTN_HEIGHT = 24;

    /**
     * The screen returned to on Escape, Quit or close, and handed on to whichever list screen
     * Confirm opens.
     */
    private final Screen parent;
    private final ImageManager imageManager;

    /**
     * Top-left corners set in init; they stay 0 until init has run.
     */
    private int confirmX, confirmY;
    private int quitX, quitY;
    private int autoX, autoY;
    private int overlayX, overlayY;

    /**
     * Taken from GuiUtils for the current screen size on every init, unlike the fixed sizes of the
     * other buttons.
     */
    private int quitWidth, quitHeight;

    /**
     * init never resets these, so a toggle survives a later init of the same screen instance.
     */
    private boolean autoEnabled = true;
    private boolean overlayEnabled = false;

    /**
     * Created in init and read only when Confirm is clicked.
     */
    private EditBox inputField;
    private EditBox durationField;

    public ImageCountInputScreen(Screen parent, ImageManager imageManager) {
        super(Component.literal("Enter Picture Count"));
        this.parent = parent;
        this.imageManager = imageManager;
    }

    @Override
    protected void init() {
        super.init();

        Font font = Minecraft.getInstance().font;
        int centerX = this.width / 2;
        int centerY = this.height / 2;

        // 1. SIZING & WIDTH CALCULATION
        int labelWidth = font.width("How many pictures");
        int fieldWidth = 100;
        int spaceBetween = 10;

        // We include the width of all elements to find the total span
        int totalGroupWidth = labelWidth + spaceBetween + fieldWidth + spaceBetween + AUTO_BTN_WIDTH + spaceBetween + CONFIRM_BTN_WIDTH;

        // This is the Starting X where the whole "group" begins
        int startX = centerX - (totalGroupWidth / 2);

        // 2. POSITION FIELDS
        // The inputField starts after the label
        int inputFieldX = startX + labelWidth + spaceBetween;

        // The count box sits 25 px above centre and the duration box 5 px below, both 20 high.
        // Together they span centerY-25 to centerY+25 with a 10 px gap between them.
        this.inputField = new EditBox(font, inputFieldX, centerY - 25, fieldWidth, 20, Component.literal("Number"));
        this.inputField.setHint(Component.literal("1, 2, 3...").withStyle(style -> style.withColor(0x555555)));
        this.addRenderableWidget(this.inputField);

        this.durationField = new EditBox(font, inputFieldX, centerY + 5, fieldWidth, 20, Component.literal("Seconds"));
        this.durationField.setHint(Component.literal("Default is 4s").withStyle(style -> style.withColor(0x555555)));
        this.addRenderableWidget(this.durationField);

        // 3. POSITION BUTTONS
        // Calculate the exact vertical center between two text boxes
        int textFieldsCenterY = this.inputField.getY() + ((this.durationField.getY() + this.durationField.getHeight() - this.inputField.getY()) / 2);

        // Align Auto and Overlay to the right of the boxes
        this.autoX = inputFieldX + fieldWidth + spaceBetween;
        // Auto covers center-26 to center-2 and Overlay center+2 to center+26, so the pair spans
        // about the same height as the two boxes.
        this.autoY = textFieldsCenterY - AUTO_BTN_HEIGHT - 2; // 2px gap above center

        this.overlayX = this.autoX; // Aligned perfectly with Auto
        this.overlayY = textFieldsCenterY + 2; // 2px gap below center

        // Align Confirm to the far right and center it vertically on the pair
        this.confirmX = this.autoX + AUTO_BTN_WIDTH + spaceBetween;
        // Integer division gives 21 / 2 = 10, so Confirm covers center-10 to center+11.
        this.confirmY = textFieldsCenterY - (CONFIRM_BTN_HEIGHT / 2);

        // 4. QUIT BUTTON (Bottom Right)
        int[] buttonSize = GuiUtils.getStandardButtonSize(this.width, this.height);
        this.quitWidth = buttonSize[0];
        this.quitHeight = buttonSize[1];
        // At least 5 px, otherwise height/40; a 300-high screen gives 300 / 40 = 7.
        int margin = Math.max(5, this.height / 40);
        this.quitX = this.width - quitWidth - margin;
        this.quitY = this.height - quitHeight - margin;
    }


    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
        // Background
        guiGraphics.fill(0, 0, this.width, this.height, 0xCC000000);
        super.extractRenderState(guiGraphics, mouseX, mouseY, delta);

        // Draw Labels
        int labelYOffset = 5;
        // The label string is measured again here with the same text as in init. Changing the
        // wording in one place only would misalign it with the group.
        guiGraphics.text(this.font, "How many pictures",
                inputField.getX() - this.font.width("How many pictures") - 10,
                inputField.getY() + labelYOffset, 0xFFFFFFFF, false);

        guiGraphics.text(this.font, "Display time",
                durationField.getX() - this.font.width("Display time") - 10,
                durationField.getY() + labelYOffset, 0xFFFFFFFF, false);

        // Instructions
        String leftKeyStr = ImageoverlayClient.imageLeftKey.getTranslatedKeyMessage().getString();
        String rightKeyStr = ImageoverlayClient.imageRightKey.getTranslatedKeyMessage().getString();
        // The four instruction lines sit at height-60, -48, -36 and -24, 12 px apart.
        int instructionsY = this.height - 60;
        int lineHeight = 12;

        // Line 1: Auto button explanation with Green color for 'Green'
        guiGraphics.text(this.font,
                Component.literal("")
                        .append(Component.literal("Green").withStyle(style -> style.withColor(0xDC9A)))
                        .append(" 'Auto' button makes images transition automatically"),
                10, instructionsY, 0xFFFFFFFF, false);

        // Line 2: Auto button explanation with Red color for 'Red'
        guiGraphics.text(this.font,
                Component.literal("")
                        .append(Component.literal("Red").withStyle(style -> style.withColor(0xDC0000)))
                        .append(" 'Auto' button requires using keys (" + leftKeyStr + " / " + rightKeyStr + ") to change images"),
                10, instructionsY + lineHeight, 0xFFFFFFFF, false);

        // Line 3: Overlay explanation with colored 'Overlay' and 'Image'
        guiGraphics.text(this.font,
                Component.literal("")
                        .append(Component.literal("Green").withStyle(style -> style.withColor(0xDC9A)))
                        .append(" 'Overlay' button to create an ")
                        .append(Component.literal("Overlay").withStyle(style -> style.withColor(0x9ADC)))
                        .append(" slideshow"),
                10, instructionsY + lineHeight * 2, 0xFFFFFFFF, false);

        // Line 4: Image slideshow explanation
        guiGraphics.text(this.font,
                Component.literal("")
                        .append(Component.literal("Red").withStyle(style -> style.withColor(0xDC0000)))
                        .append(" 'Overlay' button to create an ")
                        .append(Component.literal("Image").withStyle(style -> style.withColor(0x9ADC)))
                        .append(" slideshow"),
                10, instructionsY + lineHeight * 3, 0xFFFFFFFF, false);

        // Buttons state
        Identifier autoTexture = autoEnabled ? AUTO_ON_TEXTURE : AUTO_OFF_TEXTURE;
        // Textures are chosen per frame from the toggle state, so a click shows on the next frame.
        Identifier overlayTexture = overlayEnabled ? OVERLAY_ON_TEXTURE : OVERLAY_OFF_TEXTURE;

        guiGraphics.blit(
                RenderPipelines.GUI_TEXTURED,
                autoTexture,
                autoX, autoY,
                0f, 0f,
                AUTO_BTN_WIDTH, AUTO_BTN_HEIGHT,
                AUTO_BTN_WIDTH, AUTO_BTN_HEIGHT,
                0xFFFFFFFF
        );

        guiGraphics.blit(
                RenderPipelines.GUI_TEXTURED,
                overlayTexture,
                overlayX, overlayY,
                0f, 0f,
                OVERLAY_BTN_WIDTH, OVERLAY_BTN_HEIGHT,
                OVERLAY_BTN_WIDTH, OVERLAY_BTN_HEIGHT,
                0xFFFFFFFF
        );

        guiGraphics.blit(
                RenderPipelines.GUI_TEXTURED,
                CONFIRM_TEXTURE,
                confirmX, confirmY,
                0f, 0f,
                CONFIRM_BTN_WIDTH, CONFIRM_BTN_HEIGHT,
                CONFIRM_BTN_WIDTH, CONFIRM_BTN_HEIGHT,
                0xFFFFFFFF
        );

        // The Quit icon uses the size computed in init rather than a constant.
        guiGraphics.blit(
                RenderPipelines.GUI_TEXTURED,
                QUIT_TEXTURE,
                quitX, quitY,
                0f, 0f,
                quitWidth, quitHeight,
                quitWidth, quitHeight,
                0xFFFFFFFF
        );

        // Hover Effects
        if (mouseX >= quitX && mouseX <= quitX + quitWidth && mouseY >= quitY && mouseY <= quitY + quitHeight) {
            guiGraphics.fill(quitX, quitY, quitX + quitWidth, quitY + quitHeight, 0x55000000);
        }
        if (mouseX >= confirmX && mouseX <= confirmX + CONFIRM_BTN_WIDTH &&
                mouseY >= confirmY && mouseY <= confirmY + CONFIRM_BTN_HEIGHT) {
            guiGraphics.fill(confirmX, confirmY, confirmX + CONFIRM_BTN_WIDTH, confirmY + CONFIRM_BTN_HEIGHT, 0x55000000);
        }
        if (mouseX >= autoX && mouseX <= autoX + AUTO_BTN_WIDTH && mouseY >= autoY && mouseY <= autoY + AUTO_BTN_HEIGHT) {
            guiGraphics.fill(autoX, autoY, autoX + AUTO_BTN_WIDTH, autoY + AUTO_BTN_HEIGHT, 0x55000000);
        }

        if (mouseX >= overlayX && mouseX <= overlayX + OVERLAY_BTN_WIDTH && mouseY >= overlayY && mouseY <= overlayY + OVERLAY_BTN_HEIGHT) {
            guiGraphics.fill(overlayX, overlayY, overlayX + OVERLAY_BTN_WIDTH, overlayY + OVERLAY_BTN_HEIGHT, 0x55000000);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        double mouseX = click.x();
        double mouseY = click.y();
        int button = click.button();

        // Only left clicks (button 0) reach the custom buttons. Other buttons fall through to
        // super, which lets the edit boxes take focus.
        if (button == 0) { // Left-click
            // Confirm is tested first, then Auto, Overlay and Quit; the first hit box that
            // contains the click wins.
            if (mouseX >= confirmX && mouseX <= confirmX + CONFIRM_BTN_WIDTH &&
                    mouseY >= confirmY && mouseY <= confirmY + CONFIRM_BTN_HEIGHT) {

                try {
                    // The value is trimmed before parsing: " 3 " gives 3. Empty text, "3.5" or a
                    // value beyond int range throws NumberFormatException and goes to the catch
                    // below.
                    int number = Integer.parseInt(inputField.getValue().trim());
                    // When Auto is off, or the duration field is left empty as its hint says, 4
                    // seconds is passed on.
                    int durationSeconds = 4;
                    // A zero or negative count is thrown as NumberFormatException so it takes the
                    // same clear-and-report path as unparsable text.
                    if (number <= 0) {
                        throw new NumberFormatException("Invalid picture count: must be a positive number.");
                    }
                    // The duration is read only while Auto is on. With Auto off, or with the box
                    // blank or all spaces, the default of 4 is passed.
                    if (autoEnabled && !durationField.getValue().isBlank()) {
                        durationSeconds = Integer.parseInt(durationField.getValue().trim());
                        if (durationSeconds <= 0) {
                            throw new NumberFormatException("Invalid display duration: must be a positive number.");
                        }
                    }

                    // The two constructors take the same values in different orders.
                    // OverlayListScreen gets duration, auto, count and then true. ImageListScreen
                    // gets count, false for freehand mode, then duration and auto.
                    if (overlayEnabled) {
                        Minecraft.getInstance().gui.setScreen(new OverlayListScreen(parent, imageManager, durationSeconds, autoEnabled, number, true));
                    } else {
                        Minecraft.getInstance().gui.setScreen(new ImageListScreen(parent, imageManager, number, false, durationSeconds, autoEnabled));
                    }
                } catch (NumberFormatException e) {
                    // The count box is always cleared. The duration box is cleared only with Auto
                    // on, since only then was it parsed; with Auto off its text stays.
                    inputField.setValue(""); // Clear the input field for picture count
                    if (autoEnabled) {
                        durationField.setValue(""); // Clear the duration field if auto is enabled
                    }
                    imageManager.sendMessage("Error: Invalid input. Please enter a number for picture count and display duration.");
                }

                // The click is consumed on success and on error, so super never also handles it.
                return true;
            }

            if (mouseX >= autoX && mouseX <= autoX + AUTO_BTN_WIDTH &&
                    mouseY >= autoY && mouseY <= autoY + AUTO_BTN_HEIGHT) {
                autoEnabled = !autoEnabled;
                return true;
            }

            if (mouseX >= overlayX && mouseX <= overlayX + OVERLAY_BTN_WIDTH &&
                    mouseY >= overlayY && mouseY <= overlayY + OVERLAY_BTN_HEIGHT) {
                overlayEnabled = !overlayEnabled;
                return true;
            }

            if (mouseX >= quitX && mouseX <= quitX + quitWidth && mouseY >= quitY && mouseY <= quitY + quitHeight) {
                Minecraft.getInstance().gui.setScreen(parent);
                return true;
            }
        }

        // Right or middle clicks, and left clicks outside every custom button, reach super so the
        // edit boxes can take focus.
        return super.mouseClicked(click, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // Escape is consumed here and never reaches super.
        if (input.isEscape()) {
            Minecraft.getInstance().gui.setScreen(parent);
            return true;
        }

        return super.keyPressed(input);
    }

    @Override
    public void onClose() {
        // Returns to parent instead of leaving the player with no screen open.
        Minecraft.getInstance().gui.setScreen(parent);
    }

}
