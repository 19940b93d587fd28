/*
 * Saves the client's overlay layout to a JSON file in the game's config folder, reads it back, and
 * loads image textures off the render thread. saveConfiguration turns each non-internal
 * RenderedImage into a flat map, either a slideshow or a single image, and writes the list with
 * Gson. loadConfiguration parses that list, clears the current entries, rebuilds slideshows at
 * once and hands single images and GIFs to the ImageManager's async loaders, whose results are
 * added later. File reads and decoding run on Util.ioPool(), while texture registration and
 * RenderedImage creation go through Minecraft.execute onto the client thread. All shared state
 * (the loadedImages cache, gifRenderers, activeImages) belongs to the wrapped ImageManager.
 */
package me.marti.imageoverlay.client.manager;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import me.marti.imageoverlay.client.renderer.GifRenderer;
import me.marti.imageoverlay.client.renderer.RenderedImage;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-only record whose one component is the ImageManager that owns every map and list this
 * code reads or changes.
 */
@Environment(EnvType.CLIENT)
public record ConfigurationManager(ImageManager imageManager) {
    /**
     * Resolved once when the class initializes, relative to the game directory, and used as the
     * only file both read and written.
     */
    public static final Path CONFIG_FILE = Minecraft.getInstance().gameDirectory.toPath().resolve("config/imageoverlay.json");
    private static final Logger LOGGER = LoggerFactory.getLogger("ImageOverlay");
    private static final Gson GSON = new Gson();

    /**
     * Describes a top-level JSON array of objects; because values are typed Object, Gson turns
     * every JSON number into a Double and every JSON boolean into a Boolean, which is why loading
     * casts to Number and Boolean.
     */
    private static final Type CONFIG_TYPE = new TypeToken<@NotNull List<Map<String, Object>>>(){}.getType();

