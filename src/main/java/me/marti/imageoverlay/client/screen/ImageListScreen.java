/*
 * Shows a scrolling grid of image files from the images folder, each with a preview, and works in
 * three ways. In freehand mode a click hands one file to imageManager and closes the screen.
 * Otherwise clicks toggle files into an ordered selection capped at imageLimit, and Done uses it.
 * From the first constructor Done builds a slideshow; from the second it stores the list in
 * Settings under the chosen Twitch event. extractRenderState rebuilds clickableAreas from the
 * tiles it actually draws, and mouseClicked tests against that map. Clicks therefore reach only
 * tiles drawn in the last frame, shifted by the scrollOffset that mouseScrolled keeps in range.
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

import me.marti.imageoverlay.client.config.Settings;
import me.marti.imageoverlay.client.manager.ImageManager;
import me.marti.imageoverlay.client.twitch.TwitchEventType;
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
public class ImageListScreen extends Screen {

    /**
     * A tile is PREVIEW_WIDTH wide and one text line plus 10 plus PREVIEW_HEIGHT tall.
     */
    public static final int PREVIEW_WIDTH = 128;
    public static final int PREVIEW_HEIGHT = 128;
    /**
     * GAP is used as the space between columns and rows, the side margin when counting columns,
     * and the top offset of the grid.
     */
    private static final int GAP = 20;
    private static final int START_X = GAP;
    private static final int START_Y = GAP;
    /**
     * Drawn in place of a preview when getPreviewTexture returns null.
     */
    private static final int PLACEHOLDER_COLOR = 0xFF444444;

    private static final Identifier QUIT_TEXTURE = Identifier.fromNamespaceAndPath("imageoverlay", "textures/quit.png");
    private static final Identifier DONE_TEXTURE = Identifier.fromNamespaceAndPath("imageoverlay", "textures/done.png");

    // 0x55000000 is the hex for a semi-transparent (approx 33% opacity) black in ARGB format
    private static final int HOVER_EFFECT = 0x55000000;

    private final Screen parent;
    private final ImageManager imageManager;
    private final List<String> imageFiles;
    /**
     * Cleared at the start of each render and filled only with tiles drawn in that frame. Tiles
     * scrolled above the top or below the bottom therefore cannot be clicked.
     */
    private final Map<Rect, String> clickableAreas = new HashMap<>();
    /**
     * A LinkedHashSet keeps the order of selection, so the list handed on later follows click
     * order.
     */
    private final Set<String> selectedImages = new LinkedHashSet<>();
    /**
     * Maximum number of selections; the second constructor sets it to the size of listImages at
     * construction time.
     */
    private final int imageLimit;
    private final boolean fromFreehandMode;
    private final int slideshowDurationSeconds;
    private final boolean autoMode;

    private Button doneButton;
    private Button quitButton;
    private int scrollOffset = 0;

    /**
     * Set only by the settings constructor and read only when fromSettings is true.
     */
    private TwitchEventType twitchEvent;
    private boolean fromSettings = false;

    public ImageListScreen(Screen parent, ImageManager imageManager, int imageLimit, boolean fromFreehandMode, int slideshowDurationSeconds, boolean autoMode) {
        super(Component.literal("Image List"));
        this.parent = parent;
        this.imageManager = imageManager;
        this.imageLimit = imageLimit;
        this.fromFreehandMode = fromFreehandMode;
        this.slideshowDurationSeconds = slideshowDurationSeconds;
        this.autoMode = autoMode;

        // The folder is read once, in the constructor, so files added while the screen is open
        // appear only when it is reopened. The filter ignores case: "A.PNG" and "b.jpeg" pass,
        // "c.webp" does not.
        File folder = ImageManager.IMAGES_FOLDER.toFile();
        if (folder.exists() && folder.isDirectory()) {
            String[] files = folder.list((dir, name) -> name.toLowerCase().matches(".*\\.(png|jpe?g|gif)$"));
            // File.list returns null when the folder cannot be read, and the order of its names is
            // not guaranteed.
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
     * Settings mode: Done saves the selection instead of starting a slideshow. Read failures here
     * leave the list empty without a chat warning.
     */
    public ImageListScreen(Screen parent, ImageManager imageManager, TwitchEventType event) {
        super(Component.literal("Select Images"));
        this.parent = parent;
        this.imageManager = imageManager;
        this.twitchEvent = event;
        this.fromSettings = true;

        this.imageLimit = imageManager.listImages().size();
        this.fromFreehandMode = false;
        // Duration and auto mode are placeholders here, because Done in settings mode returns
        // before createSlideshow is called.
        this.slideshowDurationSeconds = 0;
        this.autoMode = false;

        File folder = ImageManager.IMAGES_FOLDER.toFile();
        if (folder.exists() && folder.isDirectory()) {
            String[] files = folder.list((dir, name) -> name.toLowerCase().matches(".*\\.(png|jpe?g|gif)$"));
            if (files != null) {
                this.imageFiles = Arrays.stream(files).collect(Collectors.toList());
            } else {
                this.imageFiles = Collections.emptyList();
            }
        } else {
            this.imageFiles = Collections.emptyList();
        }
    }

    // Returns {doneX, quitX, y, buttonWidth, buttonHeight} for the bottom-right buttons
    private int[] getButtonData() {
        int screenWidth = this.width;
        int screenHeight = this.height;

        // Button size depends on the screen size
        int[] size = GuiUtils.getStandardButtonSize(width, height);
        int buttonWidth = size[0];
        int buttonHeight = size[1];

        // DYNAMIC SPACING AND MARGIN
        int spacing = Math.max(2, screenWidth / 100);
        int margin = Math.max(5, screenHeight / 40);

        // WIDTH-BASED HORIZONTAL ALIGNMENT
        int quitX = screenWidth - buttonWidth - margin;
        // Done sits one button width plus spacing to the left of Quit.
        int doneX = quitX - buttonWidth - spacing;

        // HEIGHT-BASED VERTICAL ALIGNMENT
        int y = screenHeight - buttonHeight - margin;

        return new int[]{doneX, quitX, y, buttonWidth, buttonHeight};
    }

    @Override
    protected void init() {
        super.init();

        // UNPACK THE BUTTON LAYOUT
        int[] data = getButtonData();
        int doneX = data[0];
        int quitX = data[1];
        int y = data[2];
        int w = data[3];
        int h = data[4];

        // 1. QUIT BUTTON
        this.quitButton = Button.builder(Component.empty(), button -> this.onClose())
                .bounds(quitX, y, w, h)
                .build();
        this.addRenderableWidget(this.quitButton);

        // In freehand mode no Done button is made and doneButton stays null, which the checks in
        // render and mouseClicked rely on.
        if (!fromFreehandMode) {
            this.doneButton = Button.builder(Component.empty(), button -> {
                        // An empty selection only sends a message; the screen stays open.
                        if (selectedImages.isEmpty()) {
                            imageManager.sendMessage("No images selected. Please select at least one image to start the slideshow.");
                            return;
                        }

                        if (fromSettings) {
                            Settings settings = Settings.get();
                            // A new ArrayList, in click order, so the stored list does not share
                            // the screen's set.
                            List<String> selected = new ArrayList<>(selectedImages);

                            switch (twitchEvent) {
                                case FOLLOW -> settings.followImages = selected;
                                case TIER1 -> settings.tier1Images = selected;
                                case TIER2 -> settings.tier2Images = selected;
                                case TIER3 -> settings.tier3Images = selected;
                                case PRIME -> settings.primeImages = selected;
                            }
                            // Settings are written before the screen closes back to parent.
                            Settings.save();
                            this.onClose();
                            return;
                        }

                        List<String> selected = new ArrayList<>(selectedImages);
                        // Any exception is reported in chat; the screen closes whether or not the
                        // slideshow was created.
                        try {
                            imageManager.createSlideshow(selected, slideshowDurationSeconds, autoMode);
                        } catch (Exception e) {
                            imageManager.sendMessage("Error creating slideshow: " + e.getMessage());
                        }
                        this.onClose();
                    })
                    .bounds(doneX, y, w, h)
                    .build();
            this.addRenderableWidget(this.doneButton);
        }
    }

    /**
     * Called directly at the start of extractRenderState to dim everything behind the grid.
     */
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
        guiGraphics.fill(0, 0, this.width, this.height, 0x88000000);
    }

    @Override
    public void extractRenderState(final @NonNull GuiGraphicsExtractor guiGraphics, final int mouseX, final int mouseY, final float delta) {
        this.extractBackground(guiGraphics, mouseX, mouseY, delta);
        // Cleared first so rectangles from an earlier scroll position cannot stay clickable.
        clickableAreas.clear();

        // The counter shows selected files against imageLimit, e.g. "Select Images (2/5)".
        String title = fromFreehandMode ? "Select Image" : "Select Images (" + selectedImages.size() + "/" + imageLimit + ")";
        int titleWidth = this.font.width(title);
        guiGraphics.text(this.font, title, this.width / 2 - titleWidth / 2, 10, 0xFFFFFFFF, false);

        // With the usual 9 px line this is 9 + 10 + 128 = 147.
        int itemHeight = font.lineHeight + 10 + PREVIEW_HEIGHT;
        int itemSpacing = PREVIEW_WIDTH + GAP;
        int availableWidth = this.width - 2 * GAP;
        // Example: width 854 leaves 814, and 814 / 148 = 5 columns. The grid is then 5*148 - 20 =
        // 720 wide and starts at (854 - 720) / 2 = 67.
        int columns = Math.max(1, availableWidth / itemSpacing);

        int totalContentWidth = columns * itemSpacing - GAP;
        int startX = (this.width - totalContentWidth) / 2;
        int startYWithScroll = START_Y - scrollOffset;

        int x = startX, y = startYWithScroll;
        int col = 0;

        for (int i = 0; i < imageFiles.size(); i++) {
            String fileName = imageFiles.get(i);
            // A tile lying wholly above the top is not drawn or registered, but still advances the
            // column and row so later tiles keep their places.
            if (y + itemHeight < 0) {
                col++;
                x += itemSpacing;
                if (col >= columns) {
                    col = 0;
                    x = startX;
                    y += itemHeight + GAP;
                }
                continue;
            }

            // Once a row begins below the bottom edge the loop stops; no later file can be drawn
            // or clicked in this frame.
            if (y > this.height) break;

            // A name cut to fit 128 px gets "..." appended, so it can run that much past the
            // preview.
            String displayName = font.plainSubstrByWidth(fileName, PREVIEW_WIDTH);
            if (!displayName.equals(fileName)) displayName += "...";
            // Only the name line reacts to hover, not the preview under it.
            int nameColor = isHovered(mouseX, mouseY, x, y, font.lineHeight) ? 0xFF03E3FC : 0xFFFFFFFF;
            guiGraphics.text(font, displayName, x, y, nameColor, false);

            int previewY = y + font.lineHeight + 10;
            Identifier tex = imageManager.getPreviewTexture(fileName);

            if (tex != null) {
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, tex, x, previewY, 0f, 0f, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_WIDTH, PREVIEW_HEIGHT, 0xFFFFFFFF);
            } else {
                guiGraphics.fill(x, previewY, x + PREVIEW_WIDTH, previewY + PREVIEW_HEIGHT, PLACEHOLDER_COLOR);
            }

            // Four 1 px strips frame the preview just outside its edges.
            if (selectedImages.contains(fileName)) {
                int border = 0xFF03E3FC;
                guiGraphics.fill(x - 1, previewY - 1, x + PREVIEW_WIDTH + 1, previewY, border);
                guiGraphics.fill(x - 1, previewY + PREVIEW_HEIGHT, x + PREVIEW_WIDTH + 1, previewY + PREVIEW_HEIGHT + 1, border);
                guiGraphics.fill(x - 1, previewY - 1, x, previewY + PREVIEW_HEIGHT + 1, border);
                guiGraphics.fill(x + PREVIEW_WIDTH, previewY - 1, x + PREVIEW_WIDTH + 1, previewY + PREVIEW_HEIGHT + 1, border);
            }

            // The hit box covers the name and the preview, PREVIEW_WIDTH wide and itemHeight tall;
            // the gaps between tiles are not clickable.
            clickableAreas.put(new Rect(x, y, PREVIEW_WIDTH, itemHeight), fileName);

            col++;
            x += itemSpacing;
            if (col >= columns) {
                col = 0;
                x = startX;
                y += itemHeight + GAP;
            }
        }

        // --- BUTTON RENDERING ---
        int[] data = getButtonData();
        int w = data[3];
        int h = data[4];

        // Render the Quit Icon
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, QUIT_TEXTURE, quitButton.getX(), quitButton.getY(), 0f, 0f, w, h, w, h, 0xFFFFFFFF);
        // Add the hover shadow
        if (isMouseOver(quitButton, mouseX, mouseY)) {
            guiGraphics.fill(quitButton.getX(), quitButton.getY(), quitButton.getX() + w, quitButton.getY() + h, HOVER_EFFECT);
        }

        if (!fromFreehandMode && doneButton != null) {
            // Render the Done Icon
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DONE_TEXTURE, doneButton.getX(), doneButton.getY(), 0f, 0f, w, h, w, h, 0xFFFFFFFF);
            // Add the hover shadow
            if (isMouseOver(doneButton, mouseX, mouseY)) {
                guiGraphics.fill(doneButton.getX(), doneButton.getY(), doneButton.getX() + w, doneButton.getY() + h, HOVER_EFFECT);
            }
        }
    }

    // Helper method to make hovering logic cleaner
    private boolean isMouseOver(Button button, double mouseX, double mouseY) {
        return mouseX >= button.getX() && mouseX <= button.getX() + button.getWidth() &&
                mouseY >= button.getY() && mouseY <= button.getY() + button.getHeight();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        double mouseX = click.x();
        double mouseY = click.y();

        // Let the buttons check if they were clicked first using their own logic
        if (quitButton.mouseClicked(click, doubled)) return true;
        if (!fromFreehandMode && doneButton != null && doneButton.mouseClicked(click, doubled)) return true;

        // Tiles sit 20 px apart and never overlap, so at most one rectangle can contain the point
        // and HashMap order does not matter.
        for (Map.Entry<Rect, String> entry : clickableAreas.entrySet()) {
            if (entry.getKey().contains((int) mouseX, (int) mouseY)) {
                String fileName = entry.getValue();
                // Freehand mode adds the single clicked file and leaves at once.
                if (fromFreehandMode) {
                    imageManager.addImageFromListClick(fileName);
                    this.onClose();
                } else {
                    // A second click removes a file. A new file is added at the end of the order
                    // only while below the limit; otherwise a chat message explains why.
                    if (selectedImages.contains(fileName)) selectedImages.remove(fileName);
                    else if (selectedImages.size() < imageLimit) selectedImages.add(fileName);
                    else imageManager.sendMessage("Image limit reached (" + imageLimit + ").");
                }
                return true;
            }
        }
        return super.mouseClicked(click, doubled);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int itemHeight = font.lineHeight + 10 + PREVIEW_HEIGHT;
        int columns = Math.max(1, (this.width - 2 * GAP) / (PREVIEW_WIDTH + GAP));
        // Example: 12 files in 5 columns gives ceil(2.4) = 3 rows.
        int rows = (int) Math.ceil((double) imageFiles.size() / columns);
        // Content height minus screen height. Three rows of 147 + 20 plus 20 is 521, so a 480-high
        // screen allows 41 px; the result is 0 when everything fits.
        int maxScroll = Math.max(0, START_Y + rows * (itemHeight + GAP) - this.height);

        // One notch (amount 1) moves 20 px. Scrolling up gives a positive amount and lowers the
        // offset.
        scrollOffset -= (int) (verticalAmount * 20);
        // Keeps the offset between 0 and the limit computed from the current size.
        scrollOffset = Math.clamp(scrollOffset, 0, maxScroll);
        return true;
    }

    @Override
    public void onClose() {
        // Every mode, including Quit, Done and a freehand pick, returns to parent.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Hover box is PREVIEW_WIDTH wide and h tall, starting at the tile's name line.
     */
    private boolean isHovered(double mx, double my, int x, int y, int h) {
        return mx >= x && mx <= x + PREVIEW_WIDTH && my >= y && my <= y + h;
    }

    /**
     * contains is inclusive on all four edges, so a rectangle answers for width+1 by height+1
     * pixels.
     */
    private record Rect(int x, int y, int width, int height) {
        boolean contains(int px, int py) {
            return px >= x && px <= x + width && py >= y && py <= y + height;
        }
    }
}
