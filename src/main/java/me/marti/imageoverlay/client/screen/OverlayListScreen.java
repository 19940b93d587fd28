/*
 * Shows the image files from the overlays subfolder as a scrollable grid of previews. It has two
 * modes chosen at construction. In single-pick mode, clicking a cell hands that image to the
 * manager and returns to the parent screen. In multi-select mode, clicks toggle up to imageLimit
 * selections, and a Done button turns them into a slideshow. Each render rebuilds the map from
 * on-screen cell rectangles to relative paths, and clicks are hit-tested against the rectangles
 * from the last frame. Scrolling shifts the grid by a clamped pixel offset.
 */
package me.marti.imageoverlay.client.screen;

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

import me.marti.imageoverlay.client.manager.ImageManager;
import me.marti.imageoverlay.util.GuiUtils;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.NonNull;

@Environment(EnvType.CLIENT)
public class OverlayListScreen extends Screen {
    /**
     * Every preview is stretched to this fixed 160 by 90 box, whatever the image's own aspect
     * ratio.
     */
    public static final int PREVIEW_WIDTH = 160;
    public static final int PREVIEW_HEIGHT = 90;
    private static final int GAP = 20;
    private static final int START_X = 20;
    private static final int START_Y = 40;

    private static final int PLACEHOLDER_COLOR = 0xFF444444;
    private static final Identifier QUIT_TEXTURE = Identifier.fromNamespaceAndPath("imageoverlay", "textures/quit.png");
    private static final Identifier DONE_TEXTURE = Identifier.fromNamespaceAndPath("imageoverlay", "textures/done.png");
    private static final int HOVER_EFFECT = 0x55000000;

    private final Screen parent;
    private final ImageManager imageManager;
    /**
     * The file list is read once in the constructor, so files added while the screen is open
     * appear only after it is reopened.
     */
    private final List<String> imageFiles;
    /**
     * Holds only the cells drawn in the last frame. Cells skipped above or below the viewport have
     * no entry and cannot be clicked.
     */
    private final Map<Rect, String> clickableAreas = new HashMap<>();
    private final Set<String> selectedImages = new LinkedHashSet<>();

    private final int imageLimit;
    private final int slideshowDurationSeconds;
    private final boolean autoMode;
    private final boolean fromImageCountInput;

    /**
     * Pixels scrolled down from the top of the grid. mouseScrolled keeps it between 0 and the
     * content overflow.
     */
    private int scrollOffset = 0;

    private Button quitButton;
    private Button doneButton;

    public OverlayListScreen(Screen parent, ImageManager imageManager, int slideshowDurationSeconds, boolean autoMode, int imageLimit, boolean fromImageCountInput) {
        super(Component.literal("Overlay List"));
        this.parent = parent;
        this.imageManager = imageManager;
        this.slideshowDurationSeconds = slideshowDurationSeconds;
        this.autoMode = autoMode;
        this.imageLimit = imageLimit;
        this.fromImageCountInput = fromImageCountInput;

        File folder = ImageManager.IMAGES_FOLDER.resolve("overlays").toFile();
        if (folder.exists() && folder.isDirectory()) {
            // Names are lowercased before matching, so for example PHOTO.JPEG passes. Only png,
            // jpg, jpeg and gif names are kept.
            String[] files = folder.list((dir, name) -> name.toLowerCase().matches(".*\\.(png|jpe?g|gif)$"));
            // File.list returns null on an I/O error, and that case is treated as an empty folder.
            // Listing order is whatever the file system returns.
            this.imageFiles = files != null ? Arrays.stream(files).collect(Collectors.toList()) : Collections.emptyList();
        } else {
            this.imageFiles = Collections.emptyList();
        }
    }

