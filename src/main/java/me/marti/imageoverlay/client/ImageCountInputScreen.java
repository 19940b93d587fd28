/*
 * Builds a form that asks for a picture count and a per-image display time, with Auto and Overlay
 * toggles drawn as textures, and on Confirm opens either OverlayListScreen or ImageListScreen with
 * the parsed values. method_25426 computes every button corner once into the x/y fields.
 * method_25394 draws textures and hover shading at those corners, and method_25402 hit-tests
 * clicks against the same rectangles, so drawing and clicking only line up after method_25426 has
 * run. The two toggle flags live only in this instance and are read when Confirm is clicked.
 */
package me.marti.imageoverlay.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class ImageCountInputScreen extends class_437 {
    private final class_437 parent;
    private final ImageManager imageManager;

    /**
     * Auto and Overlay each have an on/off texture pair chosen every frame from autoEnabled and
     * overlayEnabled, while Confirm and Quit have a single texture each.
     */
    private static final class_2960 CONFIRM_TEXTURE = class_2960.method_60655("imageoverlay", "textures/confirm.png");
    private static final class_2960 QUIT_TEXTURE = class_2960.method_60655("imageoverlay", "textures/quit.png");
    private static final class_2960 AUTO_ON_TEXTURE = class_2960.method_60655("imageoverlay", "textures/auto_on.png");
    private static final class_2960 AUTO_OFF_TEXTURE = class_2960.method_60655("imageoverlay", "textures/auto_off.png");
    private static final class_2960 OVERLAY_ON_TEXTURE = class_2960.method_60655("imageoverlay", "textures/overlay.png");
    private static final class_2960 OVERLAY_OFF_TEXTURE = class_2960.method_60655("imageoverlay", "textures/overlay_off.png");

    /**
     * These sizes serve both as drawn texture sizes and as click rectangles, so changing one also
     * changes that button's hit area.
     */
    private static final int CONFIRM_BTN_WIDTH = 20;
    private static final int CONFIRM_BTN_HEIGHT = 20;
    private static final int QUIT_BTN_WIDTH = 50;
    private static final int QUIT_BTN_HEIGHT = 20;
    private static final int AUTO_BTN_WIDTH = 50;
    private static final int AUTO_BTN_HEIGHT = 20;
    private static final int OVERLAY_BTN_WIDTH = 50;
    private static final int OVERLAY_BTN_HEIGHT = 20;
    private static final int MARGIN = 10;

    /**
     * Top-left corners set in method_25426 and read by method_25394 and method_25402; they stay 0
     * until method_25426 runs.
     */
    private int confirmX;
    private int confirmY;
    private int quitX;
    private int quitY;
    private int autoX;
    private int autoY;
    private int overlayX;
    private int overlayY;

    // Default to auto mode ON on startup
    private boolean autoEnabled = true;
    // Default to normal image slideshow, Overlay off
    private boolean overlayEnabled = false;

    private class_342 inputField;
    private class_342 durationField;

    public ImageCountInputScreen(class_437 parent, ImageManager imageManager) {
        super(class_2561.method_43470("Enter Picture Count"));
        this.parent = parent;
        this.imageManager = imageManager;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // field_22789 and field_22790 halved give the center that the input group is laid out
        // around.
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;

        int labelWidth = this.field_22793.method_1727("How many pictures");
        int fieldWidth = 100;
        int spaceBetween = 10;

        // The row is label, fields, the Auto/Overlay column and Confirm, with spaceBetween between
        // each, and it is centered on its total width; if the label measures 90, the total is
        // 90+100+50+20+30 = 290, so startX = centerX - 145.
        int totalGroupWidth = labelWidth + spaceBetween + fieldWidth + spaceBetween
                + AUTO_BTN_WIDTH + spaceBetween + CONFIRM_BTN_WIDTH;
        int startX = centerX - (totalGroupWidth / 2);
        // Both fields share this x, so the labels drawn right-aligned against it in method_25394
        // line up with each other.
        int inputFieldX = startX + labelWidth + spaceBetween;
        this.inputField = new class_342(this.field_22793, inputFieldX, centerY - 25, fieldWidth, 20,
                class_2561.method_43470("Number"));
        this.inputField.method_47404(class_2561.method_43470("1, 2, 3...").method_27694(s -> s.method_36139(0x555555)));
        this.method_37063(inputField);

        this.durationField = new class_342(this.field_22793, inputFieldX, centerY + 5, fieldWidth, 20,
                class_2561.method_43470("Seconds"));
        this.durationField.method_47404(class_2561.method_43470("Default is 4s").method_27694(s -> s.method_36139(0x555555)));
        this.method_37063(durationField);

        // Midpoint between the top of inputField and the bottom of durationField; with centerY 100
        // the fields start at 75 and 105, and with the 20 passed as height the bottom is 125,
        // giving 75 + (125-75)/2 = 100.
        int textFieldsCenterY = (inputField.method_46427() + ((durationField.method_46427() + durationField.method_25364()) - inputField.method_46427()) / 2);
        autoX = inputFieldX + fieldWidth + spaceBetween;
        // Auto sits 2 px above the midpoint and Overlay 2 px below it, leaving a 4 px gap between
        // the stacked 20 px buttons, while Confirm is centered vertically on the same midpoint.
        autoY = textFieldsCenterY - AUTO_BTN_HEIGHT - 2;
        overlayX = autoX;
        overlayY = textFieldsCenterY + 2;

        confirmX = autoX + AUTO_BTN_WIDTH + spaceBetween;
        confirmY = textFieldsCenterY - (CONFIRM_BTN_HEIGHT / 2);
        // Quit is pinned MARGIN px from the bottom-right corner and does not move with the
        // centered group.
        quitX = this.field_22789 - QUIT_BTN_WIDTH - MARGIN;
        quitY = this.field_22790 - QUIT_BTN_HEIGHT - MARGIN;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The translucent fill is drawn before super, so the fields added with method_37063 render
        // on top of it.
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xCC000000);
        super.method_25394(ctx, mouseX, mouseY, delta);

        int labelYOffset = 5;
        // Each label ends MARGIN px left of its field; the room for it was reserved in
        // method_25426 as spaceBetween, and both are 10.
        ctx.method_51433(field_22793, "How many pictures", inputField.method_46426() - field_22793.method_1727("How many pictures") - MARGIN, inputField.method_46427() + labelYOffset, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, "Display time", durationField.method_46426() - field_22793.method_1727("Display time") - MARGIN, durationField.method_46427() + labelYOffset, 0xFFFFFFFF, false);

        // Key names are read on every frame, so a rebound key shows up in the instructions at
        // once.
        String leftKeyStr = ImageoverlayClient.imageLeftKey.method_16007().getString();
        String rightKeyStr = ImageoverlayClient.imageRightKey.method_16007().getString();
        // The four instruction lines start 60 px above the bottom edge and are spaced 12 px apart.
        int instructionsY = this.field_22790 - 60;
        int lineHeight = 12;

        // Each line starts from an empty literal and appends one styled word, so only that word
        // gets its own color.
        ctx.method_51439(this.field_22793, class_2561.method_43470("").method_10852(class_2561.method_43470("Green").method_27694(s -> s.method_36139(0x00DC9A))).method_27693(" 'Auto' button makes images transition automatically"), MARGIN, instructionsY, 0xFFFFFFFF, false);
        ctx.method_51439(this.field_22793, class_2561.method_43470("").method_10852(class_2561.method_43470("Red").method_27694(s -> s.method_36139(0xDC0000))).method_27693(" 'Auto' button requires using keys (" + leftKeyStr + " / " + rightKeyStr + ") to change images"), MARGIN, instructionsY + lineHeight, 0xFFFFFFFF, false);
        ctx.method_51439(this.field_22793, class_2561.method_43470("").method_10852(class_2561.method_43470("Green").method_27694(s -> s.method_36139(0x00DC9A))).method_27693(" 'Overlay' button to create an ").method_10852(class_2561.method_43470("Overlay").method_27694(s -> s.method_36139(0x009ADC))).method_27693(" slideshow"), MARGIN, instructionsY + lineHeight * 2, 0xFFFFFFFF, false);
        ctx.method_51439(this.field_22793, class_2561.method_43470("").method_10852(class_2561.method_43470("Red").method_27694(s -> s.method_36139(0xDC0000))).method_27693(" 'Overlay' button to create an ").method_10852(class_2561.method_43470("Image").method_27694(s -> s.method_36139(0x009ADC))).method_27693(" slideshow"), MARGIN, instructionsY + lineHeight * 3, 0xFFFFFFFF, false);

        class_2960 autoTexture = autoEnabled ? AUTO_ON_TEXTURE : AUTO_OFF_TEXTURE;
        class_2960 overlayTexture = overlayEnabled ? OVERLAY_ON_TEXTURE : OVERLAY_OFF_TEXTURE;

        ctx.method_25291(class_10799.field_56883, autoTexture, autoX, autoY, 0, 0, AUTO_BTN_WIDTH, AUTO_BTN_HEIGHT, AUTO_BTN_WIDTH, AUTO_BTN_HEIGHT, 0xFFFFFFFF);
        ctx.method_25291(class_10799.field_56883, overlayTexture, overlayX, overlayY, 0, 0, OVERLAY_BTN_WIDTH, OVERLAY_BTN_HEIGHT, OVERLAY_BTN_WIDTH, OVERLAY_BTN_HEIGHT, 0xFFFFFFFF);
        ctx.method_25291(class_10799.field_56883, CONFIRM_TEXTURE, confirmX, confirmY, 0, 0, CONFIRM_BTN_WIDTH, CONFIRM_BTN_HEIGHT, CONFIRM_BTN_WIDTH, CONFIRM_BTN_HEIGHT, 0xFFFFFFFF);
        ctx.method_25291(class_10799.field_56883, QUIT_TEXTURE, quitX, quitY, 0, 0, QUIT_BTN_WIDTH, QUIT_BTN_HEIGHT, QUIT_BTN_WIDTH, QUIT_BTN_HEIGHT, 0xFFFFFFFF);

        // Hover shading uses the same inclusive bounds that method_25402 tests, so the shaded area
        // matches the clickable one.
        if (mouseX >= quitX && mouseX <= quitX + QUIT_BTN_WIDTH && mouseY >= quitY && mouseY <= quitY + QUIT_BTN_HEIGHT) {
            ctx.method_25294(quitX, quitY, quitX + QUIT_BTN_WIDTH, quitY + QUIT_BTN_HEIGHT, 0x55000000);
        }
        if (mouseX >= confirmX && mouseX <= confirmX + CONFIRM_BTN_WIDTH && mouseY >= confirmY && mouseY <= confirmY + CONFIRM_BTN_HEIGHT) {
            ctx.method_25294(confirmX, confirmY, confirmX + CONFIRM_BTN_WIDTH, confirmY + CONFIRM_BTN_HEIGHT, 0x55000000);
        }
        if (mouseX >= autoX && mouseX <= autoX + AUTO_BTN_WIDTH && mouseY >= autoY && mouseY <= autoY + AUTO_BTN_HEIGHT) {
            ctx.method_25294(autoX, autoY, autoX + AUTO_BTN_WIDTH, autoY + AUTO_BTN_HEIGHT, 0x55000000);
        }
        if (mouseX >= overlayX && mouseX <= overlayX + OVERLAY_BTN_WIDTH && mouseY >= overlayY && mouseY <= overlayY + OVERLAY_BTN_HEIGHT) {
            ctx.method_25294(overlayX, overlayY, overlayX + OVERLAY_BTN_WIDTH, overlayY + OVERLAY_BTN_HEIGHT, 0x55000000);
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        int button = click.method_74245();
        // Only button 0 is handled here; other buttons, and clicks outside all four rectangles,
        // fall through to super.
        if (button == 0) {
            if (mouseX >= confirmX && mouseX <= confirmX + CONFIRM_BTN_WIDTH && mouseY >= confirmY && mouseY <= confirmY + CONFIRM_BTN_HEIGHT) {
                try {
                    // A non-numeric or empty count throws NumberFormatException here and lands in
                    // the same catch as the range checks below.
                    int number = Integer.parseInt(inputField.method_1882().trim());
                    // This default is kept when Auto is off, because the duration field is then
                    // never read, and when the duration field is left empty.
                    int durationSeconds = 4;

                    // Zero and negative values are turned into the same exception, so one error
                    // path handles both unparseable text and out-of-range numbers.
                    if (number <= 0) throw new NumberFormatException("Invalid picture count: must be a positive number.");
                    // Duration is parsed only when Auto is on and the field has text; with Auto
                    // off, a typed 0 is ignored and the screen opens with 4.
                    if (autoEnabled && !durationField.method_1882().isBlank()) {
                        durationSeconds = Integer.parseInt(durationField.method_1882().trim());
                        if (durationSeconds <= 0) throw new NumberFormatException("Invalid display duration: must be a positive number.");
                    }

                    // The two screens take the same values in different argument orders;
                    // ImageListScreen gets false for fromFreehandMode, so it creates the Done
                    // button and allows multi-select.
                    if (overlayEnabled) {
                        net.minecraft.class_310.method_1551().method_1507(new OverlayListScreen(parent, imageManager, durationSeconds, autoEnabled, number, true));
                    } else {
                        net.minecraft.class_310.method_1551().method_1507(new ImageListScreen(parent, imageManager, number, false, durationSeconds, autoEnabled));
                    }
                } catch (NumberFormatException e) {
                    // The count field is cleared on every error, but the duration field only when
                    // Auto is on, since only then was it read.
                    inputField.method_1852("");
                    if (autoEnabled) durationField.method_1852("");
                    imageManager.sendMessage("Error: Invalid input. Please enter positive numeric values for picture count and display duration.");
                }
                // Returns true whether or not parsing succeeded, so a Confirm click never reaches
                // super.
                return true;
            } else if (mouseX >= autoX && mouseX <= autoX + AUTO_BTN_WIDTH && mouseY >= autoY && mouseY <= autoY + AUTO_BTN_HEIGHT) {
                // The toggles only flip flags; the shown texture changes on the next method_25394
                // call.
                autoEnabled = !autoEnabled;
                return true;
            } else if (mouseX >= overlayX && mouseX <= overlayX + OVERLAY_BTN_WIDTH && mouseY >= overlayY && mouseY <= overlayY + OVERLAY_BTN_HEIGHT) {
                overlayEnabled = !overlayEnabled;
                return true;
            } else if (mouseX >= quitX && mouseX <= quitX + QUIT_BTN_WIDTH && mouseY >= quitY && mouseY <= quitY + QUIT_BTN_HEIGHT) {
                net.minecraft.class_310.method_1551().method_1507(parent);
                return true;
            }
        }
        return super.method_25402(click, doubleClick);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // When method_74231 is true the key acts like Quit; all other input is passed to super.
        if (input.method_74231()) {
            net.minecraft.class_310.method_1551().method_1507(parent);
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public void method_25419() {
        // Quit, the method_74231 key path and this method all pass parent to method_1507, so every
        // exit leads to the same place.
        net.minecraft.class_310.method_1551().method_1507(parent);
    }
}
