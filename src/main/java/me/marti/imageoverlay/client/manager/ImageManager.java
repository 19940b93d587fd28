/*
 * Keeps the client's list of on-screen images (activeImages, inherited from BaseImageManager) and
 * turns files under the game directory's imageoverlay folder into Minecraft textures. Files are
 * decoded on the IO pool, and the results are mostly handed back through Minecraft.execute before
 * they touch activeImages or the texture manager. ConfigurationManager loads static images and
 * persists the layout, and PresetManager handles presets. GIFs are held as GifRenderer objects in
 * gifRenderers, keyed by normalizeKey. Twitch events pick random images from Settings and place
 * them at the anchor saved from the placeholder. World load restores the saved layout and connects
 * Twitch; world unload releases the textures and disconnects.
 */
package me.marti.imageoverlay.client.manager;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import me.marti.imageoverlay.client.config.Settings;
import me.marti.imageoverlay.client.renderer.GifRenderer;
import me.marti.imageoverlay.client.renderer.RenderedImage;
import me.marti.imageoverlay.client.twitch.TwitchManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager that extends BaseImageManager and assembles all functional modules.
 */
@Environment(EnvType.CLIENT)
public class ImageManager extends BaseImageManager {
    /**
     * Resolved once when the class initialises, so a Minecraft instance must already exist by the
     * time this class is first loaded.
     */
    public static final Path IMAGES_FOLDER = Minecraft.getInstance().gameDirectory.toPath().resolve("imageoverlay");

    public static final Path OVERLAYS_FOLDER = IMAGES_FOLDER.resolve("overlays");
    public static final Path TWITCH_FOLDER = IMAGES_FOLDER.resolve("twitch");

    public static final Logger LOGGER = LoggerFactory.getLogger("ImageOverlay");
    private static final Logger logger = LoggerFactory.getLogger(ImageManager.class);

    /**
     * Package-private, so classes in this package can reach it; clearCache releases every
     * identifier it holds and then empties it.
     */
    final Map<String, Identifier> loadedImages = new HashMap<>();
    /**
     * Concurrent, because GIFs are decoded and put here on the IO pool while the client thread
     * draws from it.
     */
    final Map<String, GifRenderer> gifRenderers = new ConcurrentHashMap<>();

    /**
     * Maps the raw name passed to getPreviewTexture to its registered preview texture; only
     * successful, non-null loads are written, and always on the client thread.
     */
    private final Map<String, Identifier> previewCache = new ConcurrentHashMap<>();

    /**
     * Marks previews whose load is in flight, so the repeated per-frame calls made while it loads
     * do not start duplicate decodes.
     */
    private final Map<String, CompletableFuture<Identifier>> pendingPreviews = new ConcurrentHashMap<>();

    private final ConfigurationManager configManager;
    private final PresetManager presetManager;
    private final TwitchManager twitchManager;

    /**
     * Both managers receive this before the directories exist and before twitchManager is
     * assigned. Folders are created before the preload is scheduled, so listImages finds them.
     */
    public ImageManager() {
        super();
        this.configManager = new ConfigurationManager(this);
        this.presetManager = new PresetManager(this);
        this.twitchManager = new TwitchManager(this);
        initializeImageDirectory();
        scheduleDelayedPreload();
    }

    /**
     * The result has no slashes and is lowercase, e.g. "Overlays/Sky.PNG" gives
     * imageoverlay:overlays_sky.png. The texture is not checked to be registered.
     */
    public static Identifier getIdentifierForImageName(String imageName) {
        return Identifier.fromNamespaceAndPath("imageoverlay", normalizeKey(imageName));
    }

    public static String normalizeKey(String name) {
        if (name == null) return "";
        // Lowercases the name and collapses each run of slashes, backslashes, whitespace or other
        // characters that identifier paths reject into one underscore, so "Overlays/My  Pic.png"
        // becomes "overlays_my_pic.png" and "Cat (1).png" becomes "cat_1_.png". A null name gives
        // "". Identifier paths reject uppercase letters, which is why the lowercasing is needed.
        return name.toLowerCase().replaceAll("[^a-z0-9._-]+", "_");
    }

