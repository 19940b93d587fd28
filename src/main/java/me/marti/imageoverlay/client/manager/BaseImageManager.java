/*
 * Keeps a list of on-screen images and lets the player place them while in move mode: left press
 * picks an image and a mode (drag, edge resize or Alt-corner rotate), drag events apply the
 * change, and release saves and clears the selection. Right-click opens either a transparency
 * slider or, with Alt, a context menu whose items change layer, size, rotation or alpha, or delete
 * the image. Every input handler reads cursorX/cursorY, so updateCursorPosition must run first.
 * Each frame the render entry points call one shared routine that prunes expired images, reacts to
 * window and world changes, and draws images, handles, slider, menu and info box. Subclasses
 * supply textures, persistence, presets and the world load/unload hooks.
 */
package me.marti.imageoverlay.client.manager;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.ArrayList;
import java.util.List;

import me.marti.imageoverlay.client.renderer.RenderedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3x2fStack;

/**
 * Subclasses implement the abstract methods below; all state here is shared between the input
 * handlers and the render methods.
 */
public abstract class BaseImageManager {

    /**
     * List order matters: images are drawn in list order, so later ones cover earlier ones in the
     * same layer, and left-click hit tests walk from the end so the topmost image wins.
     */
    public final List<RenderedImage> activeImages = new ArrayList<>();
    /**
     * Last cursor position, truncated to int by updateCursorPosition; every hit test, the slider
     * and the context menu read these two fields.
     */
    public int cursorX = 0, cursorY = 0;

    // State Flags
    private boolean moveMode = false;
    /**
     * Set by handleMouseClick and read by handleDrag to pick between resizing and plain dragging.
     */
    private boolean isResizing = false;
    /**
     * Set only when Alt is held and the press lands near a corner; handleMouseClick returns before
     * any resize check in that case, so it never coexists with isResizing from the same press.
     */
    private boolean isRotating = false;
    /**
     * Which edges were grabbed at press time; both horizontal edges or both vertical edges can be
     * true at once on images no wider or taller than twice RESIZE_THRESHOLD.
     */
    private boolean resizeLeft = false, resizeRight = false, resizeTop = false, resizeBottom = false;
    /**
     * Image being dragged, resized or rotated; set by handleMouseClick, cleared on release, and
     * also used to show the info box.
     */
    private RenderedImage selectedImage = null;

    // Drag/Resize Offsets
    private int dragOffsetX = 0;
    /**
     * Cursor offset from the image's top-left corner at press time, kept so the image does not
     * jump to the cursor when dragging starts.
     */
    private int dragOffsetY = 0;
    /**
     * Snapshot taken at press time; resize and rotation are computed from these rather than step
     * by step, so repeated drag events do not accumulate rounding error.
     */
    private int initialCursorX, initialCursorY;
    private int initialImageX, initialImageY;
    private int initialImageWidth, initialImageHeight;
    private float initialRotation = 0;

    // Transparency Slider State
    private static final int SLIDER_WIDTH = 11;
    private static final int SLIDER_HANDLE_HEIGHT = 8;
    /**
     * SLIDER_WIDTH and SLIDER_HANDLE_HEIGHT match the slider texture sizes passed to blit in
     * renderTransparencySlider.
     */
    private static final int SLIDER_MARGIN = 3; // Margin between image and slider
    /**
     * Shown by a plain right-click on an image; any drag of an image or a mouse release hides it
     * again.
     */
    private boolean isTransparencySliderVisible = false;
    private RenderedImage transparencyTarget = null;

    /**
     * Start at -1 so the first checkAndUpdateWindowSize call runs the update.
     */
    private int lastWindowWidth = -1;
    private int lastWindowHeight = -1;

    // Resize Threshold
    private static final int RESIZE_THRESHOLD = 5;

    // Cross box
    private static final int CROSS_SIZE = 12;

    /**
     * Flipped to true by the first initCursors call and never reset.
     */
    private boolean cursorsInitialized = false;

    /**
     * Non-null while a menu is open; handleDrag ignores input and left/right clicks go to the menu
     * first while it is set.
     */
    private ContextMenu activeContextMenu = null;
    private RenderedImage contextMenuTarget = null;

    /**
     * Level presence seen on the previous render call, compared each frame to fire onWorldLoad or
     * onWorldUnload once per transition.
     */
    private boolean wasInWorld = false;

    /**
     * Callers treat a null result as nothing to draw, both here and in renderImage.
     */
    public abstract Identifier getTextureFor(String name);

    /**
     * Called after almost every change, including each drag event, so it may run many times per
     * second.
     */
    public abstract void saveConfiguration();

    public abstract void savePreset(String name);

    public abstract void loadPreset(String name);

    public abstract void deletePreset(String name);

    public abstract List<String> listPresets();

