/*
 * Lists the png, jpg, jpeg and gif files in ImageManager.IMAGES_FOLDER as a scrollable grid of
 * names with previews, and lets the user pick from them. In freehand mode a click on a cell passes
 * that one file to imageManager.addImageFromListClick and leaves. Otherwise clicks toggle files in
 * an ordered selection capped at imageLimit, and Done passes that selection to createSlideshow
 * with the duration and auto flag given to the constructor. method_25394 lays out the grid each
 * frame and records every drawn cell in clickableAreas, which method_25402 then hit-tests, so only
 * cells from the latest frame respond to clicks.
 */
package me.marti.imageoverlay.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class ImageListScreen extends class_437 {
    private final class_437 parent;
    private final ImageManager imageManager;
    /**
     * Read once in the constructor and never refreshed; it is empty when the folder is missing or
     * unreadable.
     */
    private final List<String> imageFiles;
    /**
     * Rebuilt every frame from drawn cells only; keys are cell rectangles in screen coordinates,
     * already shifted by scrollOffset.
     */
    private final Map<Rect, String> clickableAreas = new HashMap<>();
    /**
     * A set, so there are no duplicates. Its iteration order, which is the order handed to
     * createSlideshow, is the order of selection.
     */
    private final Set<String> selectedImages = new LinkedHashSet<>();

    /**
     * Upper bound on selectedImages; it is not checked in freehand mode, where the first click
     * ends the screen.
     */
    private final int imageLimit;
    private final boolean fromFreehandMode;
    private final int slideshowDurationSeconds;
    private final boolean autoMode;

    private class_4185 doneButton;
    private class_4185 quitButton;

    public static final int PREVIEW_WIDTH = 128;
    public static final int PREVIEW_HEIGHT = 128;
    private static final int GAP = 20;
    private static final int START_X = 20;
    private static final int START_Y = 20;
    private static final int MARGIN = 10;
    private static final int PLACEHOLDER_COLOR = 0xFF444444;

    private static final class_2960 QUIT_TEXTURE = class_2960.method_60655("imageoverlay", "textures/quit.png");
    private static final class_2960 DONE_TEXTURE = class_2960.method_60655("imageoverlay", "textures/done.png");

    private static final int BUTTON_WIDTH = 50;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_SPACING = 5;

    private static final int HOVER_EFFECT = 0x55000000;
    /**
     * Pixels scrolled down, kept between 0 and the maximum computed in method_25401.
     */
    private int scrollOffset = 0;

    public ImageListScreen(class_437 parent, ImageManager imageManager, int imageLimit, boolean fromFreehandMode,
                           int slideshowDurationSeconds, boolean autoMode) {
        super(class_2561.method_43470("Image List"));
        this.parent = parent;
        this.imageManager = imageManager;
        this.imageLimit = imageLimit;
        this.fromFreehandMode = fromFreehandMode;
        this.slideshowDurationSeconds = slideshowDurationSeconds;
        this.autoMode = autoMode;

        File folder = ImageManager.IMAGES_FOLDER.toFile();
        if (folder.exists() && folder.isDirectory()) {
            // The extension test lowercases the name first, so it is case-insensitive, and jpe?g
            // matches both jpg and jpeg; the grid keeps whatever order File.list returns.
            String[] files = folder.list((d, name) -> name.toLowerCase().matches(".*\\.(png|jpe?g|gif)$"));
            // File.list returns null on an I/O error even when the directory exists, which is why
            // this case has its own warning.
            if (files != null) {
                this.imageFiles = Arrays.stream(files).collect(Collectors.toList());
            } else {
                imageManager.sendMessage("Warning: Failed to read images from folder.");
                this.imageFiles = Collections.emptyList();
            }
        } else {
            imageManager.sendMessage("Warning: Images folder not found or not a directory.");
            this.imageFiles = Collections.emptyList();
        }
    }

    /**
     * Called first from method_25394 to dim the whole screen behind the grid.
     */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0x88000000);
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // The widget handles clicks and bounds; its visible face is QUIT_TEXTURE, drawn at the
        // widget's position in method_25394.
        this.quitButton = class_4185.method_46430(class_2561.method_43473(),
                        button -> method_25419())
                .method_46434(this.field_22789 - BUTTON_WIDTH - MARGIN, this.field_22790 - BUTTON_HEIGHT - MARGIN, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431();
        this.method_37063(quitButton);

        if (!fromFreehandMode) {
            // Done sits BUTTON_SPACING px left of Quit and is created only outside freehand mode,
            // so doneButton stays null there.
            this.doneButton = class_4185.method_46430(class_2561.method_43473(),
                            button -> {
                                // An empty selection keeps the screen open with a message;
                                // otherwise the screen leaves through method_25419 even when
                                // createSlideshow throws.
                                if (selectedImages.isEmpty()) {
                                    imageManager.sendMessage("No images selected. Please select at least one image to start the slideshow.");
                                    return;
                                }
                                // Copying the LinkedHashSet into a list keeps the files in the
                                // order they were selected.
                                List<String> selected = new ArrayList<>(selectedImages);
                                try {
                                    imageManager.createSlideshow(selected, slideshowDurationSeconds, autoMode);
                                } catch (Exception e) {
                                    imageManager.sendMessage("Error creating slideshow: " + e.getMessage());
                                }
                                method_25419();
                            })
                    .method_46434(this.field_22789 - BUTTON_WIDTH - MARGIN - BUTTON_WIDTH - BUTTON_SPACING, this.field_22790 - BUTTON_HEIGHT - MARGIN, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431();
            this.method_37063(doneButton);
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        method_25420(ctx, mouseX, mouseY, delta);
        // Cleared before layout so that rectangles from an earlier scroll position or size cannot
        // be clicked.
        clickableAreas.clear();

        int x, y;
        String title = fromFreehandMode ? "Select Image" : "Select Images (" + selectedImages.size() + "/" + imageLimit + ")";
        int titleWidth = this.field_22793.method_1727(title);
        int titleX = this.field_22789 / 2 - titleWidth / 2;
        ctx.method_51433(this.field_22793, title, titleX, 10, 0xFFFFFFFF, false);

        int textHeight = this.field_22793.field_2000;
        int cellHeight = textHeight + 10 + PREVIEW_HEIGHT;
        int cellWidth = PREVIEW_WIDTH + GAP;
        // Counts the columns that fit inside the START_X margins, at least one: width 854 gives
        // (854-40)/148 = 5 columns, totalWidth 5*148-20 = 720, and rows start at x (854-720)/2 =
        // 67.
        int cols = Math.max(1, (this.field_22789 - START_X * 2) / cellWidth);
        int totalWidth = cols * cellWidth - GAP;
        x = (this.field_22789 - totalWidth) / 2;
        y = START_Y - scrollOffset;

        for (int i = 0; i < imageFiles.size(); i++) {
            String fileName = imageFiles.get(i);
            // Cells wholly above the top edge are skipped but still advance x and y, so later
            // cells land in the right place; they get no clickable area.
            if (y + cellHeight < 0) {
                x += cellWidth;
                if ((i + 1) % cols == 0) {
                    x = (this.field_22789 - totalWidth) / 2;
                    y += cellHeight + GAP;
                }
                continue;
            }
            // Once a cell starts below the bottom edge no later cell can be visible, so the loop
            // stops there.
            if (y > this.field_22790) break;

            // When method_27523 returns something other than the full name, "..." is appended, so
            // the shown text can run past PREVIEW_WIDTH by the width of the dots.
            String displayName = this.field_22793.method_27523(fileName, PREVIEW_WIDTH);
            if (!displayName.equals(fileName)) displayName += "...";
            // The hover color covers only the name row, textHeight tall, not the preview below it.
            int nameColor = isHovered(mouseX, mouseY, x, y, textHeight) ? 0xFF03E3FC : 0xFFFFFFFF;
            ctx.method_51433(this.field_22793, displayName, x, y, nameColor, false);
            int previewY = y + textHeight + 10;
            // A null texture is drawn as a gray PLACEHOLDER_COLOR box of the preview size.
            class_2960 tex = imageManager.getPreviewTexture(fileName);

            if (tex != null) {
                ctx.method_25291(class_10799.field_56883, tex, x, previewY, 0, 0, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_WIDTH, PREVIEW_HEIGHT, 0xFFFFFFFF);
                // The Gif badge sits 4 px in from the preview's top-right corner, on a translucent
                // box with 2 px of padding.
                if (fileName.toLowerCase().endsWith(".gif")) {
                    String stamp = "Gif";
                    int stampWidth = this.field_22793.method_1727(stamp);
                    int stampX = x + PREVIEW_WIDTH - stampWidth - 4;
                    int stampY = previewY + 4;
                    ctx.method_25294(stampX - 2, stampY - 2, stampX + stampWidth + 2, stampY + this.field_22793.field_2000 + 2, 0x88000000);
                    ctx.method_51439(this.field_22793, class_2561.method_43470(stamp), stampX, stampY, 0xFFFFFFFF, false);
                }
            } else {
                ctx.method_25294(x, previewY, x + PREVIEW_WIDTH, previewY + PREVIEW_HEIGHT, PLACEHOLDER_COLOR);
            }

            if (selectedImages.contains(fileName)) {
                // The green selection outline lies one pixel outside the preview on every side.
                ctx.method_73198(x - 1, previewY - 1, PREVIEW_WIDTH + 2, PREVIEW_HEIGHT + 2, 0xFF00FF00);
            }

            // The clickable rectangle spans both name and preview: PREVIEW_WIDTH wide and
            // cellHeight tall.
            clickableAreas.put(new Rect(x, y, PREVIEW_WIDTH, cellHeight), fileName);
            x += cellWidth;
            // After every cols-th cell, x returns to the row start and y moves down by cellHeight
            // + GAP.
            if ((i + 1) % cols == 0) {
                x = (this.field_22789 - totalWidth) / 2;
                y += cellHeight + GAP;
            }
        }

        // The button textures are drawn after the grid, so they sit above any cell that reaches
        // them.
        ctx.method_25291(class_10799.field_56883, QUIT_TEXTURE, quitButton.method_46426(), quitButton.method_46427(), 0, 0, BUTTON_WIDTH, BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT, 0xFFFFFFFF);
        if (isMouseOver(quitButton, mouseX, mouseY)) {
            ctx.method_25294(quitButton.method_46426(), quitButton.method_46427(), quitButton.method_46426() + BUTTON_WIDTH, quitButton.method_46427() + BUTTON_HEIGHT, HOVER_EFFECT);
        }

        if (!fromFreehandMode && doneButton != null) {
            ctx.method_25291(class_10799.field_56883, DONE_TEXTURE, doneButton.method_46426(), doneButton.method_46427(), 0, 0, BUTTON_WIDTH, BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT, 0xFFFFFFFF);
            if (isMouseOver(doneButton, mouseX, mouseY)) {
                ctx.method_25294(doneButton.method_46426(), doneButton.method_46427(), doneButton.method_46426() + BUTTON_WIDTH, doneButton.method_46427() + BUTTON_HEIGHT, HOVER_EFFECT);
            }
        }
    }

    private boolean isMouseOver(class_4185 button, double mouseX, double mouseY) {
        return mouseX >= button.method_46426() && mouseX <= button.method_46426() + button.method_25368() &&
                mouseY >= button.method_46427() && mouseY <= button.method_46427() + button.method_25364();
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        // Buttons get the click first, so a button lying over a cell takes precedence.
        if (quitButton.method_25402(click, doubled)) return true;
        if (!fromFreehandMode && doneButton != null && doneButton.method_25402(click, doubled)) return true;

        // HashMap order is arbitrary, but cells are GAP px apart in both directions, so at most
        // one rectangle can contain the point.
        for (Map.Entry<Rect, String> entry : clickableAreas.entrySet()) {
            // Mouse coordinates are truncated to int before the inclusive bounds test.
            if (entry.getKey().contains((int) mouseX, (int) mouseY)) {
                String fileName = entry.getValue();
                try {
                    if (fromFreehandMode) {
                        imageManager.addImageFromListClick(fileName);
                        method_25419();
                    } else {
                        // Clicking a selected file removes it and frees a slot; a new file is
                        // added only while the selection is below imageLimit.
                        if (selectedImages.contains(fileName)) {
                            selectedImages.remove(fileName);
                        } else if (selectedImages.size() < imageLimit) {
                            selectedImages.add(fileName);
                        } else {
                            imageManager.sendMessage("Image selection limit reached (" + imageLimit + "). Cannot select more images.");
                        }
                    }
                } catch (Exception e) {
                    imageManager.sendMessage("Error handling image selection for " + fileName + ": " + e.getMessage());
                }
                // Any click inside a cell is consumed, even when the limit message was shown or an
                // exception was caught.
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int textHeight = this.field_22793.field_2000;
        int cellHeight = textHeight + 10 + PREVIEW_HEIGHT;
        int cols = Math.max(1, (this.field_22789 - START_X * 2) / (PREVIEW_WIDTH + GAP));
        // Repeats the layout from method_25394: 12 files in 5 columns make 3 rows, and with
        // textHeight 9 the cellHeight is 147, so totalHeight = 20 + 3*167 = 521 and a 480-tall
        // screen gets maxScroll 41.
        int totalRows = (int) Math.ceil((double) imageFiles.size() / cols);
        int totalHeight = START_Y + totalRows * (cellHeight + GAP);
        int maxScroll = Math.max(0, totalHeight - this.field_22790);

        // Each wheel unit moves 20 px, and a positive verticalAmount lowers the offset; the result
        // is then clamped to 0..maxScroll.
        scrollOffset -= (int) (verticalAmount * 20);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
        // Returns true for every scroll, so scroll events never reach super.
        return true;
    }

    @Override
    public void method_25419() {
        net.minecraft.class_310.method_1551().method_1507(parent);
    }
    /**
     * Tests against the name row only: PREVIEW_WIDTH wide and h tall, inclusive on all edges.
     */
    private boolean isHovered(double mx, double my, int x, int y, int h) {
        return mx >= x && mx <= x + PREVIEW_WIDTH && my >= y && my <= y + h;
    }

    /**
     * The bounds are inclusive on all four edges, so a rectangle covers width+1 by height+1
     * pixels.
     */
    private record Rect(int x, int y, int width, int height) {
        boolean contains(int px, int py) {
            return px >= x && px <= x + width && py >= y && py <= y + height;
        }
    }
}