    @Override
    protected void init() {
        super.init();
        int[] buttonSize = GuiUtils.getStandardButtonSize(width, height);
        int buttonWidth = buttonSize[0];
        int buttonHeight = buttonSize[1];

        int margin = Math.max(5, height / 40);
        int spacing = Math.max(2, width / 100);

        int quitX = width - buttonWidth - margin;
        int quitY = height - buttonHeight - margin;

        // The buttons carry empty labels. Their icons are blitted over their bounds in
        // extractRenderState.
        quitButton = Button.builder(Component.empty(), button -> this.onClose())
                .bounds(quitX, quitY, buttonWidth, buttonHeight)
                .build();
        this.addRenderableWidget(quitButton);

        if (fromImageCountInput) {
            int doneX = quitX - buttonWidth - spacing;
            // Done always closes the screen, and an empty selection creates nothing. The set keeps
            // insertion order, so the slideshow order follows click order.
            doneButton = Button.builder(Component.empty(), button -> {
                if (!selectedImages.isEmpty()) {
                    imageManager.createSlideshow(new ArrayList<>(selectedImages), slideshowDurationSeconds, autoMode);
                }
                this.onClose();
            }).bounds(doneX, quitY, buttonWidth, buttonHeight).build();
            this.addRenderableWidget(doneButton);
        }
    }