    /**
     * Steps only slideshows in manual mode; any result below zero wraps to the last index and any
     * at or past the size wraps to 0. Example: three slides at index 0 with direction -1 gives -1,
     * which becomes 2; at index 2 with +1 gives 3, which becomes 0. A one-slide slideshow wraps
     * back to its own index and counts as unchanged.
     */
    public void manualAdvanceSlideshow(int direction) {
        boolean changed = false;
        for (RenderedImage img : activeImages) {
            if (img.isSlideshow() && !img.autoMode) {
                int newIndex = img.currentSlideshowIndex + direction;
                if (newIndex < 0) newIndex = img.slideshowImages.size() - 1;
                else if (newIndex >= img.slideshowImages.size()) newIndex = 0;

                if (newIndex != img.currentSlideshowIndex) {
                    img.currentSlideshowIndex = newIndex;
                    // Restarting the timer and cancelling the fade makes the new slide show at
                    // full opacity at once instead of mid-crossfade.
                    img.lastSlideshowChange = System.currentTimeMillis();
                    img.isSlideshowFadingOut = false;
                    img.fadeAlpha = 1.0f;
                    changed = true;
                }
            }
        }
        // Saves once for all stepped slideshows rather than once per image.
        if (changed) saveConfiguration();
    }

    public void toggleMoveMode() {
        // Move mode can only be toggled inside a world; renderImagesInternal also draws nothing
        // without a level.
        if (Minecraft.getInstance().level == null) return;
        moveMode = !moveMode;
        // Entering or leaving move mode drops the current selection, resize state, slider and menu
        // so no stale interaction carries over.
        selectedImage = null;
        isResizing = false;
        isTransparencySliderVisible = false;
        activeContextMenu = null;
    }

    public boolean isInMoveMode() {
        return moveMode;
    }

    /**
     * Updates cursor position
     */
    public void updateCursorPosition(double mouseX, double mouseY) {
        // Casting truncates toward zero, so 12.9 becomes 12; all hit tests work on these int
        // values.
        this.cursorX = (int) mouseX;
        this.cursorY = (int) mouseY;
    }

    /**
     * Plain right-click targets the transparency slider; Alt plus right-click drives the context
     * menu.
     */
    public void handleRightClick() {
        if (!moveMode) return;

        // GLFW key codes of left and right Alt.
        boolean altHeld = InputConstants.isKeyDown(342) || InputConstants.isKeyDown(346);

        if (altHeld) {
            // handleClick always leaves the menu hidden and isHidden() then returns true, so any
            // click, on an item or outside, closes the menu and drops both references.
            if (activeContextMenu != null) {
                activeContextMenu.handleClick();
                if (activeContextMenu.isHidden()) {
                    activeContextMenu = null;
                    contextMenuTarget = null;
                }
                return;
            }

            // Picks the first image in list order under the cursor, unlike left-click, which
            // searches from the end.
            for (RenderedImage img : activeImages) {
                if (isCursorInside(img)) {
                    createContextMenu(img);
                    return;
                }
            }

            // Alt plus right-click on empty space leaves no menu or target behind.
            activeContextMenu = null;
            contextMenuTarget = null;
        } else {
            // The slider attaches to the first matching image; its alpha then follows handleDrag
            // while the slider stays visible.
            for (RenderedImage img : activeImages) {
                if (isCursorInside(img)) {
                    isTransparencySliderVisible = true;
                    transparencyTarget = img;
                    return;
                }
            }

            // Close transparency slider if clicking outside and no images found
            isTransparencySliderVisible = false;
            transparencyTarget = null;
        }
    }

    // Context menu creation
    private void createContextMenu(RenderedImage image) {
        // The menu is anchored at the cursor; ContextMenu.render and handleClick shift it back on
        // screen if it would overflow.
        activeContextMenu = new ContextMenu(cursorX, cursorY);
        contextMenuTarget = image;

        activeContextMenu.addItem("imageoverlay.menu.move_behind_everything", () -> {
            // Layer values -1, 0, 1 and 2 match the targetLayer passed by the four renderHud
            // methods below.
            image.renderLayer = -1;
            saveConfiguration();
        });

        activeContextMenu.addItem("imageoverlay.menu.move_behind_hotbar", () -> {
            image.renderLayer = 0;
            saveConfiguration();
        });

        activeContextMenu.addItem("imageoverlay.menu.move_infront_hotbar", () -> {
            image.renderLayer = 1;
            saveConfiguration();
        });

        activeContextMenu.addItem("imageoverlay.menu.move_frontmost", () -> {
            image.renderLayer = 2;
            saveConfiguration();
        });

        activeContextMenu.addItem("imageoverlay.menu.delete", () -> {
            // List.remove(Object) drops the first element equal to this image.
            activeImages.remove(image);
            saveConfiguration();
        });

        activeContextMenu.addItem("imageoverlay.menu.reset_rotation", () -> {
            image.rotation = 0F;
            saveConfiguration();
        });

        activeContextMenu.addItem("imageoverlay.menu.reset_size", () -> {
            Minecraft client = Minecraft.getInstance();
            // Resets to 200 by 200 scaled units and recomputes the fractions from the current
            // scaled screen; on a 400 by 300 screen that gives relWidth 0.5 and relHeight about
            // 0.667. Position is left unchanged.
            int defaultSize = 200;
            image.width = defaultSize;
            image.height = defaultSize;
            image.relWidth = (float) defaultSize / client.getWindow().getGuiScaledWidth();
            image.relHeight = (float) defaultSize / client.getWindow().getGuiScaledHeight();
            saveConfiguration();
        });

        activeContextMenu.addItem("imageoverlay.menu.reset_transparency", () -> {
            image.alpha = 1.0f;
            saveConfiguration();
        });
    }

