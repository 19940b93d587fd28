/*
 * Holds placement, appearance and timing state for one on-screen image or one slideshow, all in
 * public mutable fields. Position and size are kept both in GUI-scaled pixels and as fractions of
 * the GUI-scaled screen size; updateAbsoluteCoordinates rebuilds pixels from the fractions, so the
 * image follows resolution changes. A slideshow has a null identifier and a copied list of image
 * names, and updateSlideshow steps through them on a timer with a one-second fade-out. isExpired
 * compares the image's age with durationSeconds.
 */
package me.marti.imageoverlay.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Represents a rendered image with all its properties
 */
public class RenderedImage {

    // Basic properties
    public final String name;
    /**
     * Null for slideshows, which use slideshowImages instead.
     */
    public final Identifier identifier;

    // Position and size properties
    public int x, y, width, height;
    public float rotation, alpha;

    // Slideshow properties
    public List<String> slideshowImages;
    public int currentSlideshowIndex;
    /**
     * Start of the current display or fade phase, in epoch milliseconds.
     */
    public long lastSlideshowChange;
    /**
     * 1 while an image is shown, falling toward 0 during the fade before the next image.
     */
    public float fadeAlpha;
    public boolean isSlideshowFadingOut;
    public int secondsPerImage;
    /**
     * updateSlideshow only advances when this is true.
     */
    public boolean autoMode;

    // Position and size relative to the scaled screen size
    public float relX, relY, relWidth, relHeight;

    // Other properties
    public boolean isOverlay;
    public int renderLayer;
    public long creationTime;
    /**
     * Zero or negative means the image never expires.
     */
    public int durationSeconds;
    public boolean internal = false;

    /**
     * Constructor for regular single images
     */
    public RenderedImage(String name, Identifier identifier, int x, int y, int width, int height, boolean isOverlay) {
        this.name = name;
        this.identifier = identifier;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.rotation = 0f;
        this.alpha = 1f;
        this.slideshowImages = null;
        this.isOverlay = isOverlay;
        this.renderLayer = 0;
        this.creationTime = System.currentTimeMillis();
        this.durationSeconds = 0;

        // Calculate relative coordinates based on current resolution
        Minecraft client = Minecraft.getInstance();
        int screenWidth = client.getWindow().getGuiScaledWidth();
        int screenHeight = client.getWindow().getGuiScaledHeight();
        // Example: x 100 on a 400-wide scaled screen gives relX 0.25, so after a resize to 800
        // wide updateAbsoluteCoordinates sets x to 200.
        this.relX = (float) x / screenWidth;
        this.relY = (float) y / screenHeight;
        this.relWidth = (float) width / screenWidth;
        this.relHeight = (float) height / screenHeight;
    }

    /**
     * Constructor for images with duration
     */
    public RenderedImage(String name, Identifier identifier, int x, int y, int width, int height,
                         boolean isOverlay, int durationSeconds) {
        // Runs the full single-image setup, then replaces the zero duration.
        this(name, identifier, x, y, width, height, isOverlay);
        this.durationSeconds = durationSeconds;
    }

    /**
     * Constructor for slideshows (identifier is null, uses slideshowImages)
     */
    public RenderedImage(List<String> imageNames, int x, int y, int width, int height,
                         int secondsPerImage, boolean autoMode, boolean isOverlay) {
        this.name = "Slideshow";
        this.identifier = null;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.rotation = 0f;
        this.alpha = 1f;
        // Copied, so later changes to the caller's list do not affect the slideshow; an empty list
        // makes isSlideshow false.
        this.slideshowImages = new ArrayList<>(imageNames);
        this.currentSlideshowIndex = 0;
        this.lastSlideshowChange = System.currentTimeMillis();
        this.fadeAlpha = 1f;
        this.isSlideshowFadingOut = false;
        this.secondsPerImage = secondsPerImage;
        this.autoMode = autoMode;
        this.isOverlay = isOverlay;
        this.renderLayer = 0;
        this.creationTime = System.currentTimeMillis();
        this.durationSeconds = 0;

        Minecraft client = Minecraft.getInstance();
        int screenWidth = client.getWindow().getGuiScaledWidth();
        int screenHeight = client.getWindow().getGuiScaledHeight();
        this.relX = (float) x / screenWidth;
        this.relY = (float) y / screenHeight;
        this.relWidth = (float) width / screenWidth;
        this.relHeight = (float) height / screenHeight;
    }

    /**
     * Checks if this image is a slideshow
     */
    public boolean isSlideshow() {
        return slideshowImages != null && !slideshowImages.isEmpty();
    }

    /**
     * Updates slideshow animation timing and fade effects
     */
    public void updateSlideshow() {
        if (!isSlideshow() || !autoMode) return;

        long currentTime = System.currentTimeMillis();
        long timeSinceLastChange = currentTime - lastSlideshowChange;
        float fadeDurationMs = 1000f;

        if (!isSlideshowFadingOut) {
            // Example with secondsPerImage 5: after 5000 ms the fade starts, at 250 ms into it
            // fadeAlpha is 0.75, and after 1000 ms the next image appears, so each image takes 6
            // seconds.
            if (timeSinceLastChange >= secondsPerImage * 1000L) {
                isSlideshowFadingOut = true;
                lastSlideshowChange = currentTime;
            }
            fadeAlpha = 1f;
        } else {
            if (timeSinceLastChange >= fadeDurationMs) {
                // The index changes only once the fade has finished, and the new image starts
                // fully opaque.
                currentSlideshowIndex = (currentSlideshowIndex + 1) % slideshowImages.size();
                isSlideshowFadingOut = false;
                lastSlideshowChange = currentTime;
                timeSinceLastChange = 0;
            }
            fadeAlpha = 1f - (timeSinceLastChange / fadeDurationMs);
        }
    }

    /**
     * Gets the current slideshow image name
     */
    public String getCurrentSlideshowImageName() {
        // Null when this is not a slideshow.
        if (!isSlideshow()) return null;
        return slideshowImages.get(currentSlideshowIndex);
    }

    /**
     * Updates absolute coordinates from relative coordinates
     */
    public void updateAbsoluteCoordinates() {
        Minecraft client = Minecraft.getInstance();
        int screenWidth = client.getWindow().getGuiScaledWidth();
        int screenHeight = client.getWindow().getGuiScaledHeight();
        // Casting truncates, e.g. relX 0.333 on a 427-wide screen gives x 142.
        this.x = (int) (relX * screenWidth);
        this.y = (int) (relY * screenHeight);
        this.width = (int) (relWidth * screenWidth);
        this.height = (int) (relHeight * screenHeight);
    }

    /**
     * Checks if this temporary image has expired
     */
    public boolean isExpired() {
        // Example: durationSeconds 10 expires once more than 10000 ms have passed since
        // construction.
        return durationSeconds > 0 &&
                (System.currentTimeMillis() - creationTime) > (durationSeconds * 1000L);
    }
}