    /**
     * Spaces and other characters identifier paths reject each become an underscore. Slashes are
     * kept, so "preview_overlays/a.png" stays a nested identifier path, and this key differs from
     * what normalizeKey gives for the same name.
     */
    public static String normalizePath(String name) {
        return name.toLowerCase().replaceAll("[^a-z0-9/._-]", "_");
    }

    /**
     * Swaps the red and blue bytes, because BufferedImage.getRGB yields ARGB while NativeImage
     * stores ABGR. For example 0x80FF2010 keeps 0x80002000 through the mask, moves red 0xFF to the
     * low byte and blue 0x10 to bits 16–23, giving 0x801020FF.
     */
    public static NativeImage bufferedImageToNativeImage(BufferedImage bufferedImage) {
        int width = bufferedImage.getWidth();
        int height = bufferedImage.getHeight();
        NativeImage nativeImage = new NativeImage(width, height, false);

        // With scansize width the array is row-major, so index i maps to column i % width and row
        // i / width.
        int[] pixels = bufferedImage.getRGB(0, 0, width, height, null, 0, width);
        for (int i = 0; i < pixels.length; i++) {
            int argb = pixels[i];
            // The & 0xFF after the shift drops the alpha bits that the signed >> copies downward.
            int abgr = (argb & 0xFF00FF00) |
                    ((argb >> 16) & 0xFF) |
                    ((argb & 0xFF) << 16);
            nativeImage.setPixelABGR(i % width, i / width, abgr);
        }

        return nativeImage;
    }

    public TwitchManager getTwitchManager() { return twitchManager; }

    /**
     * Shows a random image from the 'followImages' list when a new Twitch follow is detected.
     */
    public void showTwitchFollow() {
        // Returns early when the list is null or empty. Otherwise the image is loaded
        // asynchronously and added on the client thread at the anchor geometry saved by
        // savePlaceholderToSettings.
        List<String> images = Settings.get().followImages;

        String imageName = getRandomImage(images);
        if (imageName == null) return;

        Path imagePath = IMAGES_FOLDER.resolve(imageName);

        loadImageAsync(imageName, imagePath.toFile()).thenAccept(identifier -> {
            Minecraft.getInstance().execute(() -> {
                Settings.TwitchAnchorConfig anchor = Settings.get().twitchAnchor;
                RenderedImage newImage = new RenderedImage(imageName, identifier, anchor.x, anchor.y, anchor.width, anchor.height, false, 5);
                newImage.rotation = anchor.rotation;
                newImage.alpha = anchor.alpha;
                this.activeImages.add(newImage);
            });
        });
    }

    /**
     * Shows a random image based on subscription tier or prime status.
     * @param tier The subscription tier (1, 2, or 3). Ignored if prime is true.
     * @param prime True if the user subscribed with Twitch Prime.
     */
    public void showTwitchSubscription(int tier, boolean prime) {
        // Prime overrides the tier. A tier outside 1–3, such as 4, yields a null list, so
        // getRandomImage returns null and nothing is shown.
        Settings settings = Settings.get();

        List<String> imagesForTier;
        if (prime) {
            imagesForTier = settings.primeImages;
        } else {
            imagesForTier = switch (tier) {
                case 1 -> settings.tier1Images;
                case 2 -> settings.tier2Images;
                case 3 -> settings.tier3Images;
                default -> null;
            };
        }

        String imageName = getRandomImage(imagesForTier);
        if (imageName == null) return;

        Path imagePath = IMAGES_FOLDER.resolve(imageName);

        loadImageAsync(imageName, imagePath.toFile()).thenAccept(identifier -> {
            Minecraft.getInstance().execute(() -> {
                Settings.TwitchAnchorConfig anchor = Settings.get().twitchAnchor;
                RenderedImage newImage = new RenderedImage(imageName, identifier, anchor.x, anchor.y, anchor.width, anchor.height, false, 5);
                newImage.rotation = anchor.rotation;
                newImage.alpha = anchor.alpha;
                this.activeImages.add(newImage);
            });
        });
    }

    /**
     * Matches by the fixed name "placeholder_image" that addPlaceholderImage and
     * createCenteredPlaceholder use, and returns the first match or null.
     */
    private RenderedImage getPlaceholderInstance() {
        return this.activeImages.stream()
                .filter(img -> "placeholder_image".equals(img.name))
                .findFirst()
                .orElse(null);
    }

