/*
 * Registers the client-side image command tree and turns each parsed command into calls on one
 * shared ImageManager. Typed names go through storedName, which maps the underscore form shown by
 * list and by the suggestions back to the stored name. For loading, names are checked against the
 * image files; for move, resize and stop they are checked against activeImages. Loading runs
 * asynchronously: each handler returns 1 at once, and the image is added later on the client
 * thread. Overlay commands add and strip an "overlays/" prefix, so their keys match the ones the
 * suggestions show.
 */
package me.marti.imageoverlay.client.manager;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.stream.Collectors;

import me.marti.imageoverlay.util.GradientUtils;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Holds no state besides the manager, so the command tree and its suggestions always reflect the
 * manager's current files, presets and activeImages.
 */
public class ImageCommandManager {

    /**
     * The single source of files, presets and active images. Every handler and suggestion provider
     * reads or changes it rather than keeping its own copy.
     */
    private final ImageManager imageManager;

    /**
     * The manager is stored, not copied, so changes made through commands are visible to whatever
     * else shares the same instance.
     */
    public ImageCommandManager(ImageManager imageManager) {
        this.imageManager = imageManager;
    }


    /* ---------------- COMMAND REGISTRATION ---------------- */


    public void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {

        // Every branch nests its arguments in a chain where only the innermost node has executes.
        // For example, "image render cat.png 100" without a height is an incomplete command and
        // runs nothing. Integer bounds are enforced by Brigadier while parsing, so out-of-range
        // values never reach the handlers.
        dispatcher.register(
                ClientCommands.literal("image")

                        .then(ClientCommands.literal("help")
                                .executes(context -> {
                                    // Each executes returns 1 as the Brigadier success count,
                                    // whatever the action later does, because the real work is
                                    // delegated or asynchronous.
                                    sendHelp();
                                    return 1;
                                })
                        )

                        .then(ClientCommands.literal("list")
                                .executes(context -> {
                                    // Lists image files known to the manager, not the ones
                                    // currently rendered; those are reached through move, resize
                                    // and stop suggestions instead.
                                    listImages();
                                    return 1;
                                })
                        )

                        .then(ClientCommands.literal("url")
                                .then(ClientCommands.argument("url", StringArgumentType.string())
                                        .then(ClientCommands.argument("width", IntegerArgumentType.integer(1, 4096))
                                                .then(ClientCommands.argument("height", IntegerArgumentType.integer(1, 4096))
                                                        .executes(ctx -> {
                                                            // The URL uses StringArgumentType.string(), which
                                                            // accepts either a bare word or a double-quoted
                                                            // string. A URL containing ':' or '/' can therefore
                                                            // only be given in quotes. Width and height allow 1
                                                            // to 4096, a wider range than render's 1920 by 1080.
                                                            downloadAndRenderUrl(
                                                                    StringArgumentType.getString(ctx, "url"),
                                                                    IntegerArgumentType.getInteger(ctx, "width"),
                                                                    IntegerArgumentType.getInteger(ctx, "height")
                                                            );
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                        )

                        .then(ClientCommands.literal("render")
                                .then(ClientCommands.argument("name", StringArgumentType.string())
                                        .suggests(availableImagesSuggestion())
                                        .then(ClientCommands.argument("width", IntegerArgumentType.integer(1, 1920))
                                                .then(ClientCommands.argument("height", IntegerArgumentType.integer(1, 1080))
                                                        .executes(ctx -> {
                                                            // Width is limited to 1..1920 and height to 1..1080
                                                            // here. Move and resize then work on the image added
                                                            // under the resolved stored name.
                                                            renderImage(
                                                                    StringArgumentType.getString(ctx, "name"),
                                                                    IntegerArgumentType.getInteger(ctx, "width"),
                                                                    IntegerArgumentType.getInteger(ctx, "height")
                                                            );
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                        )

                        .then(ClientCommands.literal("overlay")
                                .then(ClientCommands.literal("render")
                                        .then(ClientCommands.argument("name", StringArgumentType.string())
                                                .suggests(overlayImagesSuggestion())
                                                .executes(ctx -> {
                                                    // Overlay render takes no size: the handler sizes
                                                    // the image to the scaled window once loading
                                                    // finishes.
                                                    renderOverlayImage(
                                                            StringArgumentType.getString(ctx, "name")
                                                    );
                                                    return 1;
                                                })
                                        )
                                )

                                .then(ClientCommands.literal("stop")
                                        .then(ClientCommands.argument("name", StringArgumentType.string())
                                                .suggests(renderedOverlayImagesSuggestion())
                                                .executes(ctx -> {
                                                    // Suggestions for overlay stop come from rendered
                                                    // overlays only, so the typed name matches what
                                                    // stopOverlayImage looks up in activeImages.
                                                    stopOverlayImage(
                                                            StringArgumentType.getString(ctx, "name")
                                                    );
                                                    return 1;
                                                })
                                        )
                                )
                        )

                        .then(ClientCommands.literal("move")
                                .then(ClientCommands.argument("name", StringArgumentType.string())
                                        .suggests(renderedImagesSuggestion())
                                        .then(ClientCommands.argument("x", IntegerArgumentType.integer(-1000, 1000))
                                                .then(ClientCommands.argument("y", IntegerArgumentType.integer(-1000, 1000))
                                                        .executes(ctx -> {
                                                            // Position values are limited to -1000..1000 on each
                                                            // axis and are passed unchanged to
                                                            // updateImagePosition.
                                                            moveImage(
                                                                    StringArgumentType.getString(ctx, "name"),
                                                                    IntegerArgumentType.getInteger(ctx, "x"),
                                                                    IntegerArgumentType.getInteger(ctx, "y")
                                                            );
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                        )

                        .then(ClientCommands.literal("resize")
                                .then(ClientCommands.argument("name", StringArgumentType.string())
                                        .suggests(renderedImagesSuggestion())
                                        .then(ClientCommands.argument("width", IntegerArgumentType.integer(1, 1920))
                                                .then(ClientCommands.argument("height", IntegerArgumentType.integer(1, 1080))
                                                        .executes(ctx -> {
                                                            // Resize has the same bounds as render, 1..1920 by
                                                            // 1..1080.
                                                            resizeImage(
                                                                    StringArgumentType.getString(ctx, "name"),
                                                                    IntegerArgumentType.getInteger(ctx, "width"),
                                                                    IntegerArgumentType.getInteger(ctx, "height")
                                                            );
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                        )

                        .then(ClientCommands.literal("preset")
                                .then(ClientCommands.literal("save")
                                        .then(ClientCommands.argument("name", StringArgumentType.string())
                                                .executes(ctx -> {
                                                    // Preset names go straight to the manager as typed,
                                                    // with no underscore-to-space mapping, unlike image
                                                    // names.
                                                    imageManager.savePreset(
                                                            StringArgumentType.getString(ctx, "name")
                                                    );
                                                    return 1;
                                                })
                                        )
                                )

                                .then(ClientCommands.literal("delete")
                                        .then(ClientCommands.argument("name", StringArgumentType.string())
                                                .suggests((context, builder) -> {
                                                    // Suggestions are rebuilt from listPresets on every
                                                    // completion request, so a preset saved a moment
                                                    // earlier is offered at once.
                                                    imageManager.listPresets().forEach(builder::suggest);
                                                    return builder.buildFuture();
                                                })
                                                .executes(ctx -> {
                                                    imageManager.deletePreset(
                                                            StringArgumentType.getString(ctx, "name")
                                                    );
                                                    return 1;
                                                })
                                        )
                                )

                                .then(ClientCommands.literal("load")
                                        .then(ClientCommands.argument("name", StringArgumentType.string())
                                                .suggests((context, builder) -> {
                                                    // Load offers the same preset names as delete.
                                                    imageManager.listPresets().forEach(builder::suggest);
                                                    return builder.buildFuture();
                                                })
                                                .executes(ctx -> {
                                                    // The typed name is passed unchanged, so it must
                                                    // match a name from listPresets exactly.
                                                    imageManager.loadPreset(
                                                            StringArgumentType.getString(ctx, "name")
                                                    );
                                                    return 1;
                                                })
                                        )
                                )

                                .then(ClientCommands.literal("list")
                                        .executes(ctx -> {
                                            // The list is fetched once and used both for the empty
                                            // check and for the output, so both agree even if
                                            // presets change meanwhile.
                                            List<String> presets = imageManager.listPresets();

                                            // With no presets only the not-found message is sent,
                                            // and no header.
                                            if (presets.isEmpty()) {
                                                ctx.getSource().sendFeedback(
                                                        Component.translatable("imageoverlay.preset.none_found")
                                                );
                                            } else {
                                                ctx.getSource().sendFeedback(
                                                        Component.translatable("imageoverlay.preset.list_header")
                                                );
                                                // One feedback line per preset, in the order
                                                // listPresets returns them, each prefixed by a dash.
                                                presets.forEach(p ->
                                                        ctx.getSource().sendFeedback(Component.literal("- " + p))
                                                );
                                            }
                                            return 1;
                                        })
                                )
                        )

                        .then(ClientCommands.literal("stop")
                                .then(ClientCommands.argument("name", StringArgumentType.string())
                                        .suggests(renderedImagesSuggestion())
                                        .executes(ctx -> {
                                            // Top-level stop resolves the name against all active
                                            // images, overlays included. An overlay is then
                                            // reached by its full prefixed name.
                                            stopRenderingImage(
                                                    StringArgumentType.getString(ctx, "name")
                                            );
                                            return 1;
                                        })
                                )
                        )
        );
    }

    /* ---------------- COMMAND ACTIONS ---------------- */

    private void sendHelp() {
        // The header is resolved to a plain string with getString before GradientUtils colours it,
        // so the gradient applies to the translated text.
        imageManager.sendHelpMessages(
                GradientUtils.gradientText(
                        Component.translatable("imageoverlay.help.header").getString()
                )
        );

        // Each of the following eleven entries has the same shape: a dash in one colour followed
        // by a translated line in another. Messages are sent in this order.
        imageManager.sendHelpMessages(
                Component.literal("- ").withColor(0xAAAAAA)
                        .append(Component.translatable("imageoverlay.help.list").withColor(0xAEDEFC))
        );

        imageManager.sendHelpMessages(
                Component.literal("- ").withColor(0xAAAAAA)
                        .append(Component.translatable("imageoverlay.help.render").withColor(0xAEDEFC))
        );

        imageManager.sendHelpMessages(
                Component.literal("- ").withColor(0xAAAAAA)
                        .append(Component.translatable("imageoverlay.help.overlay_render").withColor(0xAEDEFC))
        );

        imageManager.sendHelpMessages(
                Component.literal("- ").withColor(0xAAAAAA)
                        .append(Component.translatable("imageoverlay.help.overlay_stop").withColor(0xAEDEFC))
        );

        imageManager.sendHelpMessages(
                Component.literal("- ").withColor(0xAAAAAA)
                        .append(Component.translatable("imageoverlay.help.move").withColor(0xAEDEFC))
        );

        imageManager.sendHelpMessages(
                Component.literal("- ").withColor(0xAAAAAA)
                        .append(Component.translatable("imageoverlay.help.resize").withColor(0xAEDEFC))
        );

        imageManager.sendHelpMessages(
                Component.literal("- ").withColor(0xAAAAAA)
                        .append(Component.translatable("imageoverlay.help.stop").withColor(0xAEDEFC))
        );

        imageManager.sendHelpMessages(
                Component.literal("- ").withColor(0xAAAAAA)
                        .append(Component.translatable("imageoverlay.help.preset_save").withColor(0xAEDEFC))
        );

        imageManager.sendHelpMessages(
                Component.literal("- ").withColor(0xAAAAAA)
                        .append(Component.translatable("imageoverlay.help.preset_load").withColor(0xAEDEFC))
        );

        imageManager.sendHelpMessages(
                Component.literal("- ").withColor(0xAAAAAA)
                        .append(Component.translatable("imageoverlay.help.preset_delete").withColor(0xAEDEFC))
        );

        imageManager.sendHelpMessages(
                Component.literal("- ").withColor(0xAAAAAA)
                        .append(Component.translatable("imageoverlay.help.preset_list").withColor(0xAEDEFC))
        );
    }

    /**
     * Sends a single message rather than one line per image: the display names are joined with ",
     * " into the translation's argument.
     */
    private void listImages() {
        List<String> images = imageManager.listImages();
        // Spaces become underscores, matching the suggestions, so any listed name can be typed
        // back as one word and mapped back by storedName.
        List<String> displayImages = images.stream()
                .map(name -> name.replace(" ", "_"))
                .collect(Collectors.toList());
        imageManager.sendMessage(
                Component.translatable("imageoverlay.images.list",
                        String.join(", ", displayImages)
                ).getString()
        );
    }

    /**
     * The downloaded file's name becomes the image key. Move, resize and stop then address the
     * image by that name, not by the URL.
     */
    private void downloadAndRenderUrl(String url, int width, int height) {
        imageManager.downloadImageFromURL(url).thenAccept(name -> {
            // A null name is treated as a failed download. The user is told, and nothing is loaded
            // or added.
            if (name == null) {
                imageManager.sendMessage(
                        Component.translatable("imageoverlay.url.download_failed").getString()
                );
                return;
            }

            // Loading starts only after the download yields a file name, and the image is added
            // only after its id arrives, on the client thread, where activeImages is only changed.
            // The command has already returned by then. A file that cannot be loaded says so.
            imageManager.loadImageAsync(name, ImageManager.IMAGES_FOLDER.resolve(name).toFile())
                    .thenAccept(id -> Minecraft.getInstance().execute(() ->
                            imageManager.addImage(name, id, 0, 0, width, height)))
                    .exceptionally(ex -> {
                        // Only failures of loadImageAsync or of scheduling reach this handler. The
                        // addImage call runs later inside execute, so an exception thrown there is
                        // not caught here.
                        imageManager.sendMessage("§cFailed to load downloaded image.");
                        return null;
                    });
        });
    }

    /**
     * The image is placed at 0,0 with the size typed in the command.
     */
    private void renderImage(String name, int width, int height) {
        // Command arguments use StringArgumentType.string(), which reads an unquoted word without
        // spaces. Names are therefore typed as list shows them, with spaces as underscores, and
        // turned back into the file's own name here.
        String imageName = storedName(name, imageManager.listImages());
        // The file is resolved directly under IMAGES_FOLDER by that name. That same name is the
        // key that move, resize and stop later address. The image is added on the client thread,
        // where activeImages is only changed.
        imageManager.loadImageAsync(imageName,
                        ImageManager.IMAGES_FOLDER.resolve(imageName).toFile())
                .thenAccept(id -> Minecraft.getInstance().execute(() ->
                        imageManager.addImage(imageName, id, 0, 0, width, height)));
    }

    private void renderOverlayImage(String name) {
        // The prefix is added before lookup, so matching is done on the full key. For example,
        // typed "sky_blue.png" becomes "overlays/sky_blue.png", which matches a listed
        // "overlays/sky blue.png" and resolves to that.
        String overlayName = storedName("overlays/" + name, imageManager.listImages());
        imageManager.loadImageAsync(overlayName,
                        ImageManager.IMAGES_FOLDER.resolve(overlayName).toFile())
                .thenAccept(id -> Minecraft.getInstance().execute(() -> {
                    // Overlays cover the whole scaled screen
                    Minecraft client = Minecraft.getInstance();
                    // The size is read on the client thread once the load completes, not when the
                    // command runs. It uses the GUI-scaled size, so a 1920x1080 window at scale 2
                    // gives 960x540.
                    int w = client.getWindow().getGuiScaledWidth();
                    int h = client.getWindow().getGuiScaledHeight();
                    // Overlays are anchored at 0,0, so with the scaled width and height they fill
                    // the screen as it was when loading finished. They are not resized if the
                    // window changes later.
                    imageManager.addImage(overlayName, id, 0, 0, w, h);
                }));
    }

    /**
     * The name is resolved against active images, not files, so only an overlay currently shown
     * can match exactly.
     */
    private void stopOverlayImage(String name) {
        // This must build the same key as renderOverlayImage, with the prefix, or the names will
        // not match.
        imageManager.removeImage(storedName("overlays/" + name, activeImageNames()));
    }

    private void moveImage(String name, int x, int y) {
        // The lookup is against activeImageNames, so the typed underscore form maps back to the
        // key of an image that is actually rendered.
        imageManager.updateImagePosition(storedName(name, activeImageNames()), x, y);
    }

    private void resizeImage(String name, int width, int height) {
        // Resolved in the same way as move, against rendered images only.
        imageManager.updateImageSize(storedName(name, activeImageNames()), width, height);
    }

    private void stopRenderingImage(String name) {
        // Resolved against every active image name, so an overlay is also found when its full
        // prefixed name is typed.
        imageManager.removeImage(storedName(name, activeImageNames()));
    }

    /**
     * Builds a fresh list of names from activeImages on each call. The handlers therefore resolve
     * against the images rendered at the moment the command runs.
     */
    private List<String> activeImageNames() {
        return imageManager.activeImages.stream().map(image -> image.name).toList();
    }

    /**
     * The one of names that list and the suggestions show as the typed name, with its spaces as
     * underscores. A name none of them matches has every underscore read back as a space.
     */
    private static String storedName(String typed, List<String> names) {
        // Worked example: with names ["my cat.png"], typed "my_cat.png" matches and returns "my
        // cat.png". A file really named "a_b.png" also matches itself, since replacing spaces
        // changes nothing. With no match, "a_b.png" becomes "a b.png". If "a b.png" and "a_b.png"
        // both exist, both show as "a_b.png", and findFirst returns whichever comes first in the
        // list.
        return names.stream().filter(n -> n.replace(" ", "_").equals(typed)).findFirst().orElse(typed.replace("_", " "));
    }

    /* ---------------- SUGGESTIONS ---------------- */

    private SuggestionProvider<FabricClientCommandSource> availableImagesSuggestion() {
        // Suggests every image file from listImages, including entries under the overlays prefix.
        return (context, suggestionsBuilder) -> {
            // Spaces are shown as underscores so that each suggestion can be typed back as one
            // unquoted word. The command handlers map it back to the stored name.
            imageManager.listImages().forEach(i -> suggestionsBuilder.suggest(i.replace(" ", "_")));
            return suggestionsBuilder.buildFuture();
        };
    }

    private SuggestionProvider<FabricClientCommandSource> overlayImagesSuggestion() {
        // Only names beginning with "overlays/" are offered, shown without the prefix, because
        // renderOverlayImage adds it back before resolving.
        return (context, suggestionsBuilder) -> {
            // substring(9) strips the "overlays/" prefix
            imageManager.listImages().stream()
                    .filter(n -> n.startsWith("overlays/"))
                    .map(n -> n.substring(9).replace(" ", "_"))
                    .forEach(suggestionsBuilder::suggest);
            return suggestionsBuilder.buildFuture();
        };
    }

    private SuggestionProvider<FabricClientCommandSource> renderedOverlayImagesSuggestion() {
        // Built from activeImages rather than files, so only overlays currently shown are
        // suggested for overlay stop.
        return (context, suggestionsBuilder) -> {
            // The same nine-character prefix is stripped as in overlayImagesSuggestion, and
            // stopOverlayImage adds it back before the lookup.
            imageManager.activeImages.stream()
                    .filter(i -> i.name.startsWith("overlays/"))
                    .forEach(i -> suggestionsBuilder.suggest(
                            i.name.substring(9).replace(" ", "_")
                    ));
            return suggestionsBuilder.buildFuture();
        };
    }

    private SuggestionProvider<FabricClientCommandSource> renderedImagesSuggestion() {
        // Offers every active image, overlays included with their prefix still present, so move,
        // resize and stop can reach each one by its full key.
        return (context, suggestionsBuilder) -> {
            imageManager.activeImages.forEach(i ->
                    suggestionsBuilder.suggest(i.name.replace(" ", "_"))
            );
            // The suggestions are built synchronously, and buildFuture returns an already
            // completed future.
            return suggestionsBuilder.buildFuture();
        };
    }
}
