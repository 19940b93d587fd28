/*
 * Keeps the images drawn over the game, loads image files from the imageoverlay folder into
 * textures, and lets the user move, resize, rotate, fade and remove them in move mode. Decoding
 * runs on a background executor, and texture registration and most list changes are posted back
 * through the client's execute. Each frame, renderImagesInternal draws activeImages on either the
 * HUD path or the screen path, depending on moveMode. The mouse handlers share the cursor,
 * selection and initial-value fields, so updateCursorPosition must run before handleMouseClick and
 * handleDrag. Every edit rewrites CONFIG_FILE as JSON, and loadConfiguration rebuilds the list
 * from it when a world loads.
 */
package me.marti.imageoverlay.client;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1041;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side manager that owns all overlay state; one instance is expected per client, since the
 * constructor creates the folders and queues a preload of every file.
 */
@Environment(EnvType.CLIENT)
public class ImageManager {

    /**
     * Computed once when the class is initialized, from a path held by the client. Every image
     * name in this class is a path relative to this folder, with forward slashes, such as
     * "overlays/a.png".
     */
    public static final Path IMAGES_FOLDER = class_310.method_1551().field_1697.toPath().resolve("imageoverlay");
    /**
     * Names that start with "overlays/" come from this subfolder and are treated as overlays,
     * which get the whole window as their default size.
     */
    public static final Path OVERLAYS_FOLDER = IMAGES_FOLDER.resolve("overlays");
    /**
     * Holds a JSON array with one object per entry of activeImages; saveConfiguration rewrites the
     * whole file each time.
     */
    public static final Path CONFIG_FILE = class_310.method_1551().field_1697.toPath().resolve("config/imageoverlay.json");
    static final Logger LOGGER = LoggerFactory.getLogger("ImageOverlay");
    private static final Logger logger = LoggerFactory.getLogger(ImageManager.class);
    private static final Gson GSON = new Gson();
    /**
     * Gson reads untyped JSON numbers into Object as Double, which is why loadConfiguration casts
     * every numeric value to Number before calling intValue or floatValue.
     */
    private static final Type CONFIG_TYPE = new TypeToken<List<Map<String, Object>>>() {}.getType();
    /**
     * Distance in pixels from an edge that still counts as that edge. With x=100 and width=200, a
     * cursor at x=296 gives 300-296=4, which is at most 5, so it is near the right edge.
     */
    private static final int RESIZE_THRESHOLD = 5;
    /**
     * Side of the square close-button hit box. Both the drawing and the click test place it 5 px
     * in from the image's top-right corner.
     */
    private static final int CROSS_SIZE = 12;
    /**
     * Drawing follows list order, so later entries are painted on top. handleMouseClick scans from
     * the end, so the topmost image wins a click.
     */
    public final List<RenderedImage> activeImages = new ArrayList<>();
    /**
     * Maps a normalizeKey result to the id that loadImageAsync registered for a still image.
     * Access is synchronized on the map itself because the executor writes to it.
     */
    private final Map<String, class_2960> loadedImages = new HashMap<>();
    /**
     * Concurrent, because GIFs are decoded and put here on a background executor while the client
     * thread draws from it.
     */
    final Map<String, GifRenderer> gifRenderers = new ConcurrentHashMap<>();
    /**
     * Whether a world existed on the previous render call, so onWorldLoad and onWorldUnload each
     * fire once per transition instead of every frame.
     */
    private boolean wasInWorld = false;
    /**
     * While true, images are drawn only by renderScreenImages, with outlines, handles and close
     * crosses. While false, they are drawn only by renderHudImages.
     */
    private boolean moveMode = false;
    /**
     * Set by handleMouseClick, read by handleDrag, and cleared by handleMouseRelease. At most one
     * of isResizing and isRotating is set after a click.
     */
    private boolean isResizing = false;
    private boolean isRotating = false;
    private boolean cursorsInitialized = false;
    /**
     * Edges that follow the cursor during a resize; two are set together when the press lands near
     * a corner.
     */
    private boolean resizeLeft = false;
    private boolean resizeRight = false;
    private boolean resizeTop = false;
    private boolean resizeBottom = false;
    private RenderedImage selectedImage = null;
    private int cursorX = 0;
    private int cursorY = 0;
    /**
     * Cursor position minus the image origin at the press, so a dragged image keeps its grab point
     * instead of jumping its top-left corner to the cursor.
     */
    private int dragOffsetX = 0;
    private int dragOffsetY = 0;
    /**
     * Snapshot taken at the press. handleDrag always computes from these values rather than from
     * the previous drag step, so rounding never builds up over many steps.
     */
    private int initialCursorX;
    private int initialCursorY;
    private int initialImageX;
    private int initialImageY;
    private int initialImageWidth;
    private int initialImageHeight;
    private float initialRotation = 0f;
    /**
     * GLFW cursor handles, which stay 0 until initCursors has run with a window present.
     */
    private long arrowCursor;
    private long hResizeCursor;
    private long vResizeCursor;
    private long diagNWSECursor;
    private long diagNESWCursor;
    /**
     * The slider is shown by handleRightClick and hidden by any move, resize, rotate, release or
     * toggle of move mode.
     */
    private boolean transparencySliderVisible = false;
    private RenderedImage transparencyTarget = null;
    private static final int SLIDER_WIDTH = 12;
    private static final int SLIDER_HANDLE_HEIGHT = 6;
    private static final int SLIDER_MARGIN = 3;
    /**
     * Finished preview ids. pendingPreviews holds loads still running, so repeated calls during
     * one load start only one task.
     */
    private final Map<String, class_2960> previewCache = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<class_2960>> pendingPreviews = new ConcurrentHashMap<>();
    /**
     * Starts at -1, so the first checkAndUpdateWindowSize call with a window always recomputes
     * every image's coordinates.
     */
    private int lastWindowWidth = -1;
    private int lastWindowHeight = -1;

    /**
     * Creates the folders first so that listImages has something to walk. The preload is queued
     * through the client's execute rather than run here.
     */
    public ImageManager() {
        initializeImageDirectory();
        scheduleDelayedPreload();
    }

    private void scheduleDelayedPreload() {
        class_310.method_1551().execute(this::preloadImages);
    }

    /**
     * Steps every manual-mode slideshow by direction, wrapping at both ends. For a 3-image
     * slideshow at index 0, direction -1 gives -1, which wraps to 2. Auto-mode slideshows and
     * plain images are left alone.
     */
    public void manualAdvanceSlideshow(int direction) {
        boolean changed = false;
        for (RenderedImage image : activeImages) {
            if (!image.isSlideshow() || image.autoMode) continue;
            int newIndex = image.currentSlideshowIndex + direction;
            if (newIndex < 0) {
                newIndex = image.slideshowImages.size() - 1;
            } else if (newIndex >= image.slideshowImages.size()) {
                newIndex = 0;
            }
            if (newIndex != image.currentSlideshowIndex) {
                image.currentSlideshowIndex = newIndex;
                // Resetting the timer and the fade makes the newly chosen image show at full
                // strength at once, instead of resuming a half-finished crossfade.
                image.lastSlideshowChange = System.currentTimeMillis();
                image.isSlideshowFadingOut = false;
                image.fadeAlpha = 1.0f;
                changed = true;
            }
        }
        // Writes the file only when at least one slideshow actually moved.
        if (changed) saveConfiguration();
    }