    /**
     * Draws a uniform index from 0 to size-1 with a fresh Random on each call; a null or empty
     * list gives null.
     */
    private String getRandomImage(List<String> list) {
        if (list == null || list.isEmpty()) return null;
        return list.get(new Random().nextInt(list.size()));
    }

    /**
     * Copies the placeholder's geometry, rotation and alpha into twitchAnchor, which the Twitch
     * show methods read when placing alerts. Without a placeholder on screen, nothing is saved.
     */
    public void savePlaceholderToSettings() {
        RenderedImage placeholder = getPlaceholderInstance();
        if (placeholder == null) return;
        Settings settings = Settings.get();
        settings.twitchAnchor.x = placeholder.x;
        settings.twitchAnchor.y = placeholder.y;
        settings.twitchAnchor.width = placeholder.width;
        settings.twitchAnchor.height = placeholder.height;
        settings.twitchAnchor.rotation = placeholder.rotation;
        settings.twitchAnchor.alpha = placeholder.alpha;
        Settings.save();
    }

    public void hidePlaceholder() {
        RenderedImage placeholder = getPlaceholderInstance();
        this.activeImages.remove(placeholder);
    }

    /**
     * Adds a special, internal placeholder image.
     */
    public void addPlaceholderImage() {
        try {
            // The placeholder comes from the mod's bundled resources, not the images folder. Its
            // texture is registered under "placeholder_image", which normalizePath leaves
            // unchanged.
            try (InputStream is = ImageManager.class.getResourceAsStream("/assets/imageoverlay/textures/placeholder_image.png")) {
                if (is == null) {
                    LOGGER.error("placeholder_image.png not found in resources: assets/imageoverlay/textures/");
                    return;
                }

                BufferedImage bufferedImage = ImageIO.read(is);
                NativeImage nativeImage = bufferedImageToNativeImage(bufferedImage);
                Identifier id = registerTexture("placeholder_image", nativeImage);

                RenderedImage placeholderImage = createCenteredPlaceholder(id);

                // Marked internal with rotation and alpha reset to neutral values. The
                // configuration is then saved with the placeholder included.
                placeholderImage.internal = true;
                placeholderImage.rotation = 0.0f;
                placeholderImage.alpha = 1.0f;

                this.activeImages.add(placeholderImage);
                saveConfiguration();
            }
        } catch (IOException e) {
            LOGGER.error("Failed to load placeholder_image from resources.", e);
        }
    }

    /**
     * Centres a fixed 124×24 box using integer division. On a 480×270 GUI-scaled screen this gives
     * x = (480-124)/2 = 178 and y = (270-24)/2 = 123.
     */
    private @NonNull RenderedImage createCenteredPlaceholder(Identifier id) {
        Minecraft client = Minecraft.getInstance();
        int screenWidth = client.getWindow().getGuiScaledWidth();
        int screenHeight = client.getWindow().getGuiScaledHeight();
        int width = 124;
        int height = 24;
        int x = (screenWidth - width) / 2;
        int y = (screenHeight - height) / 2;

        return new RenderedImage("placeholder_image", id, x, y, width, height, false);
    }

    /**
     * Hands preloadImages to the client executor instead of calling it inline inside the
     * constructor.
     */
    private void scheduleDelayedPreload() {
        Minecraft.getInstance().execute(this::preloadImages);
    }

