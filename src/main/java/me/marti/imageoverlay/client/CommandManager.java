/*
 * Registers the client-side /image command tree with Brigadier and turns each subcommand into a
 * call on the shared ImageManager. Names move through the commands in a display form where spaces
 * become underscores: list and both suggestion providers produce that form, and storedName maps a
 * typed name back by matching it against either the image folder listing (render) or the names in
 * activeImages (move, resize, stop). Results and failures reach the player through
 * imageManager.sendMessage, and failures are also logged. The constructor must have run before any
 * command executes or suggests, since every handler reads the static imageManager it sets.
 */
package me.marti.imageoverlay.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandManager {
    /**
     * Static so the static suggestion providers and activeImageNames can reach it; constructing
     * another CommandManager replaces the instance every registered command uses.
     */
    private static ImageManager imageManager;
    private static final Logger logger = LoggerFactory.getLogger(CommandManager.class);

    public CommandManager(ImageManager imageManager) {
        CommandManager.imageManager = imageManager;
    }

    public void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // Every executes handler returns 1, Brigadier's success count, even when the action fails
        // afterwards; failures are reported only through chat messages.
        dispatcher.register(ClientCommandManager.literal("image")
            .then(ClientCommandManager.literal("help")
                .executes(context -> {
                    imageManager.sendMessage("ImageOverlay Mod Available Commands:");
                    imageManager.sendMessage("/image list - Displays all images available in the 'images' folder.");
                    imageManager.sendMessage("/image render <name> <width> <height> - Renders an image with the specified dimensions.");
                    imageManager.sendMessage("/image move <name> <x> <y> - Moves the image on the screen to the coordinates.");
                    imageManager.sendMessage("/image resize <name> <width> <height> - Resizes the image with the provided dimensions.");
                    imageManager.sendMessage("/image stop <name> - Stops rendering the image.");
                    return 1;
                })
            )
            .then(ClientCommandManager.literal("list")
                .executes(context -> {
                    List<String> images = imageManager.listImages();
                    // Spaces become underscores so a listed name can be typed back as one unquoted
                    // string argument; storedName reverses this mapping.
                    List<String> displayImages = images.stream()
                            .map(name -> name.replace(" ", "_"))
                            .collect(Collectors.toList());
                    // An empty folder listing prints just "Images: " with nothing after it.
                    imageManager.sendMessage("Images: " + String.join(", ", displayImages));
                    return 1;
                })
            )
            .then(ClientCommandManager.literal("render")
                .then(ClientCommandManager.argument("name", StringArgumentType.string())
                    .suggests(availableImagesSuggestion())
                    .then(ClientCommandManager.argument("width", IntegerArgumentType.integer(1, 1920))
                        .then(ClientCommandManager.argument("height", IntegerArgumentType.integer(1, 1080))
                            .executes(context -> {
                                // The argument types already limit width to 1..1920 and height to
                                // 1..1080, so Brigadier rejects other values before this handler
                                // runs; resize uses the same bounds.
                                String name = StringArgumentType.getString(context, "name");
                                int width = IntegerArgumentType.getInteger(context, "width");
                                int height = IntegerArgumentType.getInteger(context, "height");
                                // Returns as soon as loading has started; the outcome is reported
                                // later from the future's callbacks.
                                renderImage(name, width, height);
                                return 1;
                            })
                        )
                    )
                )
            )
            .then(ClientCommandManager.literal("move")
                .then(ClientCommandManager.argument("name", StringArgumentType.string())
                    .suggests(renderedImagesSuggestion())
                    .then(ClientCommandManager.argument("x", IntegerArgumentType.integer(-1000, 1000))
                        .then(ClientCommandManager.argument("y", IntegerArgumentType.integer(-1000, 1000))
                            .executes(context -> {
                                // x and y are each limited to -1000..1000 by their argument types.
                                String name = StringArgumentType.getString(context, "name");
                                int x = IntegerArgumentType.getInteger(context, "x");
                                int y = IntegerArgumentType.getInteger(context, "y");
                                moveImage(name, x, y);
                                return 1;
                            })
                        )
                    )
                )
            )
            .then(ClientCommandManager.literal("resize")
                .then(ClientCommandManager.argument("name", StringArgumentType.string())
                    .suggests(renderedImagesSuggestion())
                    .then(ClientCommandManager.argument("width", IntegerArgumentType.integer(1, 1920))
                        .then(ClientCommandManager.argument("height", IntegerArgumentType.integer(1, 1080))
                            .executes(context -> {
                                String name = StringArgumentType.getString(context, "name");
                                int width = IntegerArgumentType.getInteger(context, "width");
                                int height = IntegerArgumentType.getInteger(context, "height");
                                resizeImage(name, width, height);
                                return 1;
                            })
                        )
                    )
                )
            )
            .then(ClientCommandManager.literal("stop")
                .then(ClientCommandManager.argument("name", StringArgumentType.string())
                    .suggests(renderedImagesSuggestion())
                    .executes(context -> {
                        String name = StringArgumentType.getString(context, "name");
                        stopRenderingImage(name);
                        return 1;
                    })
                )
            )
        );
    }

    /**
     * Resolves the name against the folder listing, not the active images, then loads
     * asynchronously; the image is added at position (0, 0) only when the future completes, and
     * any failure is reported from exceptionally.
     */
    private void renderImage(String name, int width, int height) {
        // The typed name is read back to the file's own name, reversing the display mapping used
        // by list and the suggestions.
        String originalName = storedName(name, imageManager.listImages());
        // The file is looked up under ImageManager.IMAGES_FOLDER by the resolved stored name, so a
        // typed "my_cat.png" loads the file "my cat.png" when that is what the listing holds.
        imageManager.loadImageAsync(originalName, ImageManager.IMAGES_FOLDER.resolve(originalName).toFile())
            .thenAccept(identifier -> {
                imageManager.addImage(originalName, identifier, 0, 0, width, height);
                imageManager.sendMessage("Rendering image '" + originalName + "' with size: " + width + "x" + height);
            })
            .exceptionally(e -> {
                // Since this handler is attached after thenAccept, the throwable may be a
                // CompletionException wrapping the real cause, so the reason can show the cause's
                // class name as well.
                String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
                imageManager.sendMessage("Failed to render image '" + originalName + "'. Reason: " + message);
                logger.error("Error rendering image asynchronously: {}", originalName, e);
                return null;
            });
    }

    private void moveImage(String name, int x, int y) {
        try {
            // A name matching no active image still goes on with underscores turned into spaces;
            // only an exception thrown by updateImagePosition produces the failure message.
            String originalName = storedName(name, activeImageNames());
            imageManager.updateImagePosition(originalName, x, y);
            imageManager.sendMessage("Moved image '" + originalName + "' to position: (" + x + ", " + y + ")");
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
            // The failure message quotes the name as typed, while the success message quotes the
            // resolved stored name.
            imageManager.sendMessage("Failed to move image '" + name + "'. Reason: " + message);
            logger.error("Error moving image: {}", name, e);
        }
    }

    private void resizeImage(String name, int width, int height) {
        try {
            // Resolved against the active images only, the same as move and stop.
            String originalName = storedName(name, activeImageNames());
            imageManager.updateImageSize(originalName, width, height);
            imageManager.sendMessage("Resized image '" + originalName + "' to: " + width + "x" + height + " pixels");
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
            imageManager.sendMessage("Failed to resize image '" + name + "'. Reason: " + message);
            logger.error("Error resizing image: {}", name, e);
        }
    }

    private void stopRenderingImage(String name) {
        try {
            // The name is resolved the same way as in move and resize before removeImage is
            // called.
            String originalName = storedName(name, activeImageNames());
            imageManager.removeImage(originalName);
            imageManager.sendMessage("Stopped rendering image '" + originalName + "'");
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
            imageManager.sendMessage("Failed to stop image '" + name + "'. Reason: " + message);
            logger.error("Error stopping image: {}", name, e);
        }
    }

    private static List<String> activeImageNames() {
        // Rebuilt on every call, so move, resize and stop see images added after the commands were
        // registered.
        return imageManager.activeImages.stream().map(image -> image.name).toList();
    }

    /**
     * The one of names that list and the suggestions show as the typed name, with its spaces as
     * underscores. A name none of them matches has every underscore read back as a space.
     */
    private static String storedName(String typed, List<String> names) {
        // With names ["my cat.png"], typed "my_cat.png" returns "my cat.png"; typed "a_b" with no
        // match returns "a b". If "a b" and "a_b" are both present, both show as "a_b" and the
        // first in list order wins.
        return names.stream().filter(n -> n.replace(" ", "_").equals(typed)).findFirst().orElse(typed.replace("_", " "));
    }

    private static SuggestionProvider<FabricClientCommandSource> availableImagesSuggestion() {
        return (context, builder) -> {
            try {
                // If listing throws, the error is logged and completion still returns whatever was
                // suggested before the failure, possibly nothing.
                imageManager.listImages().forEach(image -> builder.suggest(image.replace(" ", "_")));
            } catch (Exception e) {
                String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
                logger.error("Error listing available images. Reason: {}", message, e);
            }
            return builder.buildFuture();
        };
    }

    private static SuggestionProvider<FabricClientCommandSource> renderedImagesSuggestion() {
        return (context, builder) -> {
            // Offers the same underscore form that storedName matches against activeImageNames.
            imageManager.activeImages.forEach(image -> builder.suggest(image.name.replace(" ", "_")));
            return builder.buildFuture();
        };
    }
}
