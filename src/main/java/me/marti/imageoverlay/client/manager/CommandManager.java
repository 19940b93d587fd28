/*
 * Registers the client-side /image command tree and turns each subcommand into calls on one shared
 * ImageManager: listing names, downloading an image from a URL, loading a file into a rendered
 * image, and moving, resizing or removing rendered ones. The constructor stores the manager in a
 * static field that every handler and every static suggestion provider reads, so it must run
 * before the registered tree is used. Typed names pass through storedName, which matches them
 * against listed or active names. Loads run on futures whose callbacks report the outcome through
 * sendMessage and the logger.
 */
package me.marti.imageoverlay.client.manager;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no state beyond the static manager and logger; the handlers are instance methods handed to
 * Brigadier as method references.
 */
public class CommandManager {
    /**
     * Static so the static suggestion providers can reach it; constructing another CommandManager
     * replaces it for all instances.
     */
    private static ImageManager imageManager;
    private static final Logger logger = LoggerFactory.getLogger(CommandManager.class);

    public CommandManager(ImageManager imageManager) {
        CommandManager.imageManager = imageManager;
    }

    /**
     * Names travel through chat with spaces turned into underscores, since an unquoted Brigadier
     * string stops at a space. Every suggestion applies space to underscore, and every handler
     * maps the typed name back to the listed or active name it stands for. Numeric bounds are enforced by Brigadier before any handler
     * runs: url sizes 1..4096, render and resize 1..1920 by 1..1080, move -1000..1000.
     */
    public void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // Arguments are nested, so a handler runs only when every argument before it is given;
        // render with only a name reaches a node without executes, and Brigadier rejects it.
        dispatcher.register(ClientCommandManager.literal("image")

                // help
                .then(ClientCommandManager.literal("help")
                        .executes(this::executeHelp))

                // list
                .then(ClientCommandManager.literal("list")
                        .executes(this::executeList))

                // url
                .then(ClientCommandManager.literal("url")
                        .then(ClientCommandManager.argument("url", StringArgumentType.string())
                                .then(ClientCommandManager.argument("width", IntegerArgumentType.integer(1, 4096))
                                        .then(ClientCommandManager.argument("height", IntegerArgumentType.integer(1, 4096))
                                                .executes(this::executeUrl)))))

                // render
                .then(ClientCommandManager.literal("render")
                        .then(ClientCommandManager.argument("name", StringArgumentType.string())
                                .suggests(availableImagesSuggestion())
                                .then(ClientCommandManager.argument("width", IntegerArgumentType.integer(1, 1920))
                                        .then(ClientCommandManager.argument("height", IntegerArgumentType.integer(1, 1080))
                                                .executes(this::executeRender)))))

                // overlay
                .then(ClientCommandManager.literal("overlay")
                        .then(ClientCommandManager.literal("render")
                                .then(ClientCommandManager.argument("name", StringArgumentType.string())
                                        .suggests(overlayImagesSuggestion())
                                        .executes(this::executeOverlayRender)))
                        .then(ClientCommandManager.literal("stop")
                                .then(ClientCommandManager.argument("name", StringArgumentType.string())
                                        .suggests(renderedOverlayImagesSuggestion())
                                        .executes(this::executeOverlayStop))))

                // move
                .then(ClientCommandManager.literal("move")
                        .then(ClientCommandManager.argument("name", StringArgumentType.string())
                                .suggests(renderedImagesSuggestion())
                                .then(ClientCommandManager.argument("x", IntegerArgumentType.integer(-1000, 1000))
                                        .then(ClientCommandManager.argument("y", IntegerArgumentType.integer(-1000, 1000))
                                                .executes(this::executeMove)))))

                // resize
                .then(ClientCommandManager.literal("resize")
                        .then(ClientCommandManager.argument("name", StringArgumentType.string())
                                .suggests(renderedImagesSuggestion())
                                .then(ClientCommandManager.argument("width", IntegerArgumentType.integer(1, 1920))
                                        .then(ClientCommandManager.argument("height", IntegerArgumentType.integer(1, 1080))
                                                .executes(this::executeResize)))))

                // stop
                .then(ClientCommandManager.literal("stop")
                        .then(ClientCommandManager.argument("name", StringArgumentType.string())
                                .suggests(renderedImagesSuggestion())
                                .executes(this::executeStop)))
        );
    }

    private int executeUrl(CommandContext<FabricClientCommandSource> context) {
        String url = StringArgumentType.getString(context, "url");
        int width = IntegerArgumentType.getInteger(context, "width");
        int height = IntegerArgumentType.getInteger(context, "height");
        // The download and load finish later, so the 1 returned here counts the command as
        // accepted, not the image as shown.
        downloadAndRenderUrl(url, width, height);
        return 1;
    }

    private void downloadAndRenderUrl(String url, int width, int height) {
        // The future yields the saved file name, or null when the download failed; that name
        // serves both as the key for addImage and as the file under IMAGES_FOLDER.
        imageManager.downloadImageFromURL(url).thenAccept(name -> {
            if (name == null) {
                imageManager.sendMessage("§cFailed to download image from URL.");
                return;
            }
            imageManager.sendMessage("§aDownloaded as: " + name);
            // Loading is chained inside the download callback, so reading the file waits for the
            // download's result.
            imageManager.loadImageAsync(name, ImageManager.IMAGES_FOLDER.resolve(name).toFile())
                    .thenAccept(identifier -> {
                        // Placed at position 0,0 with the size from the command, so /image url
                        // "<url>" 640 360 registers a 640 by 360 image there.
                        imageManager.addImage(name, identifier, 0, 0, width, height);
                        imageManager.sendMessage("§aRendering downloaded image.");
                    })
                    .exceptionally(e -> {
                        // A downloaded file that cannot be decoded says so instead of never showing.
                        imageManager.sendMessage("§cFailed to load downloaded image.");
                        logger.error("Error loading downloaded image: {}", name, e);
                        return null;
                    });
        });
    }

    private int executeList(CommandContext<FabricClientCommandSource> context) {
        List<String> images = imageManager.listImages();
        // Spaces become underscores so every listed name can be typed back unquoted and resolved
        // by storedName; "my pic" is shown as my_pic.
        List<String> displayImages = images.stream()
                .map(name -> name.replace(" ", "_"))
                .collect(Collectors.toList());
        imageManager.sendMessage("Images: " + String.join(", ", displayImages));
        return 1;
    }

    private int executeRender(CommandContext<FabricClientCommandSource> context) {
        String name = StringArgumentType.getString(context, "name");
        int width = IntegerArgumentType.getInteger(context, "width");
        int height = IntegerArgumentType.getInteger(context, "height");
        renderImage(name, width, height);
        return 1;
    }

    private void renderImage(String name, int width, int height) {
        // Reverses the suggestion mapping, so a typed "my_image" loads and registers the key of
        // the listed file it stands for, "my image" or "my_image".
        String originalName = storedName(name, imageManager.listImages());
        // The file is read from IMAGES_FOLDER under the resolved name, so the key passed to
        // addImage and the file path are the same string.
        imageManager.loadImageAsync(originalName, ImageManager.IMAGES_FOLDER.resolve(originalName).toFile())
                .thenAccept(identifier -> {
                    imageManager.addImage(originalName, identifier, 0, 0, width, height);
                    imageManager.sendMessage("Rendering image '" + originalName + "' with size: " + width + "x" + height);
                })
                .exceptionally(e -> {
                    // A throwable without a message still produces readable chat text instead of
                    // the word null.
                    String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
                    imageManager.sendMessage("Failed to render image '" + originalName + "'. Reason: " + message);
                    logger.error("Error rendering image asynchronously: {}", originalName, e);
                    return null;
                });
    }

    private int executeOverlayRender(CommandContext<FabricClientCommandSource> context) {
        String name = StringArgumentType.getString(context, "name");
        renderOverlayImage(name);
        return 1;
    }

    private void renderOverlayImage(String name) {
        // Prefixing before the lookup lets storedName match the full listed key, and substring(9)
        // then cuts the nine characters of overlays/. Trace: typed my_pic with overlays/my pic
        // listed resolves to overlays/my pic, then my pic; with no match, the fallback overlays/my
        // pic also cuts to my pic.
        String originalName = storedName("overlays/" + name, imageManager.listImages()).substring(9);
        // Prefixed again so the key given to addImage and the path under IMAGES_FOLDER both carry
        // the overlays folder, which is the key stopOverlayImage later rebuilds.
        String overlayName = "overlays/" + originalName;

        imageManager.loadImageAsync(overlayName, ImageManager.IMAGES_FOLDER.resolve(overlayName).toFile())
                .thenAccept(identifier -> {
                    class_310 client = class_310.method_1551();
                    // Overlay size comes from the width and height read off method_22683 when the
                    // load completes, not from arguments; when that is null, 1920 by 1080 is used.
                    if (client.method_22683() != null) {
                        int width = client.method_22683().method_4486();
                        int height = client.method_22683().method_4502();
                        imageManager.addImage(overlayName, identifier, 0, 0, width, height);
                        imageManager.sendMessage("Rendering overlay image '" + originalName + "' with screen size: " + width + "x" + height);
                    } else {
                        imageManager.addImage(overlayName, identifier, 0, 0, 1920, 1080);
                        imageManager.sendMessage("Rendering overlay image '" + originalName + "' with default size: 1920x1080");
                    }
                })
                .exceptionally(e -> {
                    String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
                    imageManager.sendMessage("Failed to render overlay image '" + originalName + "'. Reason: " + message);
                    logger.error("Error rendering overlay image asynchronously: {}", originalName, e);
                    return null;
                });
    }

    private int executeOverlayStop(CommandContext<FabricClientCommandSource> context) {
        String name = StringArgumentType.getString(context, "name");
        stopOverlayImage(name);
        return 1;
    }

    private void stopOverlayImage(String name) {
        try {
            // Resolved against active images rather than files, so only a rendered overlay matches
            // exactly; the same prefix-and-cut trace as in renderOverlayImage applies.
            String originalName = storedName("overlays/" + name, activeImageNames()).substring(9);
            String overlayName = "overlays/" + originalName;

            imageManager.removeImage(overlayName);
            imageManager.sendMessage("Stopped rendering overlay '" + originalName + "'");
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
            imageManager.sendMessage("Failed to stop overlay '" + name + "'. Reason: " + message);
            logger.error("Error stopping overlay: {}", name, e);
        }
    }

    private int executeMove(CommandContext<FabricClientCommandSource> context) {
        String name = StringArgumentType.getString(context, "name");
        int x = IntegerArgumentType.getInteger(context, "x");
        int y = IntegerArgumentType.getInteger(context, "y");
        moveImage(name, x, y);
        return 1;
    }

    private int executeResize(CommandContext<FabricClientCommandSource> context) {
        String name = StringArgumentType.getString(context, "name");
        int width = IntegerArgumentType.getInteger(context, "width");
        int height = IntegerArgumentType.getInteger(context, "height");
        resizeImage(name, width, height);
        return 1;
    }

    /**
     * Resolves against active images, so names currently rendered match exactly; an unmatched name
     * falls back to underscores read as spaces and is passed on as it is.
     */
    private void resizeImage(String name, int width, int height) {
        try {
            String originalName = storedName(name, activeImageNames());
            // Drops one leading slash from the resolved key, so /logo becomes logo, while //logo
            // still keeps one slash.
            if (originalName.startsWith("/")) {
                originalName = originalName.substring(1);
            }

            imageManager.updateImageSize(originalName, width, height);

            imageManager.sendMessage("Resized image '" + originalName + "' to: " + width + "x" + height + " pixels");

        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
            imageManager.sendMessage("Failed to resize image '" + name + "'. Reason: " + message);
            logger.error("Error resizing image: {}", name, e);
        }
    }

    /**
     * Same lookup and slash stripping as resizeImage, then passes x and y to updateImagePosition;
     * any exception ends in one chat message and one log entry.
     */
    private void moveImage(String name, int x, int y) {
        try {
            String originalName = storedName(name, activeImageNames());
            if (originalName.startsWith("/")) {
                originalName = originalName.substring(1);
            }

            imageManager.updateImagePosition(originalName, x, y);

            imageManager.sendMessage("Moved image '" + originalName + "' to position: (" + x + ", " + y + ")");

        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
            imageManager.sendMessage("Failed to move image '" + name + "'. Reason: " + message);
            logger.error("Error moving image: {}", name, e);
        }
    }

    private int executeStop(CommandContext<FabricClientCommandSource> context) {
        String name = StringArgumentType.getString(context, "name");
        stopRenderingImage(name);
        return 1;
    }

    private void stopRenderingImage(String name) {
        try {
            String originalName = storedName(name, activeImageNames());
            if (originalName.startsWith("/")) {
                originalName = originalName.substring(1);
            }
            // Removal uses the resolved key, so an image registered as my pic is stopped when
            // typed as my_pic.
            imageManager.removeImage(originalName);
            imageManager.sendMessage("Stopped rendering image '" + originalName + "'");
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
            imageManager.sendMessage("Failed to stop image '" + name + "'. Reason: " + message);
            logger.error("Error stopping image: {}", name, e);
        }
    }

    /**
     * Read fresh on each call, in activeImages order, so lookups see images added by loads that
     * completed since the last command.
     */
    private static List<String> activeImageNames() {
        return imageManager.activeImages.stream().map(image -> image.name).toList();
    }

    /**
     * The one of names that list and the suggestions show as the typed name, with its spaces as
     * underscores. A name none of them matches has every underscore read back as a space.
     */
    private static String storedName(String typed, List<String> names) {
        // The first match in list order wins: with both my pic and my_pic listed, typed my_pic
        // resolves to my pic.
        return names.stream().filter(n -> n.replace(" ", "_").equals(typed)).findFirst().orElse(typed.replace("_", " "));
    }

    /**
     * Each line goes out as a separate message.
     */
    private int executeHelp(CommandContext<FabricClientCommandSource> context) {
        imageManager.sendMessage("ImageOverlay Mod Available Commands:");
        imageManager.sendMessage("/image list");
        imageManager.sendMessage("/image render <name> <width> <height>");
        imageManager.sendMessage("/image overlay render <name>");
        imageManager.sendMessage("/image overlay stop <name>");
        imageManager.sendMessage("/image move <name> <x> <y>");
        imageManager.sendMessage("/image resize <name> <width> <height>");
        imageManager.sendMessage("/image stop <name>");
        return 1;
    }

    /**
     * Offers every listed name in the same underscore form that executeList prints.
     */
    private static SuggestionProvider<FabricClientCommandSource> availableImagesSuggestion() {
        return (context, builder) -> {
            try {
                imageManager.listImages().forEach(image -> {
                    builder.suggest(image.replace(" ", "_"));
                });
            } catch (Exception e) {
                String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
                logger.error("Error listing available images. Reason: {}", message, e);
            }
            return builder.buildFuture();
        };
    }

    private static SuggestionProvider<FabricClientCommandSource> overlayImagesSuggestion() {
        return (context, builder) -> {
            try {
                imageManager.listImages().stream()
                        .filter(name -> name.startsWith("overlays/"))
                        .map(name -> {
                            // Cuts the nine-character overlays/ prefix and turns spaces into
                            // underscores; a slash left at the front is removed too, so
                            // overlays//x is offered as x.
                            String cleanName = name.substring(9).replace(" ", "_");
                            if (cleanName.startsWith("/")) {
                                cleanName = cleanName.substring(1);
                            }
                            return cleanName;
                        })
                        .forEach(builder::suggest);
            } catch (Exception e) {
                String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
                logger.error("Error listing overlay images. Reason: {}", message, e);
            }
            return builder.buildFuture();
        };
    }

    private static SuggestionProvider<FabricClientCommandSource> renderedOverlayImagesSuggestion() {
        return (context, builder) -> {
            imageManager.activeImages.stream()
                    .filter(img -> img.name.startsWith("overlays/"))
                    .forEach(img -> {
                        // Offers only rendered overlays with the prefix cut, the form that
                        // stopOverlayImage prefixes back before its lookup.
                        String clean = img.name.substring(9).replace(" ", "_");
                        builder.suggest(clean);
                    });
            return builder.buildFuture();
        };
    }

    private static SuggestionProvider<FabricClientCommandSource> renderedImagesSuggestion() {
        return (context, builder) -> {
            // Every active image, overlays included with their overlays/ prefix kept, is offered
            // with spaces as underscores and one leading slash dropped, matching the stripping
            // done by move, resize and stop.
            imageManager.activeImages.forEach(image -> {
                String suggestedName = image.name.replace(" ", "_");
                if (suggestedName.startsWith("/")) {
                    suggestedName = suggestedName.substring(1);
                }
                builder.suggest(suggestedName);
            });
            return builder.buildFuture();
        };
    }
}