    /**
     * Creates and preloads an image slideshow with the provided parameters.
     * If imageNames is empty or null the method does nothing.
     */
    public void createSlideshow(List<String> imageNames, int secondsPerImage, boolean autoMode) {
        if (imageNames == null || imageNames.isEmpty()) {
            return;
        }

        // A single name under "overlays/" makes the whole slideshow an overlay, filling the screen
        // at 0,0 instead of 200×200 at 50,50.
        boolean isOverlay = imageNames.stream().anyMatch(name -> name.startsWith("overlays/"));

        // Preloading is fire-and-forget: the slideshow is added and saved at once, before any load
        // finishes. Missing files are skipped here but still stay in the name list passed to
        // RenderedImage.
        for (String name : imageNames) {
            try {
                Path imagePath = IMAGES_FOLDER.resolve(name);
                if (!Files.exists(imagePath)) continue;

                String lowerName = name.toLowerCase();
                String normalized = normalizeKey(name);

                if (lowerName.endsWith(".gif")) {
                    // GIFs are decoded on the IO pool and stored under the normalized key, which
                    // getTextureFor and getGifFirstFrame also check.
                    CompletableFuture.runAsync(() -> {
                        try {
                            GifRenderer gr = new GifRenderer(name, imagePath.toFile());
                            gifRenderers.put(normalized, gr);
                        } catch (IOException e) {
                            logger.error("Failed to preload GIF for slideshow '{}'. Expected path: {}. Exception: {}", name, imagePath, e, e);
                        }
                    }, Util.ioPool());
                } else {
                    loadImageAsync(name, imagePath.toFile())
                            .exceptionally(ex -> {
                                logger.error("Failed to preload image for slideshow '{}'. Expected path: {}. Exception: {}", name, imagePath, ex.toString(), ex);
                                return null;
                            });
                }
            } catch (Exception e) {
                logger.error("Error while scheduling preload for slideshow image '{}'. Exception: {}", name, e, e);
            }
        }

        int x = 50, y = 50, width = 200, height = 200;
        if (isOverlay) {
            Minecraft client = Minecraft.getInstance();
            width = client.getWindow().getGuiScaledWidth();
            height = client.getWindow().getGuiScaledHeight();
            x = 0;
            y = 0;
        }

        RenderedImage slideshow = new RenderedImage(imageNames, x, y, width, height, secondsPerImage, autoMode, isOverlay);
        this.activeImages.add(slideshow);
        saveConfiguration();
    }