    /**
     * Priority order: an open context menu takes the click, then any cross box, then image
     * selection for drag, resize or rotation.
     */
    public void handleMouseClick() {
        if (!moveMode) return;

        // Handle context menu clicks first
        if (activeContextMenu != null) {
            activeContextMenu.handleClick();
            if (activeContextMenu.isHidden()) {
                activeContextMenu = null;
                contextMenuTarget = null;
            }
            return;
        }

        // Cross box
        for (int i = activeImages.size() - 1; i >= 0; i--) {
            RenderedImage img = activeImages.get(i);
            // The cross box is CROSS_SIZE square, 5 units in from the top and right edges.
            // Example: x 100, width 200, y 50 gives a box spanning x 283 to 295 and y 55 to 67,
            // matching where renderImagesInternal draws the cross glyph.
            int crossX = img.x + img.width - CROSS_SIZE - 5;
            int crossY = img.y + 5;
            if (cursorX >= crossX && cursorX <= crossX + CROSS_SIZE &&
                    cursorY >= crossY && cursorY <= crossY + CROSS_SIZE) {
                // Removes the clicked instance, then every other non-slideshow image with the same
                // name; slideshows are removed only as the single clicked instance. Saved once,
                // after both removals.
                RenderedImage removedImage = activeImages.remove(i);
                if (!removedImage.isSlideshow()) {
                    String removedName = removedImage.name;
                    activeImages.removeIf(other -> other.name.equals(removedName) && !other.isSlideshow());
                }
                saveConfiguration();
                return;
            }
        }

        // Reset state
        selectedImage = null;
        dragOffsetY = 0;
        dragOffsetX = 0;
        isResizing = false;
        isRotating = false;

        // Check if Alt (GLFW left or right Alt key) is held for rotation
        boolean altHeld = InputConstants.isKeyDown(342) || InputConstants.isKeyDown(346);

        // Threshold for corner detection
        int cornerThreshold = 8;

        for (int i = activeImages.size() - 1; i >= 0; i--) {
            RenderedImage img = activeImages.get(i);
            boolean insideImage = isCursorInside(img);
            boolean nearCorner = false;

            // Check if near any corner for rotation
            if (altHeld) {
                // Corners come from the unrotated box, so a rotated image is still grabbed at its
                // original corner positions.
                int[][] corners = {
                        {img.x, img.y},
                        {img.x + img.width, img.y},
                        {img.x, img.y + img.height},
                        {img.x + img.width, img.y + img.height}
                };

                for (int[] corner : corners) {
                    int dx = Math.abs(cursorX - corner[0]);
                    int dy = Math.abs(cursorY - corner[1]);
                    if (dx <= cornerThreshold && dy <= cornerThreshold) {
                        nearCorner = true;
                        break;
                    }
                }
            }

            // nearCorner is needed as well as insideImage because a corner zone extends past the
            // image edges.
            if (!insideImage && !nearCorner) continue;

            selectedImage = img;

            // If Alt is held and we're near a corner, enable rotation
            if (altHeld && nearCorner) {
                isRotating = true;
                initialCursorX = cursorX;
                initialCursorY = cursorY;
                // handleDrag rotates relative to this starting angle, so grabbing an already
                // rotated image does not snap it back.
                initialRotation = selectedImage.rotation;
                return;
            }

            // Check resize edges
            boolean nearLeft = cursorX - img.x <= RESIZE_THRESHOLD;
            boolean nearRight = (img.x + img.width - cursorX) <= RESIZE_THRESHOLD;
            boolean nearTop = cursorY - img.y <= RESIZE_THRESHOLD;
            boolean nearBottom = (img.y + img.height - cursorY) <= RESIZE_THRESHOLD;

            if (nearLeft || nearRight || nearTop || nearBottom) {
                // Resize mode
                isResizing = true;
                resizeLeft = nearLeft;
                resizeRight = nearRight;
                resizeTop = nearTop;
                resizeBottom = nearBottom;
                initialCursorX = cursorX;
                initialCursorY = cursorY;
                initialImageX = img.x;
                initialImageY = img.y;
                initialImageWidth = img.width;
                initialImageHeight = img.height;
            } else {
                // Drag mode
                dragOffsetX = cursorX - img.x;
                dragOffsetY = cursorY - img.y;
            }
            // Only the topmost hit is handled; if no image matched, selectedImage stays null.
            break;
        }
    }

