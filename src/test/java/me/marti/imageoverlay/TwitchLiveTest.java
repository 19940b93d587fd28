package me.marti.imageoverlay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.IntSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import twitchstandin.TwitchStandIn;

/** Issue 5: live alerts from the Twitch stand-in, and reconnecting on join (J21). */
class TwitchLiveTest {
    @TempDir
    static Path gameDir;
    static Host host;
    static final TwitchStandIn twitch = new TwitchStandIn();

    @BeforeAll
    static void start() throws Exception {
        twitch.start(Path.of("target/twitch-standin"));
        for (String name : List.of("follow.png", "t1.png", "t2.png", "t3.png", "prime.png")) {
            Host.png(gameDir.resolve("imageoverlay/" + name), 8, 8, 0xFFFF0000);
        }
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/settingsimageoverlay.json"), """
                {"followImages":["follow.png"],"tier1Images":["t1.png"],"tier2Images":["t2.png"],"tier3Images":["t3.png"],
                 "primeImages":["prime.png"],"twitchAnchor":{"x":10,"y":20,"width":30,"height":40}}""");
        host = new Host(gameDir);
        host.run("join", "key 18", "click 10 258", "wait 1000", "click 200 66", "type streamer", "click 200 90", "type oauth:abc123",
                "click 200 114", "type cid", "click 200 138", "type rt", "click 200 162", "type sec", "click 200 186", "type pw",
                "click 200 205", "key 256", "key 256");
    }

    /** Sends the event until a socket subscribed to it gets it, then returns the next frame. */
    private static List<String> deliver(IntSupplier send) throws Exception {
        for (int i = 0; i < 100 && send.getAsInt() == 0; i++) Thread.sleep(100);
        return host.run("wait 500", "frame").lines().toList();
    }

    @Test
    void followsAndEachSubscriptionKindShowTheirAlertAndJoiningReconnects() throws Exception {
        assertTrue(deliver(() -> twitch.sendFollow("streamer", "alice")).contains("blit imageoverlay:follow.png 10 20 30 40 FFFFFFFF"));
        assertTrue(deliver(() -> twitch.sendSubscription("streamer", "bob", "1000")).contains("blit imageoverlay:t1.png 10 20 30 40 FFFFFFFF"));
        assertTrue(deliver(() -> twitch.sendSubscription("streamer", "bob", "2000")).contains("blit imageoverlay:t2.png 10 20 30 40 FFFFFFFF"));
        assertTrue(deliver(() -> twitch.sendSubscription("streamer", "bob", "3000")).contains("blit imageoverlay:t3.png 10 20 30 40 FFFFFFFF"));
        assertTrue(deliver(() -> twitch.sendSubscription("streamer", "bob", "Prime")).contains("blit imageoverlay:prime.png 10 20 30 40 FFFFFFFF"));

        host.run("leave", "wait 300", "join");
        assertTrue(host.await("[CHAT] Twitch: connected.", "wait 3000", "/twitch status").contains("connected"));
        assertTrue(deliver(() -> twitch.sendFollow("streamer", "carol")).contains("blit imageoverlay:follow.png 10 20 30 40 FFFFFFFF"));
    }
}