    /**
     * Starts decoding each listed file in the background, then adds one slideshow entry that shows
     * the images in turn. Does nothing for a null or empty list.
     */
    public void createSlideshow(List<String> imageNames, int secondsPerImage, boolean autoMode) {
        if (imageNames == null || imageNames.isEmpty()) return;
        // A single "overlays/" name is enough to make the whole slideshow an overlay.
        boolean isOverlay = imageNames.stream().anyMatch(imageName -> imageName.startsWith("overlays/"));

        for (String name : imageNames) {
            try {
                Path imagePath = IMAGES_FOLDER.resolve(name);
                // A missing file is only skipped for preloading. It stays in imageNames, and at
                // draw time getTextureFor then gives a null texture for it.
                if (!Files.exists(imagePath)) continue;
                String lowerName = name.toLowerCase();
                String normalized = normalizeKey(name);
                // GIFs are decoded into a GifRenderer on the executor and stored under the
                // normalized key. Other formats go through loadImageAsync, whose errors are only
                // logged here.
                if (lowerName.endsWith(".gif")) {
                    CompletableFuture.runAsync(() -> {
                        try {
                            GifRenderer gr = new GifRenderer(name, imagePath.toFile());
                            gifRenderers.put(normalized, gr);
                        } catch (IOException e) {
                            logger.error("Failed to preload GIF for slideshow '{}'. Expected path: {}. Exception: {}", name, imagePath, e, e);
                        }
                    }, class_156.method_27958());
                } else {
                    loadImageAsync(name, imagePath.toFile()).exceptionally(ex -> {
                        logger.error("Failed to preload image for slideshow '{}'. Expected path: {}. Exception: {}", name, imagePath, ex.toString(), ex);
                        return null;
                    });
                }
            } catch (Exception e) {
                logger.error("Error while scheduling preload for slideshow image '{}'. Exception: {}", name, e, e);
            }
        }

        // A plain slideshow starts at 300x200 at (50,50). An overlay slideshow takes the window's
        // full width and height at the origin when a window exists.
        int x = 50, y = 50, width = 300, height = 200;
        if (isOverlay) {
            class_310 client = class_310.method_1551();
            if (client.method_22683() != null) {
                width = client.method_22683().method_4486();
                height = client.method_22683().method_4502();
                x = 0;
                y = 0;
            }
        }

        RenderedImage slideshow = new RenderedImage(imageNames, x, y, width, height, secondsPerImage, autoMode, isOverlay);
        activeImages.add(slideshow);
        saveConfiguration();
    }

    /**
     * Does nothing once it has run, and also does nothing until a window exists, so it is safe to
     * call every frame from updateCursorIcon.
     */
    public void initCursors() {
        if (cursorsInitialized) return;
        class_310 client = class_310.method_1551();
        if (client.method_22683() == null) return;
        arrowCursor = GLFW.glfwCreateStandardCursor(GLFW.GLFW_ARROW_CURSOR);
        hResizeCursor = GLFW.glfwCreateStandardCursor(GLFW.GLFW_HRESIZE_CURSOR);
        vResizeCursor = GLFW.glfwCreateStandardCursor(GLFW.GLFW_VRESIZE_CURSOR);
        diagNWSECursor = GLFW.glfwCreateStandardCursor(GLFW.GLFW_RESIZE_NWSE_CURSOR);
        diagNESWCursor = GLFW.glfwCreateStandardCursor(GLFW.GLFW_RESIZE_NESW_CURSOR);
        cursorsInitialized = true;
    }