    /**
     * Returns a future for the texture identifier of one image, using the loadedImages cache when
     * possible; a failed read completes the future exceptionally with the IOException as its
     * cause.
     */
    public CompletableFuture<Identifier> loadImageAsync(String name, File imageFile) {

        String normalizedName = ImageManager.normalizeKey(name);
        // Locks on the map itself, the same lock taken when the result is cached below, so a cache
        // hit skips all file work.
        synchronized (imageManager.loadedImages) {
            if (imageManager.loadedImages.containsKey(normalizedName)) {
                return CompletableFuture.completedFuture(imageManager.loadedImages.get(normalizedName));
            }
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                // Resolve best file candidate (handles names like "folder/img.png")
                File normalizedFile = getNormalizedFile(name, imageFile);
                String lower = normalizedFile.getName().toLowerCase();

                // Checked on the lower-cased file name, so "Photo.JPEG" becomes "photo.jpeg" and
                // passes, while "photo.bmp" is rejected before any read.
                if (!lower.matches(".*\\.(png|jpe?g|gif|webp)$")) {
                    throw new IOException("Unsupported format: " + normalizedFile.getName());
                }

                // GIF results are stored in gifRenderers but never put in loadedImages, so each
                // call for a GIF builds a new GifRenderer.
                if (lower.endsWith(".gif")) {
                    // GIFs are handled and registered via GifRenderer
                    GifRenderer gifRenderer = new GifRenderer(name, normalizedFile);
                    imageManager.gifRenderers.put(normalizedName, gifRenderer);
                    return gifRenderer.getFirstFrameIdentifier();
                } else {
                    try (InputStream is = Files.newInputStream(normalizedFile.toPath())) {
                        BufferedImage bufferedImage = ImageIO.read(is);
                        if (bufferedImage == null) {
                            throw new IOException("Error reading image (returned null BufferedImage) for file: " + normalizedFile.getAbsolutePath());
                        }
                        // The lambda yields either an Identifier or a NativeImage, so its result
                        // type is Object and the next stage tells them apart with instanceof.
                        return ImageManager.bufferedImageToNativeImage(bufferedImage);
                    }
                }
            } catch (IOException e) {
                // The path logged is the imageFile argument, not the resolved file; e is passed
                // twice so the third placeholder shows its text and SLF4J takes the trailing one
                // as the stack trace.
                LOGGER.error("I/O error while loading image '{}'. Path: {}. Exception: {}", name, (imageFile != null ? imageFile.getAbsolutePath() : "null"), e, e);
                // Wrapping makes the future complete exceptionally, so the thenApplyAsync stage
                // below is skipped.
                throw new CompletionException(e);
            }
        }, Util.ioPool()).thenApplyAsync(result -> {
            // If gif already returned identifier (branch above)
            if (result instanceof Identifier firstFrame) {
                return firstFrame;
            }
            // register the NativeImage as a texture on main thread
            NativeImage nativeImage = (NativeImage) result;
            Identifier identifier = Identifier.fromNamespaceAndPath("imageoverlay", normalizedName);
            // Registration is only queued on the client thread, so the identifier is cached and
            // returned before the texture manager has received it.
            Minecraft.getInstance().execute(() -> {
                DynamicTexture texture = new DynamicTexture(() -> "imageoverlay/" + normalizedName, nativeImage);
                Minecraft.getInstance().getTextureManager().register(identifier, texture);
            });
            synchronized (imageManager.loadedImages) {
                imageManager.loadedImages.put(normalizedName, identifier);
            }
            return identifier;
        }, Util.ioPool());
    }

    /**
     * Builds a GifRenderer on the I/O pool, then on the client thread stores it in gifRenderers
     * under the name exactly as given (not passed through ImageManager.normalizeKey) and appends a
     * RenderedImage showing its current frame.
     */
    public void loadGifAsync(String name, Path imagePath, int x, int y, int width, int height, float rotation, float alpha, float relX, float relY, float relWidth, float relHeight, boolean isOverlay, int renderLayer) {
        CompletableFuture.runAsync(() -> {
            try {
                GifRenderer gr = new GifRenderer(name, imagePath.toFile());
                Minecraft.getInstance().execute(() -> {
                    imageManager.gifRenderers.put(name, gr);
                    Identifier frameId = gr.getCurrentFrameIdentifier();
                    RenderedImage renderedGif = new RenderedImage(name, frameId, x, y, width, height, isOverlay);
                    // Apply props
                    renderedGif.rotation = rotation;
                    renderedGif.alpha = alpha;
                    renderedGif.relX = relX;
                    renderedGif.relY = relY;
                    renderedGif.relWidth = relWidth;
                    renderedGif.relHeight = relHeight;
                    renderedGif.renderLayer = renderLayer;
                    renderedGif.updateAbsoluteCoordinates();
                    Minecraft client = Minecraft.getInstance();
                    // Runs after updateAbsoluteCoordinates so the full-screen values replace what
                    // it computed: an overlay saved with relWidth 0 (the load default) stretches
                    // to the GUI-scaled window, and relative size 1.0 keeps it full-screen
                    // afterwards.
                    if (renderedGif.isOverlay && (renderedGif.relWidth <= 0.0001f || renderedGif.relHeight <= 0.0001f)) {
                        renderedGif.x = 0;
                        renderedGif.y = 0;
                        renderedGif.width = client.getWindow().getGuiScaledWidth();
                        renderedGif.height = client.getWindow().getGuiScaledHeight();
                        renderedGif.relX = 0.0f;
                        renderedGif.relY = 0.0f;
                        renderedGif.relWidth = 1.0f;
                        renderedGif.relHeight = 1.0f;
                    }

                    imageManager.activeImages.add(renderedGif);
                });
            } catch (IOException e) {
                // Only an IOException from building the renderer lands here; nothing is added to
                // gifRenderers or activeImages in that case.
                imageManager.sendMessage("§cError loading GIF '" + name + "' from configuration. Check file: " + imagePath);
                LOGGER.error("Error loading GIF '{}' from configuration at {}. Exception: {}", name, imagePath, e, e);
            }
        }, Util.ioPool());
    }


    /**
     * Finds the file for a name in five steps: the name as a path under IMAGES_FOLDER, a
     * lower-cased, underscore-for-space name in the given file's folder, a case-insensitive match
     * of the bare file name there, a recursive case-insensitive match of the relative path, and
     * last the given file unchanged.
     */
    private File getNormalizedFile(String name, File imageFile) {
        if (name == null) return imageFile;

        // First try to resolve name/relative path inside the images folder
        try {
            // Backslashes become slashes so "folder\\img.png" resolves like "folder/img.png"; a
            // name that is not a valid path throws and is ignored so the next step runs.
            Path candidate = ImageManager.IMAGES_FOLDER.resolve(name.replace("\\", "/"));
            if (Files.exists(candidate)) return candidate.toFile();
        } catch (Exception ignored) {}

        // If not found, try the directory of the provided file
        File dir = imageFile != null && imageFile.getParentFile() != null ? imageFile.getParentFile() : ImageManager.IMAGES_FOLDER.toFile();
        // For example, "My Pic.PNG" is looked up as "my_pic.png".
        File normalizedFile = new File(dir, name.toLowerCase().replace(" ", "_"));
        if (normalizedFile.exists()) return normalizedFile;

        // Strips folders from the name, so "folder/Img.PNG" is compared as "Img.PNG" against the
        // entries of dir only.
        String targetBaseName = new File(name).getName();
        // listFiles gives null when dir is missing or cannot be read, which the null check below
        // treats as no match.
        File[] matches = dir.listFiles((file, fname) -> fname.equalsIgnoreCase(targetBaseName));
        if (matches != null && matches.length > 0) {
            return matches[0];
        }

        // Last resort: search recursively under IMAGES_FOLDER for a file whose relative path matches, ignoring case
        try (Stream<Path> walk = Files.walk(ImageManager.IMAGES_FOLDER)) {
            String norm = name.replace("\\", "/");
            // relativize yields platform separators, so they are turned into slashes before the
            // case-insensitive comparison with the normalized name.
            Optional<Path> found = walk.filter(Files::isRegularFile)
                    .filter(p -> ImageManager.IMAGES_FOLDER.relativize(p).toString().replace("\\", "/").equalsIgnoreCase(norm))
                    .findFirst();

            if (found.isPresent()) {
                return found.get().toFile();
            }
        } catch (IOException ignored) {}

        return imageFile;
    }

    /**
     * Writes the whole file again from the given list; isOverlay is not stored because loading
     * derives it from the "overlays/" prefix of the image paths.
     */
    public void saveConfiguration(List<RenderedImage> activeImages) {
        try {
            List<Map<String, Object>> configData = activeImages.stream()
                    .filter(image -> !image.internal)
                    .map(image -> {
                        Map<String, Object> map = new HashMap<>();
                        // Slideshows also store their runtime state (current index, last change
                        // time, fade values, auto mode) so playback resumes where it stopped; they
                        // have no "name" key, only "images".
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
                            map.put("renderLayer", image.renderLayer);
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
                            map.put("renderLayer", image.renderLayer);
                        }
                        return map;
                    }).toList();
            Files.writeString(CONFIG_FILE, GSON.toJson(configData));
        } catch (IOException e) {
            // Covers a missing parent folder or a denied write; the in-memory list is left as it
            // was.
            LOGGER.error("Failed to save configuration to {}. Exception: {}", CONFIG_FILE, e, e);
            // The "§c" prefix is Minecraft's red text code.
            sendMessage("§cFailed to save configuration at '" + CONFIG_FILE + "'. Check file write permissions and the log for details.");
        }
    }

    /**
     * Replaces the given list with the saved layout; slideshows are added straight away, while
     * image entries are appended later as their textures finish, so the final order can differ
     * from the saved order.
     */
    public void loadConfiguration(List<RenderedImage> activeImages) {
        if (!Files.exists(CONFIG_FILE)) {
            return;
        }

        try {
            String json = Files.readString(CONFIG_FILE);
            List<Map<String, Object>> configData = GSON.fromJson(json, CONFIG_TYPE);
            // An empty file parses to null and, like a missing one, leaves the list untouched.
            if (configData == null) return;

            activeImages.clear();
            imageManager.gifRenderers.clear();

            // An exception while handling one entry, such as a ClassCastException from a value of
            // the wrong JSON type, leaves the loop through the catch blocks, so later entries are
            // not restored while earlier ones stay.
            for (Map<String, Object> imageData : configData) {
                // An entry with no "type" key is read as a single image.
                String type = (String) imageData.getOrDefault("type", "image");

                if ("slideshow".equals(type)) {
                    // Round-trips the raw value through a JSON tree to turn Gson's generic list
                    // into a List<String>.
                    List<String> images = GSON.fromJson(GSON.toJsonTree(imageData.get("images")), new TypeToken<@NotNull List<String>>(){}.getType());
                    // A stored 50 comes back as the Double 50.0, and intValue() gives 50; missing
                    // keys fall back to the defaults shown.
                    int x = ((Number) imageData.getOrDefault("x", 50)).intValue();
                    int y = ((Number) imageData.getOrDefault("y", 50)).intValue();
                    int width = ((Number) imageData.getOrDefault("width", 100)).intValue();
                    int height = ((Number) imageData.getOrDefault("height", 100)).intValue();
                    float rotation = ((Number) imageData.getOrDefault("rotation", 0f)).floatValue();
                    float alpha = ((Number) imageData.getOrDefault("alpha", 1f)).floatValue();
                    int currentIndex = ((Number) imageData.getOrDefault("currentIndex", 0)).intValue();
                    long lastChange = ((Number) imageData.getOrDefault("lastChange", 0L)).longValue();
                    float fadeAlpha = ((Number) imageData.getOrDefault("fadeAlpha", 1f)).floatValue();
                    // Going through String.valueOf accepts both a JSON boolean and the string
                    // "true".
                    boolean isFadingOut = Boolean.parseBoolean(String.valueOf(imageData.getOrDefault("isFadingOut", "false")));
                    boolean autoMode = (Boolean) imageData.getOrDefault("autoMode", true);
                    int secondsPerImage = ((Number) imageData.getOrDefault("secondsPerImage", 4)).intValue();
                    float relX = ((Number) imageData.getOrDefault("relX", 0f)).floatValue();
                    float relY = ((Number) imageData.getOrDefault("relY", 0f)).floatValue();
                    float relWidth = ((Number) imageData.getOrDefault("relWidth", 0f)).floatValue();
                    float relHeight = ((Number) imageData.getOrDefault("relHeight", 0f)).floatValue();
                    int renderLayer = ((Number) imageData.getOrDefault("renderLayer", 0)).intValue();
                    // A slideshow counts as an overlay if any one of its image paths starts with
                    // "overlays/".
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
                    slideshow.renderLayer = renderLayer;
                    slideshow.updateAbsoluteCoordinates();
                    Minecraft client = Minecraft.getInstance();
                    // Same full-screen fallback as for a GIF, applied at once because slideshows
                    // need no texture loading here.
                    if (slideshow.isOverlay && (slideshow.relWidth <= 0.0001f || slideshow.relHeight <= 0.0001f)) {
                        slideshow.x = 0;
                        slideshow.y = 0;
                        slideshow.width = client.getWindow().getGuiScaledWidth();
                        slideshow.height = client.getWindow().getGuiScaledHeight();
                        slideshow.relX = 0.0f;
                        slideshow.relY = 0.0f;
                        slideshow.relWidth = 1.0f;
                        slideshow.relHeight = 1.0f;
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
                    int renderLayer = ((Number) imageData.getOrDefault("renderLayer", 0)).intValue();

                    // The "overlays/" prefix alone decides overlay handling, and the name is
                    // resolved under IMAGES_FOLDER as written.
                    boolean isOverlay = name.startsWith("overlays/");
                    Path imagePath = ImageManager.IMAGES_FOLDER.resolve(name);
                    String lowerName = name.toLowerCase();
                    if (lowerName.endsWith(".gif")) {
                        // Existence is checked first so a missing file gives a chat message and a
                        // warning instead of a failed future.
                        if (Files.exists(imagePath)) {
                            imageManager.loadGifAsync(name, imagePath, x, y, width, height, rotation, alpha, relX, relY, relWidth, relHeight, isOverlay, renderLayer);
                        } else {
                            sendMessage("§cGIF not found: '" + name + "'. Expected at: " + imagePath + ". Skipping.");
                            LOGGER.warn("Configured GIF '{}' not found at {}", name, imagePath);
                        }
                    } else {

                        if (Files.exists(imagePath)) {
                            // If the future completes exceptionally the callback is skipped and
                            // the entry is not added; otherwise the RenderedImage is built on the
                            // client thread like the GIF case.
                            imageManager.loadImageAsync(name, imagePath.toFile()).thenAcceptAsync(identifier -> {
                                Minecraft.getInstance().execute(() -> {
                                    RenderedImage renderedImage = new RenderedImage(name, identifier, x, y, width, height, isOverlay);
                                    renderedImage.rotation = rotation;
                                    renderedImage.alpha = alpha;
                                    renderedImage.relX = relX;
                                    renderedImage.relY = relY;
                                    renderedImage.relWidth = relWidth;
                                    renderedImage.relHeight = relHeight;
                                    renderedImage.renderLayer = renderLayer;
                                    renderedImage.updateAbsoluteCoordinates();
                                    Minecraft client = Minecraft.getInstance();
                                    if (renderedImage.isOverlay && (renderedImage.relWidth <= 0.0001f || renderedImage.relHeight <= 0.0001f)) {
                                        renderedImage.x = 0;
                                        renderedImage.y = 0;
                                        renderedImage.width = client.getWindow().getGuiScaledWidth();
                                        renderedImage.height = client.getWindow().getGuiScaledHeight();
                                        renderedImage.relX = 0.0f;
                                        renderedImage.relY = 0.0f;
                                        renderedImage.relWidth = 1.0f;
                                        renderedImage.relHeight = 1.0f;
                                    }
                                    activeImages.add(renderedImage);
                                });
                            }, Util.ioPool());
                        } else {
                            sendMessage("§cImage not found: '" + name + "'. Expected at: " + imagePath + ". Skipping.");
                            LOGGER.warn("Configured image '{}' not found at {}", name, imagePath);
                        }
                    }
                }
            }
        } catch (IOException | JsonSyntaxException e) {
            // Reached for unreadable files and malformed JSON, both of which fail before the list
            // is cleared.
            LOGGER.error("Critical error loading configuration from {}. Exception: {}", CONFIG_FILE, e, e);
            sendMessage("§cFailed to read or parse configuration at '" + CONFIG_FILE + "'. Ensure the file is valid JSON and readable. See log for details.");
        } catch (Exception e) {
            // Catches everything else, such as wrong value types, after some entries may already
            // be rebuilt.
            LOGGER.error("Unexpected error in loadConfiguration: {}", e, e);
            sendMessage("§cUnexpected error while loading configuration. See the log for details.");
        }
    }

    /**
     * Posts a chat message only while a player exists; on the title screen the message is dropped
     * and only the log keeps the error.
     */
    private void sendMessage(String message) {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            client.player.sendSystemMessage(Component.literal(message));
        }
    }
}
