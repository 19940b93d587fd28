/*
 * Connects to Twitch on a background thread and turns follow and subscription events for one
 * configured channel into overlay calls on ImageManager. connect checks that a password is held,
 * marks the manager as connecting, and hands the work to the game's IO pool. connectInternal then
 * reads TwitchConfig, builds a client, looks up the channel's user id, attaches handlers and
 * registers EventSub subscriptions over the event socket. The flags, the client and the
 * broadcaster id are shared between the game thread and that worker, and disconnect resets all of
 * them.
 */
package me.marti.imageoverlay.client.twitch;

import com.github.philippheuer.credentialmanager.domain.OAuth2Credential;
import com.github.twitch4j.TwitchClient;
import com.github.twitch4j.TwitchClientBuilder;
import com.github.twitch4j.common.enums.SubscriptionPlan;
import com.github.twitch4j.eventsub.EventSubSubscription;
import com.github.twitch4j.eventsub.EventSubTransport;
import com.github.twitch4j.eventsub.EventSubTransportMethod;
import com.github.twitch4j.eventsub.events.ChannelFollowEvent;
import com.github.twitch4j.eventsub.events.ChannelSubscribeEvent;
import com.github.twitch4j.eventsub.subscriptions.SubscriptionTypes;
import com.github.twitch4j.helix.domain.User;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.marti.imageoverlay.client.crypto.TempPasswordStorage;
import me.marti.imageoverlay.client.manager.ImageManager;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwitchManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("TwitchManager");
    private final ImageManager imageManager;
    private TwitchClient twitchClient;
    /**
     * Numeric user id of the configured channel, looked up by login name. Events for any other id
     * are ignored. Null while disconnected.
     */
    private String broadcasterId;
    private boolean connected = false;
    private boolean connecting = false;

    public TwitchManager(ImageManager imageManager) {
        this.imageManager = imageManager;
    }

    public void connect() {
        // Repeated calls do nothing while a connection is up or under way.
        if (connected || connecting) return;

        // Checked here so that a missing password stops on the calling thread, instead of every
        // config getter quietly returning empty.
        if (!TempPasswordStorage.hasPassword()) {
            LOGGER.error("No password loaded. Cannot decrypt config.");
            return;
        }

        // Set before handing off, so a second connect made before the worker starts is already
        // refused.
        connecting = true;
        CompletableFuture.runAsync(this::connectInternal, Util.ioPool());
    }

    private void connectInternal() {
        // Loaded fresh on each attempt, so edits saved since the last connect are used.
        TwitchConfig config = TwitchConfig.load();

        try {
            String clientId = config.getClientId();
            String clientSecret = config.getClientSecret();
            String accessToken = config.getAccessToken();
            String channelName = config.getChannelName();

            // The refresh token is not needed here. A getter that failed to decrypt returns empty,
            // so a decryption failure also ends at this warning.
            if (clientId.isBlank() || clientSecret.isBlank() || accessToken.isBlank() || channelName.isBlank()) {
                LOGGER.warn("Missing required Twitch configuration fields");
                return;
            }

            // Closes any earlier client. The password stays held until its timeout, so joining a
            // world can connect again.
            disconnect();

            // Strips the chat-style prefix, so oauth:abc123 becomes abc123. The same bare token
            // serves as the credential and as the auth token of the user lookup.
            String cleanAccessToken = accessToken.replace("oauth:", "");
            OAuth2Credential credential = new OAuth2Credential("twitch", cleanAccessToken);

            twitchClient = TwitchClientBuilder.builder()
                    .withClientId(clientId)
                    .withClientSecret(clientSecret)
                    .withEnableHelix(true)
                    .withEnableEventSocket(true)
                    .withChatAccount(credential)
                    .withDefaultAuthToken(credential)
                    .build();

            // The socket is opened before the user lookup; subscriptions are added to it
            // afterwards.
            twitchClient.getEventSocket().connect();

            List<User> users = twitchClient.getHelix()
                    .getUsers(cleanAccessToken, null, List.of(channelName))
                    .execute().getUsers();

            // An unknown channel closes the new client again and leaves connected false.
            if (users.isEmpty()) {
                LOGGER.warn("No user found for channel: {}", channelName);
                disconnect();
                return;
            }

            // Only the first match is used. The id must be set before the handlers and
            // subscriptions below read it.
            broadcasterId = users.getFirst().getId();
            // Handlers are attached before the subscriptions are registered, so events delivered
            // right after registration already have a listener.
            subscribeToEvents();
            registerEventSubSubscriptions();

            // Set even if subscription registration failed, because that method logs its own
            // errors and returns normally.
            connected = true;
            LOGGER.info("Successfully connected to Twitch as: {}", users.getFirst().getDisplayName());

        } catch (Exception e) {
            LOGGER.error("Failed to connect to Twitch", e);
            // Closes a client that was built before the failure.
            disconnect();
            connected = false;
        } finally {
            // Cleared on every exit path, including the early return for missing fields.
            connecting = false;
        }
    }

    /**
     * Can be called when not connected, and it always clears all state. The held password is left
     * to PasswordTimeoutManager.
     */
    public void disconnect() {
        if (twitchClient != null) {
            try {
                twitchClient.close();
            } catch (Exception e) {
                LOGGER.error("Error closing Twitch client", e);
            }
            twitchClient = null;
        }
        connected = false;
        connecting = false;
        broadcasterId = null;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    private void subscribeToEvents() {
        // Both handlers compare against broadcasterId when the event arrives, so events for other
        // channels, or events after disconnect has cleared the id, are dropped.
        twitchClient.getEventManager().onEvent(ChannelFollowEvent.class, event -> {
            if (event.getBroadcasterUserId().equals(broadcasterId)) {
                // ImageManager is only called on the client thread, through Minecraft.execute.
                Minecraft.getInstance().execute(() -> {
                    imageManager.showTwitchFollow();
                    LOGGER.info("New follower: {}", event.getUserLogin());
                });
            }
        });

        twitchClient.getEventManager().onEvent(ChannelSubscribeEvent.class, event -> {
            if (event.getBroadcasterUserId().equals(broadcasterId)) {
                Minecraft.getInstance().execute(() -> {
                    SubscriptionPlan plan = event.getTier();
                    boolean prime = plan == SubscriptionPlan.TWITCH_PRIME;
                    // Prime falls to the default branch, so a Prime sub reports tier 1 with prime
                    // true. TIER1 and any other plan give tier 1 with prime false.
                    int tier = switch (plan) {
                        case TIER2 -> 2;
                        case TIER3 -> 3;
                        default -> 1;
                    };

                    imageManager.showTwitchSubscription(tier, prime);
                    LOGGER.info("New subscriber: {}", event.getUserLogin());
                });
            }
        });
    }

    private void registerEventSubSubscriptions() {
        try {
            // The broadcaster is passed as its own moderator, which fills the moderator id this
            // follow subscription type asks for.
            EventSubSubscription followSub = SubscriptionTypes.CHANNEL_FOLLOW_V2.prepareSubscription(builder -> builder
                            .broadcasterUserId(broadcasterId)
                            .moderatorUserId(broadcasterId)
                            .build(),
                    EventSubTransport.builder().method(EventSubTransportMethod.WEBSOCKET).build());
            twitchClient.getEventSocket().register(followSub);

            // Both subscriptions use the WebSocket transport, so they arrive over the event socket
            // opened in connectInternal.
            EventSubSubscription subscribeSub = SubscriptionTypes.CHANNEL_SUBSCRIBE.prepareSubscription(builder -> builder
                            .broadcasterUserId(broadcasterId)
                            .build(),
                    EventSubTransport.builder().method(EventSubTransportMethod.WEBSOCKET).build());
            twitchClient.getEventSocket().register(subscribeSub);

            LOGGER.info("Registered EventSub subscriptions");
        } catch (Exception e) {
            // A failure is only logged, and registration stops at the step that threw, so the
            // follow subscription can end up registered without the subscribe one.
            LOGGER.error("Failed to register EventSub subscriptions", e);
        }
    }
}