    /**
     * Returns null until a background load finishes, so callers are expected to ask again on later
     * frames. A failed load completes with null and clears the pending entry without caching
     * anything, so the next call retries.
     */
    public class_2960 getPreviewTexture(String name) {
        if (previewCache.containsKey(name)) return previewCache.get(name);
        if (pendingPreviews.containsKey(name)) return null;
        CompletableFuture<class_2960> future = CompletableFuture.supplyAsync(() -> {
            try {
                Path imagePath = IMAGES_FOLDER.resolve(name);
                if (!Files.exists(imagePath)) {
                    logger.warn("Preview requested for '{}', but file does not exist at {}", name, imagePath);
                    return null;
                }
                if (name.toLowerCase().endsWith(".gif")) {
                    return getGifFirstFrame(name);
                } else {
                    try (InputStream is = Files.newInputStream(imagePath)) {
                        BufferedImage bufferedImage = ImageIO.read(is);
                        if (bufferedImage == null) {
                            logger.warn("Unable to read image for preview '{}'. The file may be corrupted or use an unsupported format.", imagePath);
                            return null;
                        }
                        class_1011 nativeImage = bufferedImageToNativeImage(bufferedImage);
                        return registerTexture("preview_" + name, nativeImage);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Failed to load preview for '{}'. Path: {}. Exception: {}", name, IMAGES_FOLDER.resolve(name), e, e);
                return null;
            }
        }, class_156.method_27958());
        // The entry is added before the callback is attached, and the callback's removal is posted
        // through the client's execute, so removal always happens after this put.
        pendingPreviews.put(name, future);
        future.thenAccept(identifier -> {
            // The cache is written on the client thread, the same thread that drawing code calls
            // this method from.
            class_310.method_1551().execute(() -> {
                if (identifier != null) previewCache.put(name, identifier);
                pendingPreviews.remove(name);
            });
        });
        return null;
    }

    /**
     * Registers the image under the "imageoverlay" namespace and returns the id straight away. The
     * registration itself is posted through the client's execute, so it runs after this method has
     * returned.
     */
    private class_2960 registerTexture(String name, class_1011 image) {
        // Spaces and other characters ids refuse become underscores here, but slashes are kept,
        // unlike in normalizeKey, so "preview_overlays/a b.png" becomes "preview_overlays/a_b.png".
        String normalized = name.toLowerCase().replaceAll("[^a-z0-9/._-]", "_");
        class_2960 id = class_2960.method_60655("imageoverlay", normalized);
        class_310.method_1551().execute(() -> {
            class_1043 texture = new class_1043(() -> "imageoverlay:" + normalized, image);
            class_310.method_1551().method_1531().method_4616(id, texture);
        });
        return id;
    }

    /**
     * Passes each cached preview id to method_4615 on the object that registerTexture registers
     * with, then empties both maps so the next request loads from disk again.
     */
    public void clearPreviewCache() {
        class_310 client = class_310.method_1551();
        if (client.method_1531() != null) {
            previewCache.values().forEach(id -> client.method_1531().method_4615(id));
        }
        previewCache.clear();
        pendingPreviews.clear();
    }

    /**
     * Chooses the cursor shape from the first hovered image in list order. With an image at
     * (100,100) of size 200x100 and the cursor at (298,102), the cursor is 2 from the right edge
     * and 2 from the top edge, which gives the NE-SW diagonal cursor.
     */
    public void updateCursorIcon() {
        initCursors();
        class_310 client = class_310.method_1551();
        long windowHandle = client.method_22683().method_4490();
        RenderedImage hovered = activeImages.stream()
                .filter(this::isCursorInside)
                .findFirst()
                .orElse(null);
        if (hovered == null) {
            GLFW.glfwSetCursor(windowHandle, arrowCursor);
            return;
        }
        boolean nearLeft = (cursorX - hovered.x) <= RESIZE_THRESHOLD;
        boolean nearRight = (hovered.x + hovered.width - cursorX) <= RESIZE_THRESHOLD;
        boolean nearTop = (cursorY - hovered.y) <= RESIZE_THRESHOLD;
        boolean nearBottom = (hovered.y + hovered.height - cursorY) <= RESIZE_THRESHOLD;
        if ((nearLeft && nearTop) || (nearRight && nearBottom)) {
            GLFW.glfwSetCursor(windowHandle, diagNWSECursor);
        } else if ((nearRight && nearTop) || (nearLeft && nearBottom)) {
            GLFW.glfwSetCursor(windowHandle, diagNESWCursor);
        } else if (nearLeft || nearRight) {
            GLFW.glfwSetCursor(windowHandle, hResizeCursor);
        } else if (nearTop || nearBottom) {
            GLFW.glfwSetCursor(windowHandle, vResizeCursor);
        } else {
            GLFW.glfwSetCursor(windowHandle, arrowCursor);
        }
    }

    /**
     * Starts a load for every regular file in the folder tree. Files with other extensions make
     * loadImageAsync fail with a logged error, and the futures are not observed here.
     */
    public void preloadImages() {
        listImages().forEach(name ->
            loadImageAsync(name, IMAGES_FOLDER.resolve(name).toFile()));
    }

    public void initializeImageDirectory() {
        try {
            Files.createDirectories(IMAGES_FOLDER);
            Files.createDirectories(OVERLAYS_FOLDER);
        } catch (IOException e) {
            logger.error("Failed to create image directories at '{}' and '{}'. Exception: {}", IMAGES_FOLDER, OVERLAYS_FOLDER, e, e);
        }
    }

    /**
     * HUD path: draws only while move mode is off; see renderImagesInternal.
     */
    public void renderHudImages(class_332 drawContext) {
        renderImagesInternal(drawContext, false);
    }

    /**
     * Screen path: draws only while move mode is on, together with the editing handles.
     */
    public void renderScreenImages(class_332 drawContext) {
        renderImagesInternal(drawContext, true);
    }

    private void renderImage(class_332 drawContext, RenderedImage image, class_2960 texture, float extraAlphaFactor) {
        // A null texture, such as a slideshow's missing GIF, draws nothing.
        if (texture == null) return;
        // The scaled opacity goes into the top byte, and the white RGB leaves the texture's colors
        // as they are. With alpha 0.5 and factor 1, (int)127.5 is 127, so the color is 0x7FFFFFFF.
        int alpha = (int)(image.alpha * extraAlphaFactor * 255) << 24;
        int color = alpha | 0xFFFFFF;
        float centerX = image.x + image.width / 2f;
        float centerY = image.y + image.height / 2f;
        Matrix3x2fStack matrices = drawContext.method_51448();
        matrices.pushMatrix();
        // Translating to the center, rotating, then shifting back by half the size makes the image
        // turn about its own center while the draw call still uses local (0,0).
        matrices.translate(centerX, centerY);
        matrices.rotate((float)Math.toRadians(image.rotation));
        matrices.translate(-image.width / 2f, -image.height / 2f);
        drawContext.method_25291(class_10799.field_56883, texture, 0, 0, 0f, 0f, image.width, image.height, image.width, image.height, color);
        matrices.popMatrix();
    }

    /**
     * Shared by both render paths. World transitions are checked on every call, whichever path is
     * active, so loading and clearing happen even while nothing is drawn.
     */
    private void renderImagesInternal(class_332 drawContext, boolean isScreen) {
        class_310 client = class_310.method_1551();
        boolean isInWorld = client.field_1687 != null;
        checkAndUpdateWindowSize();
        // Entering a world reloads the configuration and leaving one clears every cache, each once
        // per change of state.
        if (isInWorld != wasInWorld) {
            if (isInWorld) onWorldLoad();
            else onWorldUnload();
            wasInWorld = isInWorld;
        }
        if (!isInWorld) return;
        if (isScreen && !moveMode) return;
        if (!isScreen && moveMode) return;

        // Slideshow timers advance before any image is drawn, so every slideshow is drawn in the
        // state it reached this frame.
        for (RenderedImage image : activeImages) {
            image.updateSlideshow();
        }

        final int cornerBoxSize = 6;
        for (RenderedImage image : activeImages) {
            boolean isSlideshow = image.isSlideshow();
            if (isSlideshow) {
                if (image.isSlideshowFadingOut) {
                    // During a crossfade, the current image fades out while the next fades in over
                    // 1000 ms. At 250 ms the current image is drawn at 0.75 and the next at 0.25,
                    // and from 1000 ms on they stay at 0 and 1.
                    long transitionElapsed = System.currentTimeMillis() - image.lastSlideshowChange;
                    float transitionProgress = Math.min(1f, transitionElapsed / 1000f);
                    renderImage(drawContext, image, getTextureFor(image.getCurrentSlideshowImageName()), 1f - transitionProgress);
                    // Wraps back to the first image, so for 4 images, index 3 fades into index 0.
                    int nextIndex = (image.currentSlideshowIndex + 1) % image.slideshowImages.size();
                    String nextImageName = image.slideshowImages.get(nextIndex);
                    renderImage(drawContext, image, getTextureFor(nextImageName), transitionProgress);
                } else {
                    String currentImageName = image.getCurrentSlideshowImageName();
                    class_2960 toDraw = getTextureFor(currentImageName);
                    renderImage(drawContext, image, toDraw, image.fadeAlpha);
                }
            } else {
                class_2960 toDraw = getTextureFor(image.name);
                if (toDraw != null) renderImage(drawContext, image, toDraw, 1f);
            }

            // The image being rotated keeps its outline even when the cursor leaves its rectangle
            // during the drag.
            boolean hoveringOrRotating = isCursorInside(image) || (isRotating && selectedImage == image);
            if (moveMode && hoveringOrRotating) {
                drawContext.method_73198(image.x - 1, image.y - 1, image.width + 2, image.height + 2, 0xFF00FF00);
            }
            if (moveMode) {
                // Placed relative to the image's left edge so it matches the hit box that
                // handleMouseClick computes from image.x + image.width.
                int crossX = image.width - CROSS_SIZE - 5;
                int crossY = 5;
                String cross = "✖";
                int textWidth = client.field_1772.method_1727(cross);
                int textHeight = 9;
                drawContext.method_51439(client.field_1772, class_2561.method_43470(cross), image.x + crossX + (CROSS_SIZE - textWidth) / 2, image.y + crossY + (CROSS_SIZE - textHeight) / 2, 0xFFFF0000, false);
            }
            if (moveMode && hoveringOrRotating) {
                // Draws 6x6 yellow squares centered on the four corners, then a yellow outline
                // over the green one drawn above.
                int[][] corners = {
                        {image.x, image.y},
                        {image.x + image.width, image.y},
                        {image.x + image.width, image.y + image.height},
                        {image.x, image.y + image.height}
                };
                for (int[] corner : corners) {
                    drawContext.method_25294(corner[0] - 3, corner[1] - 3, corner[0] + 3, corner[1] + 3, 0xFFFFFF00);
                }
                drawContext.method_73198(image.x - 1, image.y - 1, image.width + 2, image.height + 2, 0xFFFFFF00);
            }
        }

        if (transparencySliderVisible && transparencyTarget != null) {
            renderTransparencySlider(drawContext);
        }
        // The caption goes 5 px below the selected image and reports its position, size, rounded
        // rotation and opacity in percent.
        if (moveMode && selectedImage != null) {
            String label = selectedImage.name + " (" + selectedImage.x + ", " + selectedImage.y + ") [" + selectedImage.width + "x" + selectedImage.height + "] Rot: " + Math.round(selectedImage.rotation) + "° Alpha: " + Math.round(selectedImage.alpha*100) + "%";
            drawContext.method_51439(client.field_1772, class_2561.method_43470(label), selectedImage.x, selectedImage.y + selectedImage.height + 5, 0xFFFFFFFF, true);
        }
    }

    /**
     * Produces the same id that loadImageAsync registers for a still image, because both use
     * normalizeKey on the name.
     */
    public static class_2960 getIdentifierForImageName(String imageName) {
        return class_2960.method_60655("imageoverlay", normalizeKey(imageName));
    }

    /**
     * Builds a vertical slider as tall as the target image: the body is tiled in 8 px slices
     * between 4 px caps, and the handle goes on top. For a height of 100 the body is 92, which
     * gives eleven full slices and a final 4 px slice.
     */
    private void renderTransparencySlider(class_332 drawContext) {
        if (transparencyTarget == null) return;

        int sliderX = getSliderX();
        int sliderY = transparencyTarget.y;
        int sliderHeight = transparencyTarget.height;

        final int TOP_HEIGHT = 4;
        final int BOTTOM_HEIGHT = 4;
        final int BODY_TILE_HEIGHT = 8;

        int bodyHeight = sliderHeight - TOP_HEIGHT - BOTTOM_HEIGHT;
        for (int offsetY = 0; offsetY < bodyHeight; offsetY += BODY_TILE_HEIGHT) {
            int sliceHeight = Math.min(BODY_TILE_HEIGHT, bodyHeight - offsetY);
            drawContext.method_25290(
                    class_10799.field_56883,
                    class_2960.method_60655("imageoverlay", "textures/sliderbody.png"),
                    sliderX, sliderY + TOP_HEIGHT + offsetY,
                    0f, 0f,
                    SLIDER_WIDTH, sliceHeight,
                    SLIDER_WIDTH, BODY_TILE_HEIGHT
            );
        }

        drawContext.method_25290(
                class_10799.field_56883,
                class_2960.method_60655("imageoverlay", "textures/slidertop.png"),
                sliderX, sliderY,
                0f, 0f,
                SLIDER_WIDTH, TOP_HEIGHT,
                SLIDER_WIDTH, TOP_HEIGHT
        );

        drawContext.method_25290(
                class_10799.field_56883,
                class_2960.method_60655("imageoverlay", "textures/sliderbottom.png"),
                sliderX, sliderY + sliderHeight - BOTTOM_HEIGHT,
                0f, 0f,
                SLIDER_WIDTH, BOTTOM_HEIGHT,
                SLIDER_WIDTH, BOTTOM_HEIGHT
        );

        // Full opacity puts the handle at the top and zero at the bottom. With alpha 0.5 and
        // height 100, the handle sits (int)(0.5 × 94) = 47 px below the top.
        int handleY = sliderY + (int)((1f - transparencyTarget.alpha) * (sliderHeight - SLIDER_HANDLE_HEIGHT));
        drawContext.method_25290(
                class_10799.field_56883,
                class_2960.method_60655("imageoverlay", "textures/sliderhandle.png"),
                sliderX, handleY,
                0f, 0f,
                SLIDER_WIDTH, SLIDER_HANDLE_HEIGHT,
                SLIDER_WIDTH, SLIDER_HANDLE_HEIGHT
        );
    }

    /**
     * Puts overlays' sliders just inside their left edge, because an overlay usually fills the
     * window. Other images get the slider 3 px to their right, or to their left when that would
     * run off screen. The width 1920 is used when no window exists.
     */
    private int getSliderX() {
        class_310 client = class_310.method_1551();
        int screenWidth = client.method_22683() != null ? client.method_22683().method_4486() : 1920;

        int sliderX;

        if (transparencyTarget.isOverlay) {
            sliderX = transparencyTarget.x + SLIDER_MARGIN;
            if (sliderX + SLIDER_WIDTH > transparencyTarget.x + transparencyTarget.width) {
                sliderX = Math.max(transparencyTarget.x,
                        transparencyTarget.x + transparencyTarget.width - SLIDER_WIDTH - SLIDER_MARGIN);
            }
            if (sliderX < 0) sliderX = 0;
        } else {
            sliderX = transparencyTarget.x + transparencyTarget.width + SLIDER_MARGIN;
            if (sliderX + SLIDER_WIDTH > screenWidth) {
                // Example: with a screen width of 1920, an image at x=1800 with width 110 gives
                // 1913, and 1913+12 passes 1920, so the slider moves to 1800-3-12 = 1785.
                sliderX = transparencyTarget.x - SLIDER_MARGIN - SLIDER_WIDTH;
                if (sliderX < 0) sliderX = Math.max(0, screenWidth - SLIDER_WIDTH - SLIDER_MARGIN);
            }
        }

        return sliderX;
    }

    /**
     * Only works in move mode. Opens the slider for the first hovered image in list order, and a
     * right click on empty space closes it.
     */
    public void handleRightClick() {
        if (!moveMode) return;
        for (RenderedImage image : activeImages) {
            if (isCursorInside(image)) {
                transparencySliderVisible = true;
                transparencyTarget = image;
                return;
            }
        }
        transparencySliderVisible = false;
        transparencyTarget = null;
    }

    /**
     * Changes the opacity only while the cursor is inside the slider's box. The top maps to 1 and
     * the bottom to 0: with the slider at y=100, a height of 200 and the cursor at y=150,
     * relativeY is 0.25 and alpha becomes 0.75.
     */
    private void handleTransparencyAdjustment() {
        if (transparencyTarget == null) return;
        int sliderX = getSliderX();
        int sliderY = transparencyTarget.y;
        int sliderHeight = transparencyTarget.height;
        if (cursorX >= sliderX && cursorX <= sliderX + SLIDER_WIDTH &&
                cursorY >= sliderY && cursorY <= sliderY + sliderHeight) {
            float relativeY = (float)(cursorY - sliderY) / sliderHeight;
            transparencyTarget.alpha = Math.max(0f, Math.min(1f, 1f - relativeY));
            // Saves on every drag step that lands on the slider.
            saveConfiguration();
        }
    }

    /**
     * For a GIF, returns the renderer's current frame id, looked up first by raw name and then by
     * normalized key, so entries stored under either key are found. A missing renderer is decoded
     * right here on the calling thread. Other names get the computed id with no check that it was
     * loaded.
     */
    class_2960 getTextureFor(String imageName) {
        if (imageName == null) return null;
        if (imageName.toLowerCase().endsWith(".gif")) {
            String normalized = normalizeKey(imageName);
            try {
                GifRenderer renderer = gifRenderers.get(imageName);
                if (renderer == null) renderer = gifRenderers.get(normalized);
                if (renderer == null) {
                    File gifFile = new File(IMAGES_FOLDER.toFile(), imageName);
                    if (!gifFile.exists()) {
                        logger.warn("Requested GIF '{}' not found at {}", imageName, gifFile.getAbsolutePath());
                        return null;
                    }
                    renderer = new GifRenderer(imageName, gifFile);
                    gifRenderers.put(normalized, renderer);
                }
                return renderer.getCurrentFrameIdentifier();
            } catch (Exception e) {
                LOGGER.error("Unexpected error while retrieving GIF frame for '{}'. Exception: {}", imageName, e, e);
                return null;
            }
        }
        return getIdentifierForImageName(imageName);
    }

    /**
     * Adds the named file as a new 100x100 image at (50,50), or as a full-window image for an
     * overlay. A missing file is reported in chat and the method returns.
     */
    public void addImageFromListClick(String name) {
        Path imagePath = IMAGES_FOLDER.resolve(name);
        if (!Files.exists(imagePath)) {
            sendMessage("§cImage not found: '" + name + "'. Expected at: " + imagePath + ". Please check the 'imageoverlay' folder.");
            logger.warn("User attempted to add image '{}' but file not found at {}", name, imagePath);
            return;
        }
        boolean isOverlay = name.startsWith("overlays/");
        if (name.toLowerCase().endsWith(".gif")) {
            // GIFs are decoded synchronously on the calling thread, and the entry is added and
            // saved right away.
            try {
                GifRenderer gr = new GifRenderer(name, imagePath.toFile());
                String normalizedKey = normalizeKey(name);
                gifRenderers.put(normalizedKey, gr);
                class_310 client = class_310.method_1551();
                int startX = 50, startY = 50, startW = 100, startH = 100;
                if (isOverlay && client.method_22683() != null) {
                    startX = 0; startY = 0;
                    startW = client.method_22683().method_4486();
                    startH = client.method_22683().method_4502();
                }
                activeImages.add(new RenderedImage(name, gr.getCurrentFrameIdentifier(), startX, startY, startW, startH, isOverlay));
                saveConfiguration();
            } catch (IOException e) {
                sendMessage("§cFailed to load GIF '" + name + "'. The file may be corrupted or unreadable. Check: " + imagePath);
                logger.error("Failed to load GIF '{}' from path {}. Exception: {}", name, imagePath, e, e);
            }
        } else {
            // Still images are added only once decoding succeeds, on the client thread; the screen
            // size falls back to 1920x1080 when there is no window.
            loadImageAsync(name, imagePath.toFile()).thenAccept(identifier -> {
                class_310.method_1551().execute(() -> {
                    class_310 client = class_310.method_1551();
                    int screenW = client.method_22683() != null ? client.method_22683().method_4486() : 1920;
                    int screenH = client.method_22683() != null ? client.method_22683().method_4502() : 1080;
                    int startX = 50, startY = 50, startW = 100, startH = 100;
                    if (isOverlay) { startX = 0; startY = 0; startW = screenW; startH = screenH; }
                    activeImages.add(new RenderedImage(name, identifier, startX, startY, startW, startH, isOverlay));
                    saveConfiguration();
                });
            }).exceptionally(ex -> {
                sendMessage("§cFailed to load image '" + name + "'. Possible causes: unsupported format, corrupted file, or read permission issues. Check the log for details.");
                logger.error("Error loading image '{}' from path {}. Exception: {}", name, imagePath, ex.toString(), ex);
                return null;
            });
        }
    }

    /**
     * Ignored outside a world. Clears the selection, any resize and the slider so that no stale
     * edit carries into the other mode.
     */
    public void toggleMoveMode() {
        if (class_310.method_1551().field_1687 == null) return;
        moveMode = !moveMode;
        selectedImage = null;
        isResizing = false;
        transparencySliderVisible = false;
    }

    public boolean isInMoveMode() {
        return !moveMode;
    }

    /**
     * The fractions are truncated toward zero; every hit test below uses these stored integers.
     */
    public void updateCursorPosition(double mouseX, double mouseY) {
        this.cursorX = (int) mouseX;
        this.cursorY = (int) mouseY;
    }

    /**
     * Both edges are inclusive, and the test uses the unrotated rectangle, so a 200 px wide image
     * at x=100 covers x from 100 to 300.
     */
    private boolean isCursorInside(RenderedImage image) {
        return cursorX >= image.x && cursorX <= image.x + image.width &&
               cursorY >= image.y && cursorY <= image.y + image.height;
    }

    /**
     * The first pass checks close buttons from the topmost image down and removes the first one
     * hit. Otherwise the selection is reset and the second pass picks the topmost image under the
     * cursor, or near one of its corners when Alt is held.
     */
    public void handleMouseClick() {
        if (!moveMode) return;
        for (int i = activeImages.size() - 1; i >= 0; i--) {
            RenderedImage image = activeImages.get(i);
            int crossX = image.x + image.width - CROSS_SIZE - 5;
            int crossY = image.y + 5;
            if (cursorX >= crossX && cursorX <= crossX + CROSS_SIZE && cursorY >= crossY && cursorY <= crossY + CROSS_SIZE) {
                RenderedImage removedImage = activeImages.remove(i);
                // Removing a plain image also drops every other plain image with the same name.
                // Slideshows are removed one at a time. Saved once, after both removals.
                if (!removedImage.isSlideshow()) {
                    String removedName = removedImage.name;
                    activeImages.removeIf(img -> img.name.equals(removedName) && !img.isSlideshow());
                }
                saveConfiguration();
                return;
            }
        }

        selectedImage = null;
        dragOffsetX = 0;
        dragOffsetY = 0;
        isResizing = false;
        isRotating = false;

        // With Alt held, a press within 8 px of a corner on both axes, even just outside the
        // image, starts a rotation.
        final int cornerThreshold = 8;
        class_1041 window = class_310.method_1551().method_22683();
        // 342 / 346: left and right Alt
        boolean altDown = class_3675.method_15987(window, 342) || class_3675.method_15987(window, 346);

        for (int i = activeImages.size() - 1; i >= 0; i--) {
            RenderedImage image = activeImages.get(i);
            boolean inImage = isCursorInside(image);

            boolean nearCorner = false;
            if (altDown) {
                int[] xs = new int[] { image.x, image.x + image.width };
                int[] ys = new int[] { image.y, image.y + image.height };
                for (int cx : xs) {
                    for (int cy : ys) {
                        if (Math.abs(cursorX - cx) <= cornerThreshold && Math.abs(cursorY - cy) <= cornerThreshold) {
                            nearCorner = true;
                            break;
                        }
                    }
                    if (nearCorner) break;
                }
            }

            if (inImage || nearCorner) {
                selectedImage = image;
                // Rotation records only the cursor and the current angle; handleDrag measures
                // later angles against this starting point.
                if (altDown && nearCorner) {
                    isRotating = true;
                    initialCursorX = cursorX;
                    initialCursorY = cursorY;
                    initialRotation = selectedImage.rotation;
                    return;
                }
                // A press within RESIZE_THRESHOLD of any edge starts a resize from a snapshot of
                // the bounds. A press further inside starts a plain move that keeps the grab
                // offset.
                boolean nearLeft = (cursorX - image.x) <= RESIZE_THRESHOLD;
                boolean nearRight = (image.x + image.width - cursorX) <= RESIZE_THRESHOLD;
                boolean nearTop = (cursorY - image.y) <= RESIZE_THRESHOLD;
                boolean nearBottom = (image.y + image.height - cursorY) <= RESIZE_THRESHOLD;
                if (nearLeft || nearRight || nearTop || nearBottom) {
                    isResizing = true;
                    resizeLeft = nearLeft;
                    resizeRight = nearRight;
                    resizeTop = nearTop;
                    resizeBottom = nearBottom;
                    initialCursorX = cursorX;
                    initialCursorY = cursorY;
                    initialImageX = image.x;
                    initialImageY = image.y;
                    initialImageWidth = image.width;
                    initialImageHeight = image.height;
                } else {
                    dragOffsetX = cursorX - image.x;
                    dragOffsetY = cursorY - image.y;
                }
                return;
            }
        }
    }

    /**
     * The open slider takes every drag first, so no image can be moved while it is visible. Each
     * position change also recomputes the relative coordinates and saves.
     */
    public void handleDrag() {
        if (transparencySliderVisible && transparencyTarget != null) {
            handleTransparencyAdjustment();
            return;
        }
        if (selectedImage == null) return;

        if (isRotating) {
            double centerX = selectedImage.x + selectedImage.width / 2.0;
            double centerY = selectedImage.y + selectedImage.height / 2.0;

            // Angles are measured from the image's center. Screen y grows downward, so a positive
            // difference turns the image clockwise on screen.
            double startAngle = Math.atan2(initialCursorY - centerY, initialCursorX - centerX);
            double currentAngle = Math.atan2(cursorY - centerY, cursorX - centerX);

            double angleDiff = currentAngle - startAngle;
            // Example: with the center at (200,150), a start at (300,150) has angle 0 and a cursor
            // at (200,250) has 90°, so the rotation becomes the initial rotation plus 90.
            float deltaAngle = (float) Math.toDegrees(angleDiff);

            selectedImage.rotation = initialRotation + deltaAngle;
            transparencySliderVisible = false;
            // Rotation returns before the save below; the new angle is written by
            // handleMouseRelease.
            return;
        }
        if (isResizing) {
            int dx = cursorX - initialCursorX;
            int dy = cursorY - initialCursorY;
            int x = initialImageX, y = initialImageY;
            int w = initialImageWidth, h = initialImageHeight;
            if (resizeLeft) { x += dx; w -= dx; }
            if (resizeRight) { w = initialImageWidth + dx; }
            if (resizeTop) { y += dy; h -= dy; }
            if (resizeBottom) { h = initialImageHeight + dy; }
            // Width and height never drop below 10, and a clamped left or top edge is pinned so
            // that the opposite edge stays put. With x=100, w=50 and the left edge dragged by +45,
            // w would be 5, so x becomes 140 and w becomes 10, and the right edge stays at 150.
            if (w < 10) {
                if (resizeLeft) x = initialImageX + (initialImageWidth - 10);
                w = 10;
            }
            if (h < 10) {
                if (resizeTop) y = initialImageY + (initialImageHeight - 10);
                h = 10;
            }
            selectedImage.x = x;
            selectedImage.y = y;
            selectedImage.width = w;
            selectedImage.height = h;
        } else {
            selectedImage.x = cursorX - dragOffsetX;
            selectedImage.y = cursorY - dragOffsetY;
        }

        // Stores the bounds as fractions of the window. On a window 1920 wide, x=480 gives relX
        // 0.25; without a window the fractions are left as they were.
        class_310 client = class_310.method_1551();
        if (client.method_22683() != null) {
            int screenWidth = client.method_22683().method_4486();
            int screenHeight = client.method_22683().method_4502();
            selectedImage.relX = (float)selectedImage.x / screenWidth;
            selectedImage.relY = (float)selectedImage.y / screenHeight;
            selectedImage.relWidth = (float)selectedImage.width / screenWidth;
            selectedImage.relHeight = (float)selectedImage.height / screenHeight;
        }

        transparencySliderVisible = false;
        saveConfiguration();
    }

    /**
     * Saves once if something was selected, then clears all press state so the next drag does
     * nothing until a new click.
     */
    public void handleMouseRelease() {
        if (selectedImage != null) {
            saveConfiguration();
        }
        selectedImage = null;
        isResizing = false;
        isRotating = false;
        transparencySliderVisible = false;
    }

    /**
     * Replaces the list with the saved configuration, then loads every file on the executor. Each
     * load is joined in turn, so files decode one after another within that task.
     */
    public void onWorldLoad() {
        activeImages.clear();
        loadConfiguration();
        CompletableFuture.runAsync(() ->
                listImages().forEach(name -> {
                    Path imagePath = IMAGES_FOLDER.resolve(name);
                    if (Files.exists(imagePath)) {
                        loadImageAsync(name, imagePath.toFile()).join();
                    }
                }), class_156.method_27958());
    }

    /**
     * Also empties the GIF map that clearCache already empties; images come back only through the
     * next onWorldLoad.
     */
    public void onWorldUnload() {
        activeImages.clear();
        clearCache();
        clearPreviewCache();
        gifRenderers.clear();
    }

    /**
     * Lowercases the name and turns each run of slashes, backslashes, whitespace and other
     * characters ids refuse into one underscore, e.g. "overlays/My  Pic.png" becomes
     * "overlays_my_pic.png" and "Cat (1).png" becomes "cat_1_.png". This key is both the
     * loadedImages key and the texture id path, so getIdentifierForImageName and loadImageAsync
     * must derive it the same way. Null gives "".
     */
    private static String normalizeKey(String name) {
        if (name == null) return "";
        return name.toLowerCase().replaceAll("[^a-z0-9._-]+", "_");
    }

    /**
     * Passes each still-image id to method_4615, closes each GIF renderer, and empties both maps.
     */
    public void clearCache() {
        loadedImages.values().forEach(id -> class_310.method_1551().method_1531().method_4615(id));
        loadedImages.clear();
        gifRenderers.values().forEach(GifRenderer::close);
        gifRenderers.clear();
    }

    /**
     * Writes every entry, including slideshow timing and fade state, so a slideshow resumes where
     * it was. A write failure is logged and reported in chat, and the in-memory list stays as it
     * is.
     */
    public void saveConfiguration() {
        try {
            List<Map<String, Object>> configData = activeImages.stream()
                    .map(image -> {
                        Map<String, Object> map = new HashMap<>();
                        if (image.isSlideshow()) {
                            map.put("type", "slideshow");
                            map.put("images", image.slideshowImages);
                            map.put("x", image.x);
                            map.put("y", image.y);
                            map.put("width", image.width);
                            map.put("height", image.height);
                            map.put("rotation", image.rotation);
                            map.put("alpha", image.alpha);
                            map.put("currentIndex", image.currentSlideshowIndex);
                            map.put("lastChange", image.lastSlideshowChange);
                            map.put("fadeAlpha", image.fadeAlpha);
                            map.put("isFadingOut", image.isSlideshowFadingOut);
                            map.put("autoMode", image.autoMode);
                            map.put("secondsPerImage", image.secondsPerImage);
                            map.put("relX", image.relX);
                            map.put("relY", image.relY);
                            map.put("relWidth", image.relWidth);
                            map.put("relHeight", image.relHeight);
                        } else {
                            map.put("type", "image");
                            map.put("name", image.name);
                            map.put("x", image.x);
                            map.put("y", image.y);
                            map.put("width", image.width);
                            map.put("height", image.height);
                            map.put("rotation", image.rotation);
                            map.put("alpha", image.alpha);
                            map.put("relX", image.relX);
                            map.put("relY", image.relY);
                            map.put("relWidth", image.relWidth);
                            map.put("relHeight", image.relHeight);
                        }
                        return map;
                    })
                    .toList();
            Files.writeString(CONFIG_FILE, GSON.toJson(configData));
        } catch (IOException e) {
            logger.error("Failed to save configuration to {}. Exception: {}", CONFIG_FILE, e, e);
            sendMessage("§cFailed to save configuration at '" + CONFIG_FILE + "'. Check file write permissions and the log for details.");
        }
    }

    /**
     * A missing file returns at once. Otherwise the list and the GIF map are cleared before any
     * entry is read, so entries that load later only add to an empty list.
     */
    public void loadConfiguration() {
        if (!Files.exists(CONFIG_FILE)) return;
        try {
            String json = Files.readString(CONFIG_FILE);
            List<Map<String, Object>> configData = GSON.fromJson(json, CONFIG_TYPE);
            // An empty file parses to null and, like a missing one, leaves the list untouched.
            if (configData == null) return;
            activeImages.clear();
            gifRenderers.clear();

            for (Map<String, Object> imageData : configData) {
                // Entries without a type are read as plain images.
                String type = (String) imageData.getOrDefault("type", "image");
                if ("slideshow".equals(type)) {
                    // Round-tripping through a JSON tree turns the untyped list Gson produced into
                    // a List<String>.
                    List<String> images = GSON.fromJson(GSON.toJsonTree(imageData.get("images")), new TypeToken<List<String>>() {}.getType());
                    int x = ((Number) imageData.getOrDefault("x", 50)).intValue();
                    int y = ((Number) imageData.getOrDefault("y", 50)).intValue();
                    int width = ((Number) imageData.getOrDefault("width", 100)).intValue();
                    int height = ((Number) imageData.getOrDefault("height", 100)).intValue();
                    float rotation = ((Number) imageData.getOrDefault("rotation", 0f)).floatValue();
                    float alpha = ((Number) imageData.getOrDefault("alpha", 1f)).floatValue();
                    int currentIndex = ((Number) imageData.getOrDefault("currentIndex", 0)).intValue();
                    long lastChange = ((Number) imageData.getOrDefault("lastChange", 0L)).longValue();
                    float fadeAlpha = ((Number) imageData.getOrDefault("fadeAlpha", 1f)).floatValue();
                    // Going through String.valueOf accepts either a JSON boolean or the string
                    // "true".
                    boolean isFadingOut = Boolean.parseBoolean(String.valueOf(imageData.getOrDefault("isFadingOut", "false")));
                    boolean autoMode = (Boolean) imageData.getOrDefault("autoMode", true);
                    int secondsPerImage = ((Number) imageData.getOrDefault("secondsPerImage", 4)).intValue();
                    float relX = ((Number) imageData.getOrDefault("relX", 0f)).floatValue();
                    float relY = ((Number) imageData.getOrDefault("relY", 0f)).floatValue();
                    float relWidth = ((Number) imageData.getOrDefault("relWidth", 0f)).floatValue();
                    float relHeight = ((Number) imageData.getOrDefault("relHeight", 0f)).floatValue();
                    // As in createSlideshow, one "overlays/" name makes the whole slideshow an
                    // overlay.
                    boolean isOverlay = images.stream().anyMatch(img -> img.startsWith("overlays/"));

                    RenderedImage slideshow = new RenderedImage(images, x, y, width, height, secondsPerImage, autoMode, isOverlay);
                    slideshow.rotation = rotation;
                    slideshow.alpha = alpha;
                    slideshow.currentSlideshowIndex = currentIndex;
                    slideshow.lastSlideshowChange = lastChange;
                    slideshow.fadeAlpha = fadeAlpha;
                    slideshow.isSlideshowFadingOut = isFadingOut;
                    slideshow.relX = relX;
                    slideshow.relY = relY;
                    slideshow.relWidth = relWidth;
                    slideshow.relHeight = relHeight;
                    // The absolute bounds are recomputed from the relative values. An overlay
                    // whose relative width or height is still near zero then falls back to filling
                    // the whole window.
                    slideshow.updateAbsoluteCoordinates();
                    class_310 client = class_310.method_1551();
                    if (slideshow.isOverlay && (slideshow.relWidth <= 0.0001f || slideshow.relHeight <= 0.0001f) && client.method_22683() != null) {
                        slideshow.x = 0;
                        slideshow.y = 0;
                        slideshow.width = client.method_22683().method_4486();
                        slideshow.height = client.method_22683().method_4502();
                        slideshow.relX = 0f;
                        slideshow.relY = 0f;
                        slideshow.relWidth = 1f;
                        slideshow.relHeight = 1f;
                    }
                    activeImages.add(slideshow);
                } else {
                    String name = (String) imageData.get("name");
                    int x = ((Number) imageData.getOrDefault("x", 50)).intValue();
                    int y = ((Number) imageData.getOrDefault("y", 50)).intValue();
                    int width = ((Number) imageData.getOrDefault("width", 100)).intValue();
                    int height = ((Number) imageData.getOrDefault("height", 100)).intValue();
                    float rotation = ((Number) imageData.getOrDefault("rotation", 0f)).floatValue();
                    float alpha = ((Number) imageData.getOrDefault("alpha", 1f)).floatValue();
                    float relX = ((Number) imageData.getOrDefault("relX", 0f)).floatValue();
                    float relY = ((Number) imageData.getOrDefault("relY", 0f)).floatValue();
                    float relWidth = ((Number) imageData.getOrDefault("relWidth", 0f)).floatValue();
                    float relHeight = ((Number) imageData.getOrDefault("relHeight", 0f)).floatValue();
                    boolean isOverlay = name.startsWith("overlays/");
                    Path imagePath = IMAGES_FOLDER.resolve(name);

                    // GIF and still-image entries finish on other threads and are added through
                    // the client's execute, so they appear in activeImages after this method
                    // returns, in the order their loads complete rather than the order in the
                    // file.
                    if (name.toLowerCase().endsWith(".gif")) {
                        if (Files.exists(imagePath)) {
                            CompletableFuture.runAsync(() -> {
                                try {
                                    GifRenderer gr = new GifRenderer(name, imagePath.toFile());
                                    class_310.method_1551().execute(() -> {
                                        // Stored under the raw name, not the normalized key;
                                        // getTextureFor checks the raw name first, so it finds
                                        // this renderer.
                                        gifRenderers.put(name, gr);
                                        class_2960 frameId = gr.getCurrentFrameIdentifier();
                                        RenderedImage renderedGif = new RenderedImage(name, frameId, x, y, width, height, isOverlay);
                                        renderedGif.rotation = rotation;
                                        renderedGif.alpha = alpha;
                                        renderedGif.relX = relX;
                                        renderedGif.relY = relY;
                                        renderedGif.relWidth = relWidth;
                                        renderedGif.relHeight = relHeight;
                                        renderedGif.updateAbsoluteCoordinates();
                                        class_310 client = class_310.method_1551();
                                        if (renderedGif.isOverlay && (renderedGif.relWidth <= 0.0001f || renderedGif.relHeight <= 0.0001f) && client.method_22683() != null) {
                                            renderedGif.x = 0;
                                            renderedGif.y = 0;
                                            renderedGif.width = client.method_22683().method_4486();
                                            renderedGif.height = client.method_22683().method_4502();
                                            renderedGif.relX = 0f;
                                            renderedGif.relY = 0f;
                                            renderedGif.relWidth = 1f;
                                            renderedGif.relHeight = 1f;
                                        }
                                        activeImages.add(renderedGif);
                                    });
                                } catch (IOException e) {
                                    sendMessage("§cError loading GIF '" + name + "' from configuration. Check file: " + imagePath);
                                    logger.error("Error loading GIF '{}' from configuration at {}. Exception: {}", name, imagePath, e, e);
                                }
                            }, class_156.method_27958());
                        } else {
                            sendMessage("§cGIF not found: '" + name + "'. Expected at: " + imagePath + ". Skipping.");
                            logger.warn("Configured GIF '{}' not found at {}", name, imagePath);
                        }
                    } else {
                        if (Files.exists(imagePath)) {
                            // The image is decoded through loadImageAsync, the continuation runs
                            // on the executor, and it posts the list change to the client thread.
                            loadImageAsync(name, imagePath.toFile()).thenAcceptAsync(identifier -> class_310.method_1551().execute(() -> {
                                RenderedImage renderedImage = new RenderedImage(name, identifier, x, y, width, height, isOverlay);
                                renderedImage.rotation = rotation;
                                renderedImage.alpha = alpha;
                                renderedImage.relX = relX;
                                renderedImage.relY = relY;
                                renderedImage.relWidth = relWidth;
                                renderedImage.relHeight = relHeight;
                                renderedImage.updateAbsoluteCoordinates();
                                class_310 client = class_310.method_1551();
                                if (renderedImage.isOverlay && (renderedImage.relWidth <= 0.0001f || renderedImage.relHeight <= 0.0001f) && client.method_22683() != null) {
                                    renderedImage.x = 0;
                                    renderedImage.y = 0;
                                    renderedImage.width = client.method_22683().method_4486();
                                    renderedImage.height = client.method_22683().method_4502();
                                    renderedImage.relX = 0f;
                                    renderedImage.relY = 0f;
                                    renderedImage.relWidth = 1f;
                                    renderedImage.relHeight = 1f;
                                }
                                activeImages.add(renderedImage);
                            }), class_156.method_27958());
                        } else {
                            sendMessage("§cImage not found: '" + name + "'. Expected at: " + imagePath + ". Skipping.");
                            logger.warn("Configured image '{}' not found at {}", name, imagePath);
                        }
                    }
                }
            }
        } catch (IOException | JsonSyntaxException e) {
            logger.error("Critical error loading configuration from {}. Exception: {}", CONFIG_FILE, e, e);
            sendMessage("§cFailed to read or parse configuration at '" + CONFIG_FILE + "'. Ensure the file is valid JSON and readable. See log for details.");
        } catch (Exception e) {
            logger.error("Unexpected error in loadConfiguration: {}", e, e);
            sendMessage("§cUnexpected error while loading configuration. See the log for details.");
        }
    }

    /**
     * Shows the message in chat only when the client's field_1724 is set; otherwise it is dropped
     * without any output.
     */
    public void sendMessage(String message) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470(message), false);
        }
    }

    /**
     * Adds an entry with an already-known id. An overlay with a width or height of zero or less is
     * stretched over the whole window at the origin.
     */
    public void addImage(String name, class_2960 identifier, int x, int y, int width, int height) {
        boolean isOverlay = name.startsWith("overlays/");
        class_310 client = class_310.method_1551();
        if (isOverlay && client.method_22683() != null && (width <= 0 || height <= 0)) {
            width = client.method_22683().method_4486();
            height = client.method_22683().method_4502();
            x = 0;
            y = 0;
        }
        activeImages.add(new RenderedImage(name, identifier, x, y, width, height, isOverlay));
        saveConfiguration();
    }

    /**
     * Recomputes every image only when the window size differs from the last one seen, so for a
     * steady window this is two comparisons per frame.
     */
    public void checkAndUpdateWindowSize() {
        class_310 client = class_310.method_1551();
        if (client.method_22683() == null) return;
        int currentWidth = client.method_22683().method_4486();
        int currentHeight = client.method_22683().method_4502();
        if (currentWidth != lastWindowWidth || currentHeight != lastWindowHeight) {
            for (RenderedImage image : activeImages) {
                image.updateAbsoluteCoordinates();
            }
            lastWindowWidth = currentWidth;
            lastWindowHeight = currentHeight;
        }
    }

    /**
     * Removes only the first entry whose name matches, and saves only when something was removed.
     */
    public void removeImage(String name) {
        RenderedImage image = findImageByName(name);
        if (image != null && activeImages.remove(image)) {
            saveConfiguration();
        }
    }

    /**
     * Only the absolute position changes; the relative fields are left as they were.
     */
    public void updateImagePosition(String name, int x, int y) {
        RenderedImage image = findImageByName(name);
        if (image != null) {
            image.x = x;
            image.y = y;
            saveConfiguration();
        }
    }

    /**
     * Only the absolute size changes; the relative fields are left as they were.
     */
    public void updateImageSize(String name, int width, int height) {
        RenderedImage image = findImageByName(name);
        if (image != null) {
            image.width = width;
            image.height = height;
            saveConfiguration();
        }
    }

    private RenderedImage findImageByName(String name) {
        return activeImages.stream().filter(image -> image.name.equals(name)).findFirst().orElse(null);
    }

    /**
     * Used by the preview loader on the executor. It reuses a renderer stored under the normalized
     * key, or decodes the file and stores a new one, and returns null if the GIF cannot be read.
     */
    public class_2960 getGifFirstFrame(String name) {
        String normalized = normalizeKey(name);
        GifRenderer renderer = gifRenderers.get(normalized);
        if (renderer != null) {
            return renderer.getFirstFrameIdentifier();
        }
        try {
            File gifFile = new File(IMAGES_FOLDER.toFile(), name);
            renderer = new GifRenderer(name, gifFile);
            gifRenderers.put(normalized, renderer);
            return renderer.getFirstFrameIdentifier();
        } catch (IOException e) {
            LOGGER.error("Failed to load GIF first frame for '{}'. Path: {}. Exception: {}", name, IMAGES_FOLDER.resolve(name), e, e);
            return null;
        }
    }

    public static class_1011 bufferedImageToNativeImage(BufferedImage bufferedImage) {
        int width = bufferedImage.getWidth();
        int height = bufferedImage.getHeight();
        class_1011 nativeImage = new class_1011(width, height, false);
        // getRGB returns the pixels in row order, so index i maps to x = i % width and y = i /
        // width.
        int[] pixels = bufferedImage.getRGB(0, 0, width, height, null, 0, width);
        for (int i = 0; i < pixels.length; i++) {
            int argb = pixels[i];
            // swap red and blue channels: ARGB -> ABGR
            int abgr = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
            // Example: 0xFF112233 keeps 0xFF002200, moves 0x11 to the low byte and 0x33 up, giving
            // 0xFF332211.
            nativeImage.method_4305(i % width, i / width, abgr);
        }
        return nativeImage;
    }

    /**
     * Returns a cached id at once if the normalized key is already in loadedImages. Otherwise the
     * first stage resolves and decodes the file, giving either a GIF's first-frame id or a decoded
     * image, and the second stage registers the decoded image under that key. GIF ids are not put
     * in loadedImages.
     */
    public CompletableFuture<class_2960> loadImageAsync(String name, File imageFile) {
        final String normalizedName = normalizeKey(name);
        synchronized (loadedImages) {
            if (loadedImages.containsKey(normalizedName)) {
                return CompletableFuture.completedFuture(loadedImages.get(normalizedName));
            }
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                File resolvedFile = getNormalizedFile(name, imageFile);
                String lower = resolvedFile.getName().toLowerCase();
                // The check is on the resolved file's name and allows png, jpg, jpeg, gif and
                // webp; any other extension fails the future.
                if (!lower.matches(".*\\.(png|jpe?g|gif|webp)$")) {
                    throw new IOException("Unsupported format: " + resolvedFile.getName());
                }
                if (lower.endsWith(".gif")) {
                    GifRenderer gifRenderer = new GifRenderer(name, resolvedFile);
                    gifRenderers.put(normalizedName, gifRenderer);
                    return gifRenderer.getFirstFrameIdentifier();
                } else {
                    try (InputStream is = Files.newInputStream(resolvedFile.toPath())) {
                        BufferedImage bufferedImage = ImageIO.read(is);
                        if (bufferedImage == null)
                            throw new IOException("Error reading image (returned null BufferedImage) for file: " + resolvedFile.getAbsolutePath());
                        return bufferedImageToNativeImage(bufferedImage);
                    }
                }
            } catch (IOException e) {
                logger.error("I/O error while loading image '{}'. Path: {}. Exception: {}", name, imageFile != null ? imageFile.getAbsolutePath() : "null", e, e);
                // Wrapping in CompletionException makes the returned future fail with the
                // IOException as its cause, which the callers' exceptionally handlers receive.
                throw new CompletionException(e);
            }
        }, class_156.method_27958()).thenApplyAsync(result -> {
            // A GIF's id is already final, so it skips registration and caching.
            if (result instanceof class_2960) return (class_2960) result;
            class_1011 nativeImage = (class_1011) result;
            class_2960 id = class_2960.method_60655("imageoverlay", normalizedName);
            // Registration is posted to the client thread, while the id is cached and returned at
            // once, before that task runs.
            class_310.method_1551().execute(() -> {
                Supplier<String> nameSupplier = () -> "imageoverlay/" + normalizedName;
                class_1043 texture = new class_1043(nameSupplier, nativeImage);
                class_310.method_1551().method_1531().method_4616(id, texture);
            });
            synchronized (loadedImages) {
                loadedImages.put(normalizedName, id);
            }
            return id;
        }, class_156.method_27958());
    }

    /**
     * Tries, in order: the name as a path under the folder with backslashes made forward slashes;
     * the lowercased name with spaces as underscores in imageFile's parent folder; a
     * case-insensitive match of the base name in that folder; and a case-insensitive match of the
     * whole relative path anywhere in the tree. Falls back to imageFile unchanged.
     */
    private File getNormalizedFile(String name, File imageFile) {
        if (name == null) return imageFile;
        try {
            Path candidate = IMAGES_FOLDER.resolve(name.replace("\\", "/"));
            if (Files.exists(candidate)) return candidate.toFile();
        } catch (Exception ignored) {}

        File dir = imageFile != null && imageFile.getParentFile() != null ? imageFile.getParentFile() : IMAGES_FOLDER.toFile();
        File f = new File(dir, name.toLowerCase().replace(" ", "_"));
        if (f.exists()) return f;

        String targetBaseName = new File(name).getName();
        // listFiles gives null when the folder cannot be listed, which is why null is checked
        // before the length.
        File[] ciMatches = dir.listFiles((d, fname) -> fname.equalsIgnoreCase(targetBaseName));
        if (ciMatches != null && ciMatches.length > 0) return ciMatches[0];
        try (Stream<Path> walk = Files.walk(IMAGES_FOLDER)) {
            String norm = name.replace("\\", "/");
            Optional<Path> found = walk.filter(Files::isRegularFile)
                    .filter(p -> IMAGES_FOLDER.relativize(p).toString().replace("\\", "/").equalsIgnoreCase(norm))
                    .findFirst();
            if (found.isPresent()) return found.get().toFile();
        } catch (IOException ignored) {}

        return imageFile;
    }

    /**
     * Returns every regular file in the tree as a relative path with forward slashes, for example
     * "overlays/a.png", whatever its type. A walk failure is logged and gives an empty list.
     */
    public List<String> listImages() {
        try (Stream<Path> paths = Files.walk(IMAGES_FOLDER)) {
            return paths.filter(Files::isRegularFile)
                    .map(p -> IMAGES_FOLDER.relativize(p).toString().replace("\\", "/"))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            logger.error("Failed listing images under {}. Exception: {}", IMAGES_FOLDER, e, e);
            return Collections.emptyList();
        }
    }
}
