/*
 * Starts the TwitchStandIn from target/twitch-standin and writes the alert images and settings. It
 * joins, then fills and submits the Twitch form by clicks and typing, at the field places
 * described in TwitchTest. Each event is sent until it is received, and the test then expects that
 * alert's image at the 10 20 30 40 anchor. Leaving and joining must reconnect before the last
 * follow arrives.
 */
package me.marti.imageoverlay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.IntSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import twitchstandin.TwitchStandIn;

/** Live alerts from the Twitch stand-in, and reconnecting on join. */
class TwitchLiveTest {
    @TempDir
    static Path gameDir;
    static Host host;
    static final TwitchStandIn twitch = new TwitchStandIn();

    @BeforeAll
    static void start() throws Exception {
        twitch.start(Path.of("target/twitch-standin"));
        TwitchTest.writeAlertImages(gameDir);
        host = new Host(gameDir);
        // Each click lands 6 px into a field (y 66 to 186), and click 200 205 presses Connect.
        host.run("join", "key 79", "click 10 258", "wait 1000", "click 200 66", "type streamer", "click 200 90", "type oauth:abc123",
                "click 200 114", "type cid", "click 200 138", "type rt", "click 200 162", "type sec", "click 200 186", "type pw",
                "click 200 205", "key 256", "key 256");
    }

    /** Sends the event until a socket subscribed to it gets it, then returns the next frame. */
    private static List<String> deliver(IntSupplier send) throws Exception {
        // Tries up to 100 times, 100 ms apart (about ten seconds), while the send reaches nobody.
        // The event is then given 500 ms to show before one frame is drawn.
        for (int i = 0; i < 100 && send.getAsInt() == 0; i++) Thread.sleep(100);
        return host.run("wait 500", "frame").lines().toList();
    }

    @Test
    void followsAndEachSubscriptionKindShowTheirAlertAndJoiningReconnects() throws Exception {
        assertTrue(deliver(() -> twitch.sendFollow("streamer", "alice")).contains("blit imageoverlay:follow.png 10 20 30 40 FFFFFFFF"));
        // The sub tiers "1000", "2000" and "3000" and "Prime" each pick their own list: t1, t2, t3
        // and prime.
        assertTrue(deliver(() -> twitch.sendSubscription("streamer", "bob", "1000")).contains("blit imageoverlay:t1.png 10 20 30 40 FFFFFFFF"));
        assertTrue(deliver(() -> twitch.sendSubscription("streamer", "bob", "2000")).contains("blit imageoverlay:t2.png 10 20 30 40 FFFFFFFF"));
        assertTrue(deliver(() -> twitch.sendSubscription("streamer", "bob", "3000")).contains("blit imageoverlay:t3.png 10 20 30 40 FFFFFFFF"));
        assertTrue(deliver(() -> twitch.sendSubscription("streamer", "bob", "Prime")).contains("blit imageoverlay:prime.png 10 20 30 40 FFFFFFFF"));

        host.run("leave", "wait 300", "join");
        // Waits for the connected chat line after the rejoin before asking for the status.
        assertTrue(host.await("[CHAT] Twitch: connected.", "wait 3000", "/twitch status").contains("connected"));
        assertTrue(deliver(() -> twitch.sendFollow("streamer", "carol")).contains("blit imageoverlay:follow.png 10 20 30 40 FFFFFFFF"));
    }
}