    /**
     * Called for each drag step; an open menu blocks everything, a visible slider takes priority
     * over image edits, then rotation, resize and move are tried in that order.
     */
    public void handleDrag() {
        if (activeContextMenu != null) return; // Don't allow dragging while context menu is open

        if (isTransparencySliderVisible && transparencyTarget != null) {
            handleTransparencyAdjustment();
            return;
        }

        if (selectedImage == null) return;

        if (isRotating) {
            // Calculate center point of image
            double centerX = selectedImage.x + selectedImage.width / 2.0;
            double centerY = selectedImage.y + selectedImage.height / 2.0;

            // Calculate initial and current angles
            double initialAngle = Math.atan2(initialCursorY - centerY, initialCursorX - centerX);
            double currentAngle = Math.atan2(cursorY - centerY, cursorX - centerX);

            // Calculate rotation difference in degrees
            double angleDiff = currentAngle - initialAngle;
            float rotationDiff = (float) Math.toDegrees(angleDiff);

            // Apply rotation
            selectedImage.rotation = initialRotation + rotationDiff;

            isTransparencySliderVisible = false;
            // Returns before the relative-coordinate update and the save below; handleMouseRelease
            // saves the rotation because selectedImage is still set.
            return;
        }

        if (isResizing) {
            // Deltas are taken from the press position, and the new box is rebuilt from the
            // press-time snapshot each time.
            int dx = cursorX - initialCursorX;
            int dy = cursorY - initialCursorY;

            int newX = initialImageX;
            int newY = initialImageY;
            int newW = initialImageWidth;
            int newH = initialImageHeight;

            // Left and top edges move the origin and shrink the size by the same amount, keeping
            // the opposite edge fixed. Example: x 100, width 200, dx 30 gives x 130, width 170,
            // right edge still at 300.
            if (resizeLeft) {
                newX += dx;
                newW -= dx;
            }
            if (resizeRight) {
                newW = initialImageWidth + dx;
            }
            if (resizeTop) {
                newY += dy;
                newH -= dy;
            }
            if (resizeBottom) {
                newH = initialImageHeight + dy;
            }

            // Enforce minimum size
            if (newW < 10) {
                if (resizeLeft) newX = initialImageX + (initialImageWidth - 10);
                newW = 10;
            }
            if (newH < 10) {
                if (resizeTop) newY = initialImageY + (initialImageHeight - 10);
                newH = 10;
            }

            selectedImage.x = newX;
            selectedImage.y = newY;
            selectedImage.width = newW;
            selectedImage.height = newH;

        } else {
            // Drag
            selectedImage.x = cursorX - dragOffsetX;
            selectedImage.y = cursorY - dragOffsetY;
        }

        // Update relative coordinates
        Minecraft client = Minecraft.getInstance();
        int screenWidth = client.getWindow().getGuiScaledWidth();
        int screenHeight = client.getWindow().getGuiScaledHeight();
        selectedImage.relX = (float) selectedImage.x / screenWidth;
        selectedImage.relY = (float) selectedImage.y / screenHeight;
        selectedImage.relWidth = (float) selectedImage.width / screenWidth;
        selectedImage.relHeight = (float) selectedImage.height / screenHeight;

        isTransparencySliderVisible = false;
        // Saves on every drag step, not just on release.
        saveConfiguration();
    }

    public void handleMouseRelease() {
        // Saves only when something was being edited; a release after slider use relies on the
        // save already done in handleTransparencyAdjustment.
        if (selectedImage != null) {
            saveConfiguration();
        }
        selectedImage = null;
        isResizing = false;
        isRotating = false;
        isTransparencySliderVisible = false;
    }

    public void initCursors() {
        if (cursorsInitialized) return;
        cursorsInitialized = true;
    }

    /**
     * Hover uses the first matching image in list order and ignores rotation; it does not check
     * move mode.
     */
    public void updateCursorIcon() {
        initCursors();
        Minecraft client = Minecraft.getInstance();
        Window window = client.getWindow();

        RenderedImage hoveredImage = activeImages.stream()
                .filter(this::isCursorInside)
                .findFirst()
                .orElse(null);

        if (hoveredImage == null) {
            window.selectCursor(CursorTypes.ARROW);
            return;
        }

        // Determine edges
        boolean nearLeft = cursorX - hoveredImage.x <= RESIZE_THRESHOLD;
        boolean nearRight = hoveredImage.x + hoveredImage.width - cursorX <= RESIZE_THRESHOLD;
        boolean nearTop = cursorY - hoveredImage.y <= RESIZE_THRESHOLD;
        boolean nearBottom = hoveredImage.y + hoveredImage.height - cursorY <= RESIZE_THRESHOLD;

        // Both diagonal cases select RESIZE_ALL; a single edge picks the horizontal or vertical
        // resize cursor.
        if (nearLeft && nearTop || nearRight && nearBottom) {
            window.selectCursor(CursorTypes.RESIZE_ALL); // diagonal
        } else if (nearRight && nearTop || nearLeft && nearBottom) {
            window.selectCursor(CursorTypes.RESIZE_ALL); // opposite diagonal
        } else if (nearLeft || nearRight) {
            window.selectCursor(CursorTypes.RESIZE_EW); // vertical edge
        } else if (nearTop || nearBottom) {
            window.selectCursor(CursorTypes.RESIZE_NS); // horizontal edge
        } else {
            window.selectCursor(CursorTypes.ARROW); // default pointer
        }
    }