    /**
     * Returns null until the preview is ready, so callers are expected to call again on later
     * frames. The first call starts an IO-pool load, and later calls return null while
     * pendingPreviews holds the name.
     */
    public Identifier getPreviewTexture(String name) {

        if (previewCache.containsKey(name)) {
            return previewCache.get(name);
        }

        if (pendingPreviews.containsKey(name)) {
            return null;
        }

        CompletableFuture<Identifier> future = CompletableFuture.supplyAsync(() -> {
            try {
                Path imagePath = IMAGES_FOLDER.resolve(name);
                if (!Files.exists(imagePath)) {
                    logger.warn("Preview requested for '{}', but file does not exist at {}", name, imagePath);
                    return null;
                }

                // A GIF preview reuses or creates the shared GifRenderer through getGifFirstFrame
                // instead of registering its own texture.
                if (name.toLowerCase().endsWith(".gif")) {
                    return getGifFirstFrame(name);
                } else {
                    try (InputStream is = Files.newInputStream(imagePath)) {
                        BufferedImage bufferedImage = ImageIO.read(is);
                        if (bufferedImage == null) {
                            logger.warn("Unable to read image for preview '{}'. The file may be corrupted or use an unsupported format.", imagePath);
                            return null;
                        }

                        NativeImage nativeImage = bufferedImageToNativeImage(bufferedImage);

                        // The texture path keeps the name's slashes through normalizePath, e.g.
                        // "overlays/A.png" becomes preview_overlays/a.png.
                        return registerTexture("preview_" + name, nativeImage);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Failed to load preview for '{}'. Path: {}. Exception: {}", name, IMAGES_FOLDER.resolve(name), e, e);
                return null;
            }
        }, Util.ioPool());

        pendingPreviews.put(name, future);

        // Every exception is caught inside the supplier, so failures arrive here as a null
        // identifier. The pending mark is cleared without caching, and a later call schedules the
        // load again.
        future.thenAccept(identifier -> {

            Minecraft.getInstance().execute(() -> {
                if (identifier != null) {
                    previewCache.put(name, identifier);
                }
                pendingPreviews.remove(name);
            });
        });

        return null;
    }

    /**
     * Registers an image as a texture in the texture manager.
     * @param name The name of the image to be registered.
     * @param image The image to be registered.
     * @return An identifier that represents the registered image.
     */
    private Identifier registerTexture(String name, NativeImage image) {
        String normalized = normalizePath(name);
        Identifier id = Identifier.fromNamespaceAndPath("imageoverlay", normalized);
        Minecraft.getInstance().execute(() -> {
            DynamicTexture texture = new DynamicTexture(() -> "imageoverlay:" + normalized, image);
            Minecraft.getInstance().getTextureManager().register(id, texture);
        });
        return id;
    }

    /**
     * Releases each cached preview texture from the texture manager before forgetting it.
     */
    public void clearPreviewCache() {
        Minecraft client = Minecraft.getInstance();
        previewCache.values().forEach(id -> client.getTextureManager().release(id));
        previewCache.clear();
        pendingPreviews.clear();
    }

    /**
     * Covers every regular file under IMAGES_FOLDER, including the overlays and twitch subfolders.
     */
    public void preloadImages() {
        listImages().forEach((imageName) -> loadImageAsync(imageName, IMAGES_FOLDER.resolve(imageName).toFile()));
    }

    public void initializeImageDirectory() {
        try {
            // createDirectories also creates missing parents and does not fail when a folder
            // already exists.
            Files.createDirectories(IMAGES_FOLDER);
            Files.createDirectories(OVERLAYS_FOLDER);
            Files.createDirectories(TWITCH_FOLDER);
        } catch (IOException e) {
            logger.error("Failed to create image directories at '{}', '{}' and '{}'. Exception: {}", IMAGES_FOLDER, OVERLAYS_FOLDER, TWITCH_FOLDER, e, e);
        }
    }

    /**
     * A GIF lookup tries the raw name first, then the normalized key that the other methods store
     * under. If neither exists, it decodes the file on the calling thread and caches it. The
     * result is the current frame's identifier, so repeated calls follow the animation. Any other
     * name maps straight to getIdentifierForImageName.
     */
    @Override
    public Identifier getTextureFor(String imageName) {
        if (imageName == null) return null;

        // The extension check is case-insensitive, so "A.GIF" is treated as a GIF.
        if (imageName.toLowerCase().endsWith(".gif")) {
            String normalized = normalizeKey(imageName);
            try {
                GifRenderer renderer = gifRenderers.get(imageName);
                if (renderer == null) {
                    renderer = gifRenderers.get(normalized);
                }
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
     * Persists the whole activeImages list. addImage, removeImage, the position and size updates,
     * slideshows and placeholders call it after each change.
     */
    @Override
    public void saveConfiguration() {
        configManager.saveConfiguration(this.activeImages);
    }

    @Override
    public void savePreset(String presetName) {
        presetManager.savePreset(presetName);
    }

    @Override
    public void loadPreset(String presetName) {
        presetManager.loadPreset(presetName);
    }

    @Override
    public List<String> listPresets() {
        return presetManager.listPresets();
    }

    @Override
    public void deletePreset(String presetName) {
        presetManager.deletePreset(presetName);
    }

    /**
     * Loads an image (or overlay) selected from the list from disk and adds it to activeImages.
     *
     * @param name name (possibly with overlays/ prefix)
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
            try {
                GifRenderer gr = new GifRenderer(name, imagePath.toFile());
                String normalizedKey = normalizeKey(name);
                gifRenderers.put(normalizedKey, gr);

                Minecraft client = Minecraft.getInstance();
                int startX = 50;
                int startY = 50;
                int startW = 200;
                int startH = 200;
                if (isOverlay) {
                    startX = 0;
                    startY = 0;
                    startW = client.getWindow().getGuiScaledWidth();
                    startH = client.getWindow().getGuiScaledHeight();
                }

                this.activeImages.add(new RenderedImage(name, gr.getCurrentFrameIdentifier(), startX, startY, startW, startH, isOverlay));
                saveConfiguration();
            } catch (IOException e) {
                sendMessage("§cFailed to load GIF '" + name + "'. The file may be corrupted or unreadable. Check: " + imagePath);
                logger.error("Failed to load GIF '{}' from path {}. Exception: {}", name, imagePath, e, e);
            }
        } else {
            loadImageAsync(name, imagePath.toFile()).thenAccept(identifier ->
                    Minecraft.getInstance().execute(() -> {
                        Minecraft client = Minecraft.getInstance();
                        int screenW = client.getWindow().getGuiScaledWidth();
                        int screenH = client.getWindow().getGuiScaledHeight();

                        int startX = 50;
                        int startY = 50;
                        int startW = 200;
                        int startH = 200;
                        if (isOverlay) {
                            startX = 0;
                            startY = 0;
                            startW = screenW;
                            startH = screenH;
                        }

                        this.activeImages.add(new RenderedImage(name, identifier, startX, startY, startW, startH, isOverlay));
                        saveConfiguration();
                    })
            ).exceptionally(ex -> {
                sendMessage("§cFailed to load image '" + name + "'. Possible causes: unsupported format, corrupted file, or read permission issues. Check the log for details.");
                logger.error("Error loading image '{}' from path {}. Exception: {}", name, imagePath, ex.toString(), ex);
                return null;
            });
        }
    }

    /**
     * Replaces the in-memory list with the saved configuration, then connects Twitch unless it is
     * already connected or connecting.
     */
    @Override
    protected void onWorldLoad() {
        this.activeImages.clear();
        configManager.loadConfiguration(this.activeImages);

        if (twitchManager != null && !twitchManager.isConnected() && !twitchManager.isConnecting()) {
            twitchManager.connect();
        }

        // The join makes the background loads run one after another: each image finishes before
        // the next starts.
        CompletableFuture.runAsync(() -> {
            listImages().forEach(name -> {
                Path p = IMAGES_FOLDER.resolve(name);
                if (Files.exists(p)) {
                    loadImageAsync(name, p.toFile()).join();
                }
            });
        }, Util.ioPool());
    }

    /**
     * Also drops previews and GIF renderers, so textures from one world are not carried into the
     * next.
     */
    @Override
    protected void onWorldUnload() {
        activeImages.clear();
        clearCache();
        clearPreviewCache();
        gifRenderers.clear();

        if (twitchManager != null) {
            twitchManager.disconnect();
        }
    }

    /**
     * GIF renderers are closed before the map is emptied, so their frame resources are freed and
     * not just forgotten.
     */
    public void clearCache() {
        loadedImages.values().forEach(id -> Minecraft.getInstance().getTextureManager().release(id));
        loadedImages.clear();
        gifRenderers.values().forEach(GifRenderer::close);
        gifRenderers.clear();
    }

    /**
     * Does nothing when chat messages are disabled in Settings or when no player exists, such as
     * outside a world.
     */
    public void sendMessage(String message) {
        if (!Settings.get().enableChatMessages) return;
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            client.player.sendSystemMessage(Component.literal(message));
        }
    }

    /**
     * Unlike sendMessage, this ignores the enableChatMessages setting.
     */
    public void sendHelpMessages(Component text) {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            client.player.sendSystemMessage(text);
        }
    }

    /**
     * Only an overlay with a non-positive width or height is resized. For example,
     * "overlays/rain.png" at 0×0 becomes full-screen at 0,0, while a positive size is kept as
     * given.
     */
    public void addImage(String name, Identifier identifier, int x, int y, int width, int height) {
        boolean isOverlay = name.startsWith("overlays/");
        Minecraft client = Minecraft.getInstance();

        if (isOverlay && (width <= 0 || height <= 0)) {
            width = client.getWindow().getGuiScaledWidth();
            height = client.getWindow().getGuiScaledHeight();
            x = 0;
            y = 0;
        }

        this.activeImages.add(new RenderedImage(name, identifier, x, y, width, height, isOverlay));
        saveConfiguration();
    }

    /**
     * Removes the first image with that exact name and saves only if something was actually
     * removed.
     */
    public void removeImage(String name) {
        RenderedImage image = findImageByName(name);
        if (this.activeImages.remove(image)) {
            saveConfiguration();
        }
    }

    /**
     * Also stores the position as a fraction of the GUI-scaled screen, e.g. x = 240 on a 480-wide
     * screen gives relX = 0.5.
     */
    public void updateImagePosition(String name, int x, int y) {
        RenderedImage image = findImageByName(name);
        image.x = x;
        image.y = y;
        image.relX = (float) x / Minecraft.getInstance().getWindow().getGuiScaledWidth();
        image.relY = (float) y / Minecraft.getInstance().getWindow().getGuiScaledHeight();
        saveConfiguration();
    }

    /**
     * Stores the size both in pixels and as a fraction of the GUI-scaled screen, e.g. a width of
     * 120 on a 480-wide screen gives relWidth = 0.25.
     */
    public void updateImageSize(String name, int width, int height) {
        RenderedImage image = findImageByName(name);
        image.width = width;
        image.height = height;
        image.relWidth = (float) width / Minecraft.getInstance().getWindow().getGuiScaledWidth();
        image.relHeight = (float) height / Minecraft.getInstance().getWindow().getGuiScaledHeight();
        saveConfiguration();
    }

    /**
     * Case-sensitive exact match on name; returns the first match, or null when none matches.
     */
    private RenderedImage findImageByName(String name) {
        return this.activeImages.stream()
                .filter(image -> image.name.equals(name))
                .findFirst()
                .orElse(null);
    }

    /**
     * Reuses the renderer cached under the normalized key, or decodes the file and caches it. This
     * can run on the IO pool through getPreviewTexture, which the concurrent map allows.
     */
    public Identifier getGifFirstFrame(String name) {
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

    public CompletableFuture<Identifier> loadImageAsync(String name, File imageFile) {
        return configManager.loadImageAsync(name, imageFile);
    }

    public void loadGifAsync(String name, Path imagePath, int x, int y, int width, int height,
                             float rotation, float alpha, float relX, float relY,
                             float relWidth, float relHeight, boolean isOverlay, int renderLayer) {
        configManager.loadGifAsync(name, imagePath, x, y, width, height, rotation, alpha,
                relX, relY, relWidth, relHeight, isOverlay, renderLayer);
    }

    /**
     * Walks subfolders too. Separators are turned into forward slashes, so a Windows path
     * overlays\a.png becomes "overlays/a.png" and matches the "overlays/" prefix checks.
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

    /**
     * The file name is the text after the last '/', with ".png" appended when it has no dot; a URL
     * ending in /img/cat saves as cat.png. The file goes in the images folder root and replaces
     * any existing file of that name. Any failure completes the future with null instead of
     * exceptionally.
     */
    public CompletableFuture<String> downloadImageFromURL(String urlStr) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                URL url = URI.create(urlStr).toURL();
                String fileName = urlStr.substring(urlStr.lastIndexOf('/') + 1);
                if (!fileName.contains(".")) fileName += ".png";

                Path savePath = IMAGES_FOLDER.resolve(fileName);

                try (InputStream in = url.openStream()) {
                    Files.copy(in, savePath, StandardCopyOption.REPLACE_EXISTING);
                }

                LOGGER.info("Downloaded image from URL: {} -> {}", urlStr, savePath);
                return fileName;
            } catch (Exception e) {
                LOGGER.error("Failed downloading: {}", e.toString());
                return null;
            }
        }, Util.ioPool());
    }