    @Override
    public void extractRenderState(@NonNull GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
        // Half-transparent black dims the game behind the grid.
        guiGraphics.fill(0, 0, this.width, this.height, 0x88000000);
        // Clearing first ensures that areas from a previous scroll position cannot receive clicks.
        clickableAreas.clear();

        String title = fromImageCountInput ? "Select Overlays (" + selectedImages.size() + "/" + imageLimit + ")" : "Select Overlay";
        int titleWidth = this.font.width(title);
        guiGraphics.text(this.font, title, this.width / 2 - titleWidth / 2, 10, 0xFFFFFFFF, false);

        int textHeight = this.font.lineHeight;
        // A cell is the name line, a 10-pixel gap, then the preview. With a 9-pixel font that is 9
        // + 10 + 90 = 109.
        int cellHeight = textHeight + 10 + PREVIEW_HEIGHT;
        int cellWidth = PREVIEW_WIDTH + GAP;

        // At a width of 480, (480 - 40) / 180 gives 2 columns. totalWidth is then 2 * 180 - 20 =
        // 340, and x starts at (480 - 340) / 2 = 70, which centres the grid. There is always at
        // least one column, even on very narrow screens.
        int cols = Math.max(1, (this.width - START_X * 2) / cellWidth);
        int totalWidth = cols * cellWidth - GAP;
        int x = (this.width - totalWidth) / 2;
        int y = START_Y - scrollOffset;

        for (int i = 0; i < imageFiles.size(); i++) {
            String fileName = imageFiles.get(i);
            String relativePath = "overlays/" + fileName;

            // A cell scrolled fully above the top is not drawn, but x and y still advance, so the
            // cells below keep their positions.
            if (y + cellHeight < 0) {
                x += cellWidth;
                if ((i + 1) % cols == 0) {
                    x = (this.width - totalWidth) / 2;
                    y += cellHeight + GAP;
                }
                continue;
            }

            // Once a row starts below the bottom edge, every later row does too, so the loop stops
            // there. A row that only partly fits is still drawn.
            if (y > this.height) break;

            String displayName = this.font.plainSubstrByWidth(fileName, PREVIEW_WIDTH);
            // The ellipsis is appended after truncating to the preview width, so a truncated name
            // can run slightly past the preview.
            if (!displayName.equals(fileName)) displayName += "...";
            // Hover highlighting covers only the name line, while the clickable area covers the
            // whole cell.
            int nameColor = isHovered(mouseX, mouseY, x, y, textHeight) ? 0xFF03E3FC : 0xFFFFFFFF;
            guiGraphics.text(this.font, displayName, x, y, nameColor, false);

            int previewY = y + textHeight + 10;

            Identifier tex = imageManager.getPreviewTexture(relativePath);
            if (tex != null) {
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, tex, x, previewY, 0f, 0f, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_WIDTH, PREVIEW_HEIGHT, 0xFFFFFFFF);
            } else {
                // When the manager has no preview texture for the path, a grey box of the same
                // size stands in.
                guiGraphics.fill(x, previewY, x + PREVIEW_WIDTH, previewY + PREVIEW_HEIGHT, PLACEHOLDER_COLOR);
            }

            if (selectedImages.contains(relativePath)) {
                guiGraphics.outline(x - 1, previewY - 1, PREVIEW_WIDTH + 2, PREVIEW_HEIGHT + 2, 0xFF00FF00);
            }

            // The rectangle spans the name and the preview, so a click on either picks the image.
            clickableAreas.put(new Rect(x, y, PREVIEW_WIDTH, cellHeight), relativePath);

            x += cellWidth;
            // After every cols cells, x returns to the left margin and y moves down one cell plus
            // the gap.
            if ((i + 1) % cols == 0) {
                x = (this.width - totalWidth) / 2;
                y += cellHeight + GAP;
            }
        }

        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, QUIT_TEXTURE, quitButton.getX(), quitButton.getY(), 0.0F, 0.0F, quitButton.getWidth(), quitButton.getHeight(), quitButton.getWidth(), quitButton.getHeight(), 0xFFFFFFFF);
        if (isMouseOver(quitButton, mouseX, mouseY)) {
            guiGraphics.fill(quitButton.getX(), quitButton.getY(), quitButton.getX() + quitButton.getWidth(), quitButton.getY() + quitButton.getHeight(), HOVER_EFFECT);
        }

        if (fromImageCountInput && doneButton != null) {
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DONE_TEXTURE, doneButton.getX(), doneButton.getY(), 0.0F, 0.0F, doneButton.getWidth(), doneButton.getHeight(), doneButton.getWidth(), doneButton.getHeight(), 0xFFFFFFFF);
            if (isMouseOver(doneButton, mouseX, mouseY)) {
                guiGraphics.fill(doneButton.getX(), doneButton.getY(), doneButton.getX() + doneButton.getWidth(), doneButton.getY() + doneButton.getHeight(), HOVER_EFFECT);
            }
        }
    }

    private boolean isMouseOver(Button button, double mouseX, double mouseY) {
        return mouseX >= button.getX() && mouseX <= button.getX() + button.getWidth() && mouseY >= button.getY() && mouseY <= button.getY() + button.getHeight();
    }

    @Override
    public boolean mouseClicked(@NonNull MouseButtonEvent click, boolean doubled) {
        // The buttons are checked before the grid, so a button drawn over a grid cell wins the
        // click.
        if (quitButton.mouseClicked(click, doubled)) return true;
        if (fromImageCountInput && doneButton != null && doneButton.mouseClicked(click, doubled)) return true;

        // Coordinates are truncated to ints before the inclusive rectangle test.
        int mx = (int) click.x(), my = (int) click.y();
        for (Map.Entry<Rect, String> entry : clickableAreas.entrySet()) {
            if (entry.getKey().contains(mx, my)) {
                String path = entry.getValue();
                if (fromImageCountInput) {
                    // A selected path is removed. A new one is added only while below imageLimit,
                    // and at the limit the click is consumed with no change.
                    if (selectedImages.contains(path)) {
                        selectedImages.remove(path);
                    } else if (selectedImages.size() < imageLimit) {
                        selectedImages.add(path);
                    }
                } else {
                    imageManager.addImageFromListClick(path);
                    this.onClose();
                }
                return true;
            }
        }
        return super.mouseClicked(click, doubled);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int textHeight = this.font.lineHeight;
        int cellHeight = textHeight + 10 + PREVIEW_HEIGHT;
        int cellWidth = PREVIEW_WIDTH + GAP;
        int cols = Math.max(1, (this.width - START_X * 2) / cellWidth);
        // For example, 5 files in 2 columns need ceil(2.5) = 3 rows. totalHeight is then 40 + 3 *
        // (109 + 20) = 427, and at a height of 300 maxScroll is 127.
        int totalRows = (int) Math.ceil((double) imageFiles.size() / cols);
        int totalHeight = START_Y + totalRows * (cellHeight + GAP);
        int maxScroll = Math.max(0, totalHeight - this.height);
        // Each wheel unit moves 20 pixels. A positive vertical amount lowers the offset and
        // scrolls toward the top.
        scrollOffset -= (int) (verticalAmount * 20);
        // Clamping keeps the offset at 0 when everything fits, because maxScroll is never
        // negative.
        scrollOffset = Math.clamp(scrollOffset, 0, maxScroll);
        return true;
    }

    private boolean isHovered(double mx, double my, int x, int y, int h) {
        return mx >= x && mx <= x + PREVIEW_WIDTH && my >= y && my <= y + h;
    }

    @Override
    public void onClose() {
        // Every exit path, including Quit, Done and a single pick, returns to the parent screen
        // rather than closing all screens.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private record Rect(int x, int y, int width, int height) {
        boolean contains(int px, int py) {
            return px >= x && px <= x + width && py >= y && py <= y + height;
        }
    }
}
