/*
 * Saves the overlay's current image list to a JSON file under the game's config folder, restores
 * such a file into the image manager, and lists or deletes these files. Each preset is one file
 * named after the preset, holding an object whose "images" key maps to one property map per image.
 * savePreset writes that layout from the manager's active images, and loadPreset reads it back
 * through the same PRESET_TYPE. Loading replaces the active list: slideshows are rebuilt at once,
 * while static images and GIFs are handed to the manager's asynchronous loaders. Outcomes are
 * reported to the player through sendPlayerMessage, and failures are also logged.
 */
package me.marti.imageoverlay.client.manager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.marti.imageoverlay.client.renderer.RenderedImage;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public record PresetManager(ImageManager imageManager) {
    /**
     * Resolved once, when the class is initialised, from the client's game directory. Every preset
     * path below is this folder plus the preset name and ".json".
     */
    private static final Path PRESETS_FOLDER = Minecraft.getInstance().gameDirectory.toPath().resolve("config/imageoverlay_presets");
    private static final Gson GSON = new Gson();
    /**
     * Describes the whole file, for example
     * {"images":[{"type":"image","name":"a.png","x":10,...}]}. Because the inner values are plain
     * Object, Gson reads JSON numbers back as Double and booleans as Boolean, which is why
     * loadPreset converts each number through Number.
     */
    private static final Type PRESET_TYPE = new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType();
    private static final Logger LOGGER = LoggerFactory.getLogger(PresetManager.class);

    /**
     * Creates the presets folder as a side effect of construction, so saving works on a fresh game
     * directory.
     */
    public PresetManager(ImageManager imageManager) {
        this.imageManager = imageManager;
        initializePresetsFolder();
    }

    /**
     * A creation failure is only logged here. Later saves then fail with their own IOException and
     * report it to the player.
     */
    private void initializePresetsFolder() {
        try {
            if (!Files.exists(PRESETS_FOLDER)) {
                Files.createDirectories(PRESETS_FOLDER);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to create presets directory: {}", e.getMessage(), e);
        }
    }

    /**
     * Falls back to a log warning when there is no player to receive the message, so the preset
     * methods can run without a player.
     */
    private void sendPlayerMessage(Component message) {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            client.player.sendSystemMessage(message);
        } else {
            LOGGER.warn("Cannot send message to player, client.player is null: {}", message.getString());
        }
    }

    /**
     * Builds one map per active image, in list order, and writes them as the "images" array.
     * Slideshows are tagged "slideshow" and store their list of frame names plus playback state
     * (index, last change time, fade, auto mode, seconds per image). Other images are tagged
     * "image" and store a single name. Both kinds store position, size, rotation, alpha, the
     * relative rect and the render layer.
     */
    public void savePreset(String presetName) {
        try {
            List<Map<String, Object>> imageDataList = imageManager.activeImages.stream()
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
                })
                .toList();
            // The name is used as given, so a name of "intro" writes intro.json in the presets
            // folder. Files.writeString with no options creates the file or overwrites an existing
            // one.
            Path presetFile = PRESETS_FOLDER.resolve(presetName + ".json");
            Map<String, List<Map<String, Object>>> presetData = new HashMap<>();
            presetData.put("images", imageDataList);
            Files.writeString(presetFile, GSON.toJson(presetData));
            sendPlayerMessage(Component.translatable("imageoverlay.preset.saved", presetName));
        } catch (IOException e) {
            sendPlayerMessage(Component.translatable("imageoverlay.preset.save_failed", presetName));
            LOGGER.error("Failed to save preset '{}': {}", presetName, e.getMessage(), e);
        }
    }

    /**
     * Reads the file and checks for the "images" array before clearing the active list. A missing
     * file, or one without that array, therefore leaves the current images untouched, while a
     * valid one replaces them all.
     */
    public void loadPreset(String presetName) {
        try {
            Path presetFile = PRESETS_FOLDER.resolve(presetName + ".json");
            if (!Files.exists(presetFile)) {
                sendPlayerMessage(Component.translatable("imageoverlay.preset.not_found", presetName));
                LOGGER.warn("Preset '{}' not found at {}", presetName, presetFile);
                return;
            }
            String json = Files.readString(presetFile);
            // fromJson returns null for an empty file, and the null check below treats that like a
            // file without an "images" key.
            Map<String, List<Map<String, Object>>> presetData = GSON.fromJson(json, PRESET_TYPE);
            List<Map<String, Object>> imageDataList = presetData != null ? presetData.get("images") : null;
            if (imageDataList == null) {
                sendPlayerMessage(Component.translatable("imageoverlay.preset.invalid_format", presetName));
                LOGGER.warn("Invalid preset format for '{}'", presetName);
                return;
            }

            imageManager.activeImages.clear();
            // Entries without a "type" are treated as single images. Each missing property falls
            // back to a default: position 50,50, size 100x100, no rotation, full alpha, a relative
            // rect of 0 and layer 0.
            for (Map<String, Object> imageData : imageDataList) {
                String type = (String) imageData.getOrDefault("type", "image");
                if ("slideshow".equals(type)) {
                    // Round-trips the raw value through a JSON tree to get a typed List<String>
                    // instead of Gson's generic list.
                    List<String> images = GSON.fromJson(GSON.toJsonTree(imageData.get("images")), new TypeToken<List<String>>() {}.getType());
                    int x = ((Number) imageData.getOrDefault("x", 50)).intValue();
                    int y = ((Number) imageData.getOrDefault("y", 50)).intValue();
                    int width = ((Number) imageData.getOrDefault("width", 100)).intValue();
                    int height = ((Number) imageData.getOrDefault("height", 100)).intValue();
                    float rotation = ((Number) imageData.getOrDefault("rotation", 0.0f)).floatValue();
                    float alpha = ((Number) imageData.getOrDefault("alpha", 1.0f)).floatValue();
                    int currentIndex = ((Number) imageData.getOrDefault("currentIndex", 0)).intValue();
                    long lastChange = ((Number) imageData.getOrDefault("lastChange", 0L)).longValue();
                    float fadeAlpha = ((Number) imageData.getOrDefault("fadeAlpha", 1.0f)).floatValue();
                    // Parses the text form, so both a JSON boolean true and the string "true" give
                    // true. Anything else, including a missing key, gives false.
                    boolean isFadingOut = Boolean.parseBoolean(String.valueOf(imageData.getOrDefault("isFadingOut", "false")));
                    boolean autoMode = (Boolean) imageData.getOrDefault("autoMode", true);
                    int secondsPerImage = ((Number) imageData.getOrDefault("secondsPerImage", 4)).intValue();
                    float relX = ((Number) imageData.getOrDefault("relX", 0.0f)).floatValue();
                    float relY = ((Number) imageData.getOrDefault("relY", 0.0f)).floatValue();
                    float relWidth = ((Number) imageData.getOrDefault("relWidth", 0.0f)).floatValue();
                    float relHeight = ((Number) imageData.getOrDefault("relHeight", 0.0f)).floatValue();
                    int renderLayer = ((Number) imageData.getOrDefault("renderLayer", 0)).intValue();
                    // A slideshow counts as an overlay when any of its frame names lies under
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
                    // Called only after every loaded field has been assigned, and before the
                    // full-screen check below.
                    slideshow.updateAbsoluteCoordinates();

                    // Overlays without a stored relative size fill the whole screen
                    Minecraft client = Minecraft.getInstance();
                    // A relative size at or below 0.0001 counts as absent. This covers presets
                    // without the relWidth/relHeight keys, since those default to 0. Such an
                    // overlay is sized to the GUI-scaled window, e.g. 480x270, with a relative
                    // rect of 0,0,1,1.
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

                    // Slideshows join the list synchronously, so after the loop they already
                    // appear while static images may still be loading.
                    imageManager.activeImages.add(slideshow);
                } else {
                    String name = (String) imageData.get("name");
                    int x = ((Number) imageData.getOrDefault("x", 50)).intValue();
                    int y = ((Number) imageData.getOrDefault("y", 50)).intValue();
                    int width = ((Number) imageData.getOrDefault("width", 100)).intValue();
                    int height = ((Number) imageData.getOrDefault("height", 100)).intValue();
                    float rotation = ((Number) imageData.getOrDefault("rotation", 0.0f)).floatValue();
                    float alpha = ((Number) imageData.getOrDefault("alpha", 1.0f)).floatValue();
                    float relX = ((Number) imageData.getOrDefault("relX", 0.0f)).floatValue();
                    float relY = ((Number) imageData.getOrDefault("relY", 0.0f)).floatValue();
                    float relWidth = ((Number) imageData.getOrDefault("relWidth", 0.0f)).floatValue();
                    float relHeight = ((Number) imageData.getOrDefault("relHeight", 0.0f)).floatValue();
                    int renderLayer = ((Number) imageData.getOrDefault("renderLayer", 0)).intValue();
                    // A single image counts as an overlay by its own name prefix. The same name is
                    // resolved against the manager's images folder so the file's existence can be
                    // checked.
                    boolean isOverlay = name.startsWith("overlays/");
                    Path imagePath = ImageManager.IMAGES_FOLDER.resolve(name);

                    String lowerName = name.toLowerCase();
                    // The extension check is case-insensitive, so "Anim.GIF" also takes the GIF
                    // loader. That loader receives every stored property and builds the image
                    // itself.
                    if (lowerName.endsWith(".gif")) {
                        if (Files.exists(imagePath)) {
                            imageManager.loadGifAsync(name, imagePath, x, y, width, height, rotation, alpha, relX, relY, relWidth, relHeight, isOverlay, renderLayer);
                        } else {
                            sendPlayerMessage(Component.literal("§cGIF not found: '" + name + "'"));
                            LOGGER.warn("GIF not found: '{}' at path: {}", name, imagePath);
                        }
                    } else {
                        if (Files.exists(imagePath)) {
                            // The texture loads asynchronously. The continuation is scheduled on
                            // Minecraft's I/O pool and from there hands the building and adding of
                            // the RenderedImage to the client thread via execute, so this path
                            // changes the active list only on the client thread. These images are
                            // therefore added after loadPreset has returned, in the order their
                            // loads finish rather than file order.
                            imageManager.loadImageAsync(name, imagePath.toFile()).thenAcceptAsync(identifier -> Minecraft.getInstance().execute(() -> {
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
                                // Same full-screen fallback as for slideshows, applied once the
                                // asynchronous load has finished.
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
                                imageManager.activeImages.add(renderedImage);
                            }), Util.ioPool());
                        } else {
                            // A missing file is skipped with a message, and the remaining entries
                            // still load.
                            sendPlayerMessage(Component.literal("§cImage not found: '" + name + "'"));
                            LOGGER.warn("Image not found: '{}' at path: {}", name, imagePath);
                        }
                    }
                }
            }
            // Sent once the loop has started every load, which may be before the asynchronous
            // images appear.
            sendPlayerMessage(Component.translatable("imageoverlay.preset.loaded", presetName));
        } catch (IOException | JsonSyntaxException e) {
            sendPlayerMessage(Component.translatable("imageoverlay.preset.load_failed", presetName));
            LOGGER.error("Failed to load preset '{}': {}", presetName, e.getMessage(), e);
        }
    }

    /**
     * Walks the folder recursively and returns each regular .json file as its path relative to the
     * folder with ".json" removed. A file in a subfolder therefore appears as, for example,
     * "team/intro". Returns an empty list when the folder is missing or the walk fails.
     */
    public List<String> listPresets() {
        List<String> presets = new ArrayList<>();
        if (Files.exists(PRESETS_FOLDER)) {
            // try-with-resources closes the walk's stream, which holds open directory handles
            // while it is iterated.
            try (Stream<Path> paths = Files.walk(PRESETS_FOLDER)) {
                presets = paths
                        .filter(Files::isRegularFile)
                        .filter(path -> path.toString().endsWith(".json"))
                        .map(path -> PRESETS_FOLDER.relativize(path).toString().replace(".json", ""))
                        .collect(Collectors.toList());
            } catch (IOException e) {
                LOGGER.error("Failed to list presets: {}", e.getMessage(), e);
            }
        }
        return presets;
    }

    /**
     * Checks existence first, so an absent preset gets a not-found message instead of the
     * delete-failure message. Unlike loading, the not-found case is not logged.
     */
    public void deletePreset(String presetName) {
        try {
            Path presetFile = PRESETS_FOLDER.resolve(presetName + ".json");
            if (!Files.exists(presetFile)) {
                sendPlayerMessage(Component.translatable("imageoverlay.preset.not_found", presetName));
                return;
            }
            Files.delete(presetFile);
            sendPlayerMessage(Component.translatable("imageoverlay.preset.deleted", presetName));
        } catch (IOException e) {
            sendPlayerMessage(Component.translatable("imageoverlay.preset.delete_failed", presetName));
            LOGGER.error("Failed to delete preset '{}': {}", presetName, e.getMessage(), e);
        }
    }
}