    /**
     * A downloaded name never contains '/', so addImage never treats it as an overlay and it opens
     * at 50,50 with size 200×200.
     */
    public void loadImageFromUrl(String urlStr) {
        downloadImageFromURL(urlStr).thenAccept(fileName -> {

            if (fileName == null) {
                sendMessage("§cFailed to download image from URL.");
                return;
            }

            Path downloadedPath = IMAGES_FOLDER.resolve(fileName);
            boolean isGif = fileName.toLowerCase().endsWith(".gif");

            Minecraft.getInstance().execute(() -> {
                int x = 50, y = 50, w = 200, h = 200;

                // A GIF is decoded on the client thread and cached under its normalized key. Other
                // images go through loadImageAsync and are added back on the client thread.
                if (isGif) {
                    try {
                        GifRenderer renderer = new GifRenderer(fileName, downloadedPath.toFile());
                        gifRenderers.put(normalizeKey(fileName), renderer);

                        Identifier frameId = renderer.getCurrentFrameIdentifier();
                        addImage(fileName, frameId, x, y, w, h);

                        sendMessage("§aGIF loaded: " + fileName);

                    } catch (Exception e) {
                        LOGGER.error("Error while loading downloaded GIF '{}': {}", fileName, e.toString());
                        sendMessage("§cFailed to load downloaded GIF.");
                    }

                } else {
                    loadImageAsync(fileName, downloadedPath.toFile()).thenAccept(identifier -> {
                        if (identifier != null) {
                            Minecraft.getInstance().execute(() -> {
                                addImage(fileName, identifier, x, y, w, h);
                                sendMessage("§aImage loaded: " + fileName);
                            });
                        } else {
                            sendMessage("§cFailed to load downloaded image.");
                        }
                    });
                }
            });

        }).exceptionally(ex -> {
            sendMessage("§cFailed to download image.");
            LOGGER.error("Unexpected error loading image from URL '{}': {}", urlStr, ex.toString());
            return null;
        });
    }
}