    /**
     * Bounds are inclusive on every side, so an image of width 200 at x 100 matches cursor x 100
     * through 300, and the unrotated box is used even for rotated images.
     */
    protected boolean isCursorInside(RenderedImage img) {
        return cursorX >= img.x && cursorX <= img.x + img.width && cursorY >= img.y && cursorY <= img.y + img.height;
    }

    /**
     * Draws a tiled body between two 4-unit caps, then the handle. Example: height 30 leaves a
     * body of 22, drawn as tiles of 8, 8 and 6, the last one cropped.
     */
    private void renderTransparencySlider(GuiGraphicsExtractor guiGraphics) {
        if (transparencyTarget == null) return;

        int sliderX = getSliderX();
        int sliderY = transparencyTarget.y;
        int sliderHeight = transparencyTarget.height;

        int TOP_HEIGHT = 4;
        int BOTTOM_HEIGHT = 4;
        int BODY_TILE_HEIGHT = 8;

        // If the image is shorter than 8 units this goes negative and the body loop draws nothing.
        int bodyHeight = sliderHeight - TOP_HEIGHT - BOTTOM_HEIGHT;

        for (int offsetY = 0; offsetY < bodyHeight; offsetY += BODY_TILE_HEIGHT) {
            int drawHeight = Math.min(BODY_TILE_HEIGHT, bodyHeight - offsetY);
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED,
                    Identifier.fromNamespaceAndPath("imageoverlay", "textures/sliderbody.png"),
                    sliderX, sliderY + TOP_HEIGHT + offsetY,
                    0.0F, 0.0F,
                    SLIDER_WIDTH, drawHeight,
                    SLIDER_WIDTH, BODY_TILE_HEIGHT,
                    0xFFFFFFFF);
        }

        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath("imageoverlay", "textures/slidertop.png"),
                sliderX, sliderY, 0.0F, 0.0F,
                SLIDER_WIDTH, TOP_HEIGHT,
                SLIDER_WIDTH, TOP_HEIGHT,
                0xFFFFFFFF);

        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath("imageoverlay", "textures/sliderbottom.png"),
                sliderX, sliderY + sliderHeight - BOTTOM_HEIGHT, 0.0F, 0.0F,
                SLIDER_WIDTH, BOTTOM_HEIGHT,
                SLIDER_WIDTH, BOTTOM_HEIGHT,
                0xFFFFFFFF);

        // Alpha 1 puts the handle at the top and alpha 0 at sliderY plus height minus 8. Example:
        // alpha 0.5 with height 100 gives an offset of (int)(0.5 * 92) = 46.
        int handleY = sliderY + (int) ((1.0f - transparencyTarget.alpha) * (sliderHeight - SLIDER_HANDLE_HEIGHT));
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath("imageoverlay", "textures/sliderhandle.png"),
                sliderX, handleY, 0.0F, 0.0F,
                SLIDER_WIDTH, SLIDER_HANDLE_HEIGHT,
                SLIDER_WIDTH, SLIDER_HANDLE_HEIGHT,
                0xFFFFFFFF);
    }

    /**
     * Overlay images keep the slider inside their left edge; others put it right of the image,
     * then left of it, then against the right screen edge. Example: screen 400, image x 350 width
     * 40 gives 393, which overflows, so it moves to 350 - 3 - 11 = 336.
     */
    private int getSliderX() {
        Minecraft client = Minecraft.getInstance();
        int screenWidth = client.getWindow().getGuiScaledWidth();
        int sliderX;

        if (transparencyTarget.isOverlay) {
            sliderX = transparencyTarget.x + SLIDER_MARGIN;
            if (sliderX + SLIDER_WIDTH > transparencyTarget.x + transparencyTarget.width) {
                sliderX = Math.max(transparencyTarget.x, transparencyTarget.x + transparencyTarget.width - SLIDER_WIDTH - SLIDER_MARGIN);
            }

            if (sliderX < 0) sliderX = 0;
        } else {
            sliderX = transparencyTarget.x + transparencyTarget.width + SLIDER_MARGIN;
            if (sliderX + SLIDER_WIDTH > screenWidth) {
                sliderX = transparencyTarget.x - SLIDER_MARGIN - SLIDER_WIDTH;
                if (sliderX < 0) {
                    sliderX = Math.max(0, screenWidth - SLIDER_WIDTH - SLIDER_MARGIN);
                }
            }
        }

        return sliderX;
    }

    /**
     * Only acts while the cursor is over the slider's column; the top maps to alpha 1 and the
     * bottom to 0. Example: height 100 and cursor 25 below the top gives relativeY 0.25 and alpha
     * 0.75.
     */
    private void handleTransparencyAdjustment() {
        if (transparencyTarget == null) return;

        int sliderX = getSliderX();
        int sliderY = transparencyTarget.y;
        int sliderHeight = transparencyTarget.height;

        if (cursorX >= sliderX && cursorX <= sliderX + SLIDER_WIDTH &&
                cursorY >= sliderY && cursorY <= sliderY + sliderHeight) {

            float relativeY = (float) (cursorY - sliderY) / sliderHeight;
            transparencyTarget.alpha = Math.clamp(1.0f - relativeY, 0.0f, 1.0f);
            saveConfiguration();
        }
    }

    /**
     * Image positions are refreshed only when the scaled size changes, not every frame.
     */
    public void checkAndUpdateWindowSize() {
        Minecraft client = Minecraft.getInstance();
        int currentWidth = client.getWindow().getGuiScaledWidth();
        int currentHeight = client.getWindow().getGuiScaledHeight();

        if (currentWidth != lastWindowWidth || currentHeight != lastWindowHeight) {
            for (RenderedImage image : activeImages) {
                image.updateAbsoluteCoordinates();
            }
            lastWindowWidth = currentWidth;
            lastWindowHeight = currentHeight;
        }
    }

    /**
     * Each HUD entry point draws only the images whose renderLayer equals its layer value, and
     * only outside move mode.
     */
    public void renderHudImagesBehindEverything(GuiGraphicsExtractor guiGraphics) {
        renderImagesInternal(guiGraphics, false, -1);
    }

    public void renderHudImagesBehindHotbar(GuiGraphicsExtractor guiGraphics) {
        renderImagesInternal(guiGraphics, false, 0);
    }

    public void renderHudImagesInFrontHotbar(GuiGraphicsExtractor guiGraphics) {
        renderImagesInternal(guiGraphics, false, 1);
    }

    public void renderHudImagesFrontmost(GuiGraphicsExtractor guiGraphics) {
        renderImagesInternal(guiGraphics, false, 2);
    }

    /**
     * Draws only in move mode, and then every image regardless of layer, so all of them can be
     * edited on one screen.
     */
    public void renderScreenImages(GuiGraphicsExtractor guiGraphics) {
        renderImagesInternal(guiGraphics, true, 1);
    }

    /**
     * Each call removes expired images, updates window and world state, draws the matching images
     * with their move-mode decorations, then draws the slider, menu and info box on top.
     */
    private void renderImagesInternal(GuiGraphicsExtractor guiGraphics, boolean isScreen, int targetLayer) {
        activeImages.removeIf(RenderedImage::isExpired);

        Minecraft client = Minecraft.getInstance();
        boolean inWorld = client.level != null;

        // Runs before the world check so positions are current when a world is entered.
        checkAndUpdateWindowSize();

        if (inWorld != wasInWorld) {
            if (inWorld) {
                onWorldLoad();
            } else {
                onWorldUnload();
            }
            wasInWorld = inWorld;
        }

        if (!inWorld) { return; }
        // HUD calls skip move mode and screen calls need it, so images are never drawn by both
        // paths in the same mode.
        if (isScreen && !moveMode) return;
        if (!isScreen && moveMode) return;

        for (RenderedImage img : activeImages) img.updateSlideshow();

        // Corner markers are 6 by 6, drawn 3 units either side of each corner.
        int halfCorner = 6 / 2;

        for (RenderedImage img : activeImages) {
            // moveMode can only be true here when isScreen is true, because HUD calls in move mode
            // returned above.
            if (isScreen || moveMode || img.renderLayer == targetLayer) {
                boolean isSlideshow = img.isSlideshow();
                if (isSlideshow) {
                    if (img.isSlideshowFadingOut) {
                        long transitionElapsed = System.currentTimeMillis() - img.lastSlideshowChange;
                        // Crossfade lasts 1000 ms: the current slide fades from 1 to 0 while the
                        // next rises from 0 to 1. Example: 250 ms in draws the current slide at
                        // 0.75 and the next at 0.25.
                        float transitionProgress = Math.min(1.0f, transitionElapsed / 1000.0f);

                        Identifier currentTexture = getTextureFor(img.getCurrentSlideshowImageName());
                        renderImage(guiGraphics, img, currentTexture, 1.0f - transitionProgress);

                        // Wraps to the first slide after the last one.
                        int nextIndex = (img.currentSlideshowIndex + 1) % img.slideshowImages.size();
                        String nextImageName = img.slideshowImages.get(nextIndex);
                        Identifier nextTexture = getTextureFor(nextImageName);
                        renderImage(guiGraphics, img, nextTexture, transitionProgress);
                    } else {
                        String currentImageName = img.getCurrentSlideshowImageName();
                        Identifier currentTexture = getTextureFor(currentImageName);
                        renderImage(guiGraphics, img, currentTexture, img.fadeAlpha);
                    }
                } else {
                    // A null texture, such as a missing GIF's, is skipped here and in renderImage.
                    Identifier toDraw = getTextureFor(img.name);
                    if (toDraw != null) {
                        renderImage(guiGraphics, img, toDraw, 1.0f);
                    }
                }

                boolean hovered = isCursorInside(img);
                boolean rotating = isRotating && selectedImage == img;

                if (moveMode && (hovered || rotating)) {
                    // Drawn before the yellow outline below, which uses the same rectangle and
                    // condition and so covers it.
                    guiGraphics.outline(img.x - 1, img.y - 1, img.width + 2, img.height + 2, 0xFF00FF00);
                }

                if (moveMode) {
                    // Offset relative to the image, matching the cross hit box in
                    // handleMouseClick; the glyph is centred in it using a line height of 9.
                    int crossX = img.width - CROSS_SIZE - 5;
                    int crossY = 5;

                    String text = "\u2716";
                    int textWidth = client.font.width(text);
                    int textHeight = 9;
                    guiGraphics.text(client.font, Component.literal(text),
                            img.x + crossX + (CROSS_SIZE - textWidth) / 2,
                            img.y + crossY + (CROSS_SIZE - textHeight) / 2,
                            0xFFFF0000,
                            false
                    );
                }

                if (moveMode && (hovered || rotating)) {
                    int[][] corners = {
                            {img.x, img.y},
                            {img.x + img.width, img.y},
                            {img.x + img.width, img.y + img.height},
                            {img.x, img.y + img.height}
                    };

                    for (int[] corner : corners) {
                        guiGraphics.fill(
                                corner[0] - halfCorner, corner[1] - halfCorner,
                                corner[0] + halfCorner, corner[1] + halfCorner,
                                0xFFFFFF00
                        );
                    }
                    guiGraphics.outline(img.x - 1, img.y - 1, img.width + 2, img.height + 2, 0xFFFFFF00);
                }
            }
        }

        // Drawn after all images so the slider and menu sit on top of them.
        if (isTransparencySliderVisible && transparencyTarget != null) {
            renderTransparencySlider(guiGraphics);
        }

        if (activeContextMenu != null && contextMenuTarget != null) {
            activeContextMenu.render(guiGraphics);
        }

        // Render info box if in move mode and an image is selected
        if (moveMode && selectedImage != null) {
            String info = getInfoText();
            int textWidth = client.font.width(Component.literal(info));
            int textHeight = 9;
            int infoX = selectedImage.x;
            int infoY = selectedImage.y + selectedImage.height + 5;
            if (infoY + textHeight > Minecraft.getInstance().getWindow().getGuiScaledHeight()) {
                infoY = selectedImage.y - textHeight - 5;
            }
            if (infoX + textWidth > Minecraft.getInstance().getWindow().getGuiScaledWidth()) {
                infoX = Minecraft.getInstance().getWindow().getGuiScaledWidth() - textWidth - 5;
            }

            guiGraphics.fill(infoX - 2, infoY - 2, infoX + textWidth + 2, infoY + textHeight + 2, 0xAA000000);
            guiGraphics.text(client.font, Component.literal(info), infoX, infoY, 0xFFFFFFFF, true);
        }
    }

    /**
     * Layer labels reuse the context menu's translation keys; a layer outside -1 to 2 shows an
     * empty label.
     */
    @NotNull
    private String getInfoText() {
        String layerText = switch (selectedImage.renderLayer) {
            case -1 -> Component.translatable("imageoverlay.menu.move_behind_everything").getString();
            case 0 -> Component.translatable("imageoverlay.menu.move_behind_hotbar").getString();
            case 1 -> Component.translatable("imageoverlay.menu.move_infront_hotbar").getString();
            case 2 -> Component.translatable("imageoverlay.menu.move_frontmost").getString();
            default -> "";
        };

        return selectedImage.name +
                " [" + Component.translatable("imageoverlay.info.position").getString() + ": " + selectedImage.x + ", " + selectedImage.y + "]" +
                " [" + Component.translatable("imageoverlay.info.size").getString() + ": " + selectedImage.width + "x" + selectedImage.height + "]" +
                " " + Component.translatable("imageoverlay.info.rotation").getString() + ": " + Math.round(selectedImage.rotation) + "\u00b0" +
                " " + Component.translatable("imageoverlay.info.alpha").getString() + ": " + Math.round(selectedImage.alpha * 100) + "%" +
                " " + Component.translatable("imageoverlay.info.layer").getString() + ": " + layerText;
    }

    /**
     * Multiplies image alpha by fade into the ARGB tint. Example: alpha 0.5 and fade 0.5 give 63,
     * color 0x3FFFFFFF. A null texture, such as a slideshow's missing GIF, draws nothing.
     */
    private void renderImage(GuiGraphicsExtractor guiGraphics, RenderedImage img, Identifier texture, float fade) {
        if (texture == null) return;
        // Truncates to an int, so full alpha and full fade give 255 and the tint 0xFFFFFFFF.
        int alphaInt = (int) (img.alpha * fade * 255);
        int color = (alphaInt << 24) | 0xFFFFFF;

        // Calculate center for rotation
        float centerX = img.x + img.width / 2.0f;
        float centerY = img.y + img.height / 2.0f;

        // Save current matrix
        Matrix3x2fStack matrices = guiGraphics.pose();
        // Push and pop keep the rotation from affecting anything drawn after this image.
        matrices.pushMatrix();

        // Apply rotation around center
        matrices.translate(centerX, centerY);
        matrices.rotate((float)Math.toRadians(img.rotation));
        matrices.translate(-img.width / 2.0f, -img.height / 2.0f);

        // Draw the image at the rotated position
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, 0, 0, 0.0f, 0.0f, img.width, img.height, img.width, img.height, color);

        // Restore matrix
        matrices.popMatrix();
    }

    /**
     * Called from renderImagesInternal when a level appears or disappears between two render
     * calls.
     */
    protected abstract void onWorldLoad();

    protected abstract void onWorldUnload();

    // Context menu opened with Alt + right click
    private class ContextMenu {
        /**
         * Cursor position when the menu opened; the drawn position may be shifted to stay on
         * screen.
         */
        private final int x, y;

        /**
         * text holds a translation key, resolved at draw and click time.
         */
        private record MenuItem(String text, Runnable action) {
        }

        private final List<MenuItem> items = new ArrayList<>();
        /**
         * Starts visible; the first handleClick hides it whatever it hits, and the owner then
         * drops the menu.
         */
        private boolean visible = true;

        public ContextMenu(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public void addItem(String text, Runnable action) {
            items.add(new MenuItem(text, action));
        }

        /**
         * Menu width is the widest translated label plus 20, and each row is 20 tall. Example:
         * screen 400, width 150, anchor x 300 overflows, so the menu moves to x 245.
         */
        public void render(GuiGraphicsExtractor guiGraphics) {
            if (!visible) return;

            Minecraft client = Minecraft.getInstance();
            int width = 0;
            for (MenuItem item : items) {
                int textWidth = client.font.width(Component.translatable(item.text)) + 20;
                if (textWidth > width) width = textWidth;
            }

            int height = items.size() * 20;
            int screenWidth = Minecraft.getInstance().getWindow().getGuiScaledWidth();
            int screenHeight = Minecraft.getInstance().getWindow().getGuiScaledHeight();
            int menuX = x;
            int menuY = y;

            if (menuX + width > screenWidth) {
                menuX = screenWidth - width - 5;
            }
            if (menuY + height > screenHeight) {
                menuY = screenHeight - height - 5;
            }

            guiGraphics.fill(menuX, menuY, menuX + width, menuY + height, 0xDD000000);
            guiGraphics.outline(menuX, menuY, width, height, 0xFFFFFFFF);

            for (int i = 0; i < items.size(); i++) {
                MenuItem item = items.get(i);
                int itemY = menuY + i * 20;

                boolean hovered = cursorX >= menuX && cursorX <= menuX + width &&
                        cursorY >= itemY && cursorY <= itemY + 20;

                if (hovered) {
                    guiGraphics.fill(menuX, itemY, menuX + width, itemY + 20, 0x88333333);
                }

                guiGraphics.text(client.font, Component.translatable(item.text),
                        menuX + 10, itemY + 6,
                        hovered ? 0xFFFFFF00 : 0xFFFFFFFF,
                        false);
            }
        }

        /**
         * Repeats render's layout math so hit boxes match the drawn rows exactly.
         */
        public void handleClick() {
            if (!visible) return;

            Minecraft client = Minecraft.getInstance();
            int width = 0;
            for (MenuItem item : items) {
                int textWidth = client.font.width(Component.translatable(item.text)) + 20;
                if (textWidth > width) width = textWidth;
            }

            int height = items.size() * 20;
            int screenWidth = Minecraft.getInstance().getWindow().getGuiScaledWidth();
            int screenHeight = Minecraft.getInstance().getWindow().getGuiScaledHeight();
            int menuX = x;
            int menuY = y;

            if (menuX + width > screenWidth) {
                menuX = screenWidth - width - 5;
            }
            if (menuY + height > screenHeight) {
                menuY = screenHeight - height - 5;
            }

            for (int i = 0; i < items.size(); i++) {
                int itemY = menuY + i * 20;

                // Row bounds are inclusive, so a cursor on the line between two rows matches the
                // upper row first.
                if (cursorX >= menuX && cursorX <= menuX + width &&
                        cursorY >= itemY && cursorY <= itemY + 20) {
                    // Runs at most one action and hides the menu immediately afterward.
                    items.get(i).action.run();
                    visible = false;
                    return;
                }
            }

            // A click outside every row hides the menu without running anything.
            visible = false;
        }

        public boolean isHidden() {
            return !visible;
        }
    }
}
