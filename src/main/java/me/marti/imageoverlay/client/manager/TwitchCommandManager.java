/*
 * Registers a client-side "twitch" command tree that forwards to the image manager's Twitch
 * connection and alert display. registerCommands attaches help, connect, disconnect and status
 * subcommands, plus a "test" group. Each test subcommand takes a username and triggers a follow or
 * subscription alert without any Twitch event. Every handler returns 1, Brigadier's success value,
 * and confirms the action to the player through the command source's feedback. sendHelp prints the
 * command list through the image manager.
 */
package me.marti.imageoverlay.client.manager;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import me.marti.imageoverlay.util.GradientUtils;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

public class TwitchCommandManager {
    private final ImageManager imageManager;

    public TwitchCommandManager(ImageManager imageManager) {
        this.imageManager = imageManager;
    }

    /**
     * Each branch is a literal under "twitch", e.g. "/twitch test sub2 someone". The username
     * argument uses StringArgumentType.string(), which accepts one word or a quoted string
     * containing spaces.
     */
    public void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommands.literal("twitch")
            .then(ClientCommands.literal("help")
                .executes(context -> {
                    sendHelp();
                    return 1;
                }))
            .then(ClientCommands.literal("connect")
                .executes(ctx -> {
                    // Feedback is sent before connect is called, so the player sees the connecting
                    // message whatever the connection's outcome.
                    ctx.getSource().sendFeedback(Component.translatable("twitch.connecting"));
                    imageManager.getTwitchManager().connect();
                    return 1;
                }))
            .then(ClientCommands.literal("disconnect")
                .executes(ctx -> {
                    // The disconnected message is sent before disconnect runs, so it does not
                    // reflect whether a connection existed.
                    ctx.getSource().sendFeedback(Component.translatable("twitch.disconnected"));
                    imageManager.getTwitchManager().disconnect();
                    return 1;
                }))
            .then(ClientCommands.literal("status")
                .executes(ctx -> {
                    // Reports the manager's current connection flag by picking one of two
                    // translation keys.
                    boolean connected = imageManager.getTwitchManager().isConnected();
                    ctx.getSource().sendFeedback(Component.translatable(connected ? "twitch.status.connected" : "twitch.status.disconnected"));
                    return 1;
                }))
            .then(ClientCommands.literal("test")
                .then(ClientCommands.literal("follow")
                    .then(ClientCommands.argument("username", StringArgumentType.string())
                        .executes(ctx -> {
                            // The username is only echoed in the feedback. showTwitchFollow takes
                            // no arguments, so the alert itself does not use it.
                            String username = StringArgumentType.getString(ctx, "username");
                            imageManager.showTwitchFollow();
                            ctx.getSource().sendFeedback(Component.translatable("twitch.test.followed", username));
                            return 1;
                        })))
                .then(ClientCommands.literal("sub1")
                    .then(ClientCommands.argument("username", StringArgumentType.string())
                        .executes(ctx -> {
                            String username = StringArgumentType.getString(ctx, "username");
                            // The first argument is the tier, which runs 1 to 3 across sub1, sub2
                            // and sub3, and the second marks Prime. The username is again used
                            // only in the feedback text.
                            imageManager.showTwitchSubscription(1, false);
                            ctx.getSource().sendFeedback(Component.translatable("twitch.test.subscribed", username));
                            return 1;
                        })))
                .then(ClientCommands.literal("sub2")
                    .then(ClientCommands.argument("username", StringArgumentType.string())
                        .executes(ctx -> {
                            String username = StringArgumentType.getString(ctx, "username");
                            imageManager.showTwitchSubscription(2, false);
                            ctx.getSource().sendFeedback(Component.translatable("twitch.test.subscribed", username));
                            return 1;
                        })))
                .then(ClientCommands.literal("sub3")
                    .then(ClientCommands.argument("username", StringArgumentType.string())
                        .executes(ctx -> {
                            String username = StringArgumentType.getString(ctx, "username");
                            imageManager.showTwitchSubscription(3, false);
                            ctx.getSource().sendFeedback(Component.translatable("twitch.test.subscribed", username));
                            return 1;
                        })))
                .then(ClientCommands.literal("prime")
                    .then(ClientCommands.argument("username", StringArgumentType.string())
                        .executes(ctx -> {
                            String username = StringArgumentType.getString(ctx, "username");
                            // Prime is shown as tier 1 with the Prime flag set. It shares the
                            // subscribed feedback key with the paid tiers.
                            imageManager.showTwitchSubscription(1, true);
                            ctx.getSource().sendFeedback(Component.translatable("twitch.test.subscribed", username));
                            return 1;
                        })))
            ));
    }

    private void sendHelp() {
        // The header runs its translated text through the gradient helper. Each following line is
        // a dash in one fixed RGB colour, followed by the translated help text in another, and
        // every line is sent through the image manager.
        imageManager.sendHelpMessages(GradientUtils.gradientText(Component.translatable("twitch.help.header").getString()));
        imageManager.sendHelpMessages(Component.literal("- ").withColor(0xAAAAAA)
            .append(Component.translatable("twitch.help.connect").withColor(0xAEDEFC)));
        imageManager.sendHelpMessages(Component.literal("- ").withColor(0xAAAAAA)
            .append(Component.translatable("twitch.help.disconnect").withColor(0xAEDEFC)));
        imageManager.sendHelpMessages(Component.literal("- ").withColor(0xAAAAAA)
            .append(Component.translatable("twitch.help.status").withColor(0xAEDEFC)));
        imageManager.sendHelpMessages(Component.literal("- ").withColor(0xAAAAAA)
            .append(Component.translatable("twitch.help.test_follow").withColor(0xAEDEFC)));
        imageManager.sendHelpMessages(Component.literal("- ").withColor(0xAAAAAA)
            .append(Component.translatable("twitch.help.test_sub").withColor(0xAEDEFC)));
    }
}
