/*
 * Shows a scrollable grid of image files from the overlays subfolder of ImageManager.IMAGES_FOLDER
 * and lets the user pick from it. The file list is read once in the constructor. Each render lays
 * the grid out again and records the visible cell rectangles in clickableAreas, and the click
 * handler hit-tests against that map, so clicks use the layout of the last frame. With
 * fromImageCountInput false, a click hands one path to ImageManager and returns to the parent.
 * With it true, clicks toggle entries in an ordered selection capped at imageLimit, and Done
 * passes that selection to createSlideshow.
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
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class OverlayListScreen extends class_437 {

    private static final Logger LOGGER = LoggerFactory.getLogger("ImageOverlay/OverlayListScreen");

    private final class_437 parent;
    private final ImageManager imageManager;
    private final List<String> imageFiles;
    /**
     * Cleared and refilled on every render with visible cells only, so the keys reflect the
     * scrollOffset of the last frame. Cells skipped above the top or cut off below the bottom have
     * no entry and cannot be clicked.
     */
    private final Map<Rect, String> clickableAreas = new HashMap<>();

    /**
     * Keeps the order of selection, which is the order handed to createSlideshow.
     */
    private final Set<String> selectedImages = new LinkedHashSet<>();
    /**
     * Upper bound on selectedImages in multi-select mode. In single-pick mode it only appears in
     * the title logic.
     */
    private final int imageLimit;

    public static final int PREVIEW_WIDTH = 160;
    /**
     * Integer division runs first: 160 / 16 = 10, and 10 * 9 = 90. A width that is not a multiple
     * of 16 would be truncated before the multiply.
     */
    public static final int PREVIEW_HEIGHT = PREVIEW_WIDTH / 16 * 9;

    private static final int GAP = 20;
    /**
     * START_X is the side margin used when counting columns, and START_Y is where the first row
     * begins below the title.
     */
    private static final int START_X = 20;
    private static final int START_Y = 40;
    private static final int MARGIN = 10;

    private static final int PLACEHOLDER_COLOR = 0xFF444444;

    private static final class_2960 QUIT_TEXTURE = class_2960.method_60655("imageoverlay", "textures/quit.png");
    private static final class_2960 DONE_TEXTURE = class_2960.method_60655("imageoverlay", "textures/done.png");

    /**
     * Pixels the grid is shifted up. The scroll handler keeps it between 0 and maxScroll.
     */
    private int scrollOffset = 0;
    private final int slideshowDurationSeconds;
    private final boolean autoMode;
    private final boolean fromImageCountInput;

    private class_4185 quitButton;
    private class_4185 doneButton;

    public OverlayListScreen(class_437 parent, ImageManager imageManager, int slideshowDurationSeconds, boolean autoMode, int imageLimit, boolean fromImageCountInput) {
        super(class_2561.method_43470("Overlay List"));
        this.parent = parent;
        this.imageManager = imageManager;
        this.slideshowDurationSeconds = slideshowDurationSeconds;
        this.autoMode = autoMode;
        this.imageLimit = imageLimit;
        this.fromImageCountInput = fromImageCountInput;

        File folder = ImageManager.IMAGES_FOLDER.resolve("overlays").toFile();
        if (folder.exists() && folder.isDirectory()) {
            // The extension match ignores case and accepts png, jpg, jpeg and gif. File.list gives
            // no ordering guarantee and returns null on an I/O error, which is mapped to an empty
            // list below.
            String[] files = folder.list((d, name) -> name.toLowerCase().matches(".*\\.(png|jpe?g|gif)$"));
            this.imageFiles = files != null
                    ? Arrays.stream(files).collect(Collectors.toList())
                    : Collections.emptyList();
            if (imageFiles.isEmpty()) {
                LOGGER.warn("No overlay images found in '{}'. The screen will show up empty.", folder.getAbsolutePath());
            } else {
                LOGGER.info("Loaded {} overlay images from '{}'.", imageFiles.size(), folder.getAbsolutePath());
            }
        } else {
            LOGGER.error("Overlay folder '{}' does not exist or is not a directory. No overlays can be displayed.", folder.getAbsolutePath());
            this.imageFiles = Collections.emptyList();
        }
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // The button has empty text because the render method draws QUIT_TEXTURE at its position.
        // It sits 50x20 in the bottom-right corner, MARGIN from both edges.
        quitButton = class_4185.method_46430(class_2561.method_43473(), button -> {
            LOGGER.debug("Quit button pressed. Returning to parent screen.");
            this.method_25419();
        }).method_46434(field_22789 - 50 - MARGIN, field_22790 - 20 - MARGIN, 50, 20).method_46431();
        method_37063(quitButton);

        if (fromImageCountInput) {
            // Done sits 60 pixels left of quit, leaving a 10-pixel gap. It copies the selection in
            // insertion order and closes the screen whether or not anything was selected.
            doneButton = class_4185.method_46430(class_2561.method_43473(), button -> {
                if (!selectedImages.isEmpty()) {
                    LOGGER.info("Creating slideshow with {} selected overlays. Duration={}s, autoMode={}",
                            selectedImages.size(), slideshowDurationSeconds, autoMode);
                    imageManager.createSlideshow(new ArrayList<>(selectedImages), slideshowDurationSeconds, autoMode);
                } else {
                    LOGGER.warn("Done button pressed but no overlays were selected. Slideshow will not be created.");
                }
                this.method_25419();
            }).method_46434(field_22789 - 110 - MARGIN, field_22790 - 20 - MARGIN, 50, 20).method_46431();
            method_37063(doneButton);
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ctx.method_25294(0, 0, field_22789, field_22790, 0x88000000);
        clickableAreas.clear();

        String title = fromImageCountInput ? "Select Overlays (" + selectedImages.size() + "/" + imageLimit + ")" : "Select Overlay";
        int titleWidth = field_22793.method_1727(title);
        ctx.method_51433(field_22793, title, field_22789 / 2 - titleWidth / 2, MARGIN, 0xFFFFFFFF, false);

        int nameHeight = field_22793.field_2000;
        int cellHeight = nameHeight + 10 + PREVIEW_HEIGHT;
        int cellWidth = PREVIEW_WIDTH + GAP;
        // Both side margins are subtracted before dividing by the cell pitch. For width 480: (480
        // - 40) / 180 = 2 columns, totalWidth = 2 * 180 - 20 = 340, so x starts at 70. Math.max
        // keeps at least one column on very narrow windows.
        int cols = Math.max(1, (field_22789 - START_X * 2) / cellWidth);
        int totalWidth = cols * cellWidth - GAP;
        int x = (field_22789 - totalWidth) / 2;
        int y = START_Y - scrollOffset;

        for (int i = 0; i < imageFiles.size(); i++) {
            String fileName = imageFiles.get(i);
            String relativePath = "overlays/" + fileName;

            // A cell entirely above the top edge is not drawn, but x and y still advance exactly
            // as for a drawn cell, so later cells keep their grid positions.
            if (y + cellHeight < 0) {
                x += cellWidth;
                if ((i + 1) % cols == 0) {
                    x = (field_22789 - totalWidth) / 2;
                    y += cellHeight + GAP;
                }
                continue;
            }

            // Once a cell starts below the bottom edge, this cell and all later ones are skipped.
            if (y > field_22790) break;

            // The name is trimmed to the preview width, and "..." is appended only when trimming
            // changed it.
            String displayName = field_22793.method_27523(fileName, PREVIEW_WIDTH);
            if (!displayName.equals(fileName)) displayName += "...";
            // The hover test for the name uses only the text row's height, not the whole cell.
            int nameColor = isHovered(mouseX, mouseY, x, y, nameHeight) ? 0xFF03E3FC : 0xFFFFFFFF;
            ctx.method_51433(field_22793, displayName, x, y, nameColor, false);

            int previewY = y + nameHeight + 10;
            class_2960 tex = imageManager.getPreviewTexture(relativePath);
            if (tex != null) {
                ctx.method_25291(class_10799.field_56883,
                        tex, x, previewY, 0, 0,
                        PREVIEW_WIDTH, PREVIEW_HEIGHT,
                        PREVIEW_WIDTH, PREVIEW_HEIGHT,
                        0xFFFFFFFF);

                // Marks GIF files with a label 4 pixels inside the preview's top-right corner, on
                // a 2-pixel-padded translucent backing.
                if (fileName.toLowerCase().endsWith(".gif")) {
                    String stamp = "Gif";
                    int stampWidth = field_22793.method_1727(stamp);
                    int stampX = x + PREVIEW_WIDTH - stampWidth - 4;
                    int stampY = previewY + 4;

                    ctx.method_25294(stampX - 2, stampY - 2, stampX + stampWidth + 2, stampY + field_22793.field_2000 + 2, 0x88000000);
                    ctx.method_51439(field_22793, class_2561.method_43470(stamp), stampX, stampY, 0xFFFFFFFF, false);
                }
            } else {
                LOGGER.warn("Failed to load preview texture for overlay '{}'. Using placeholder.", relativePath);
                ctx.method_25294(x, previewY, x + PREVIEW_WIDTH, previewY + PREVIEW_HEIGHT, PLACEHOLDER_COLOR);
            }

            // Selection keys are the "overlays/"-prefixed paths, the same form that is handed to
            // ImageManager.
            if (selectedImages.contains(relativePath)) {
                ctx.method_73198(x - 1, previewY - 1, PREVIEW_WIDTH + 2, PREVIEW_HEIGHT + 2, 0xFF00FF00);
            }

            // The clickable area spans the name and the preview (cellHeight) across PREVIEW_WIDTH.
            // The gap to the next column is not included.
            clickableAreas.put(new Rect(x, y, PREVIEW_WIDTH, cellHeight), relativePath);

            x += cellWidth;
            // The grid wraps after every cols cells, and rows are cellHeight + GAP apart.
            if ((i + 1) % cols == 0) {
                x = (field_22789 - totalWidth) / 2;
                y += cellHeight + GAP;
            }
        }

        // The button textures are drawn after the grid, at the widgets' own positions, so they
        // appear on top of any cells beneath them.
        ctx.method_25291(
                class_10799.field_56883,
                QUIT_TEXTURE,
                quitButton.method_46426(), quitButton.method_46427(),
                0, 0,
                50, 20,
                50, 20,
                0xFFFFFFFF
        );

        if (fromImageCountInput && doneButton != null) {
            ctx.method_25291(
                    class_10799.field_56883,
                    DONE_TEXTURE,
                    doneButton.method_46426(), doneButton.method_46427(),
                    0, 0,
                    50, 20,
                    50, 20,
                    0xFFFFFFFF
            );
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // The buttons get the first chance at a click. quitButton is created in the init method,
        // which has to run before any click arrives.
        if (quitButton.method_25402(click, doubled)) return true;
        if (fromImageCountInput && doneButton != null && doneButton.method_25402(click, doubled)) return true;

        // Coordinates are truncated to int to match the Rect bounds.
        int mx = (int) click.comp_4798();
        int my = (int) click.comp_4799();

        for (Map.Entry<Rect, String> entry : clickableAreas.entrySet()) {
            if (entry.getKey().contains(mx, my)) {
                String path = entry.getValue();
                if (fromImageCountInput) {
                    // A second click deselects and frees a slot. At the limit, clicks on
                    // unselected entries are ignored.
                    if (selectedImages.contains(path)) {
                        selectedImages.remove(path);
                        LOGGER.debug("Overlay '{}' deselected. Total selected: {}", path, selectedImages.size());
                    } else if (selectedImages.size() < imageLimit) {
                        selectedImages.add(path);
                        LOGGER.debug("Overlay '{}' selected. Total selected: {}", path, selectedImages.size());
                    } else {
                        LOGGER.warn("Selection limit of {} overlays reached. '{}' was ignored.", imageLimit, path);
                    }
                } else {
                    LOGGER.info("Overlay '{}' chosen. Adding to manager and closing screen.", path);
                    imageManager.addImageFromListClick(path);
                    this.method_25419();
                }
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int nameHeight = field_22793.field_2000;
        int cellHeight = nameHeight + 10 + PREVIEW_HEIGHT;
        int cellWidth = PREVIEW_WIDTH + GAP;
        int cols = Math.max(1, (field_22789 - START_X * 2) / cellWidth);
        // Rows are rounded up, so 5 files in 2 columns make 3 rows. totalHeight includes a
        // trailing GAP after the last row, and maxScroll is 0 when everything fits.
        int totalRows = (int) Math.ceil((double) imageFiles.size() / cols);
        int totalHeight = START_Y + totalRows * (cellHeight + GAP);
        int maxScroll = Math.max(0, totalHeight - field_22790);
        int oldOffset = scrollOffset;
        // A positive verticalAmount lowers the offset and moves the grid back toward the top, 20
        // pixels per unit.
        scrollOffset -= (int) (verticalAmount * 20);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
        if (oldOffset != scrollOffset) LOGGER.trace("Scroll updated: {} -> {}", oldOffset, scrollOffset);
        return true;
    }

    private boolean isHovered(double mx, double my, int x, int y, int h) {
        return mx >= x && mx <= x + PREVIEW_WIDTH && my >= y && my <= y + h;
    }

    private record Rect(int x, int y, int width, int height) {
        boolean contains(int px, int py) {
            // Edges are inclusive, so a hit area is one pixel wider and taller than width and
            // height.
            return px >= x && px <= x + width && py >= y && py <= y + height;
        }
    }

    @Override
    public void method_25419() {
        LOGGER.debug("Closing OverlayListScreen and returning to parent.");
        // Quit, Done and a single pick all close the screen through this method, which returns to
        // the parent rather than leaving no screen open.
        class_310.method_1551().method_1507(parent);
    }
}
