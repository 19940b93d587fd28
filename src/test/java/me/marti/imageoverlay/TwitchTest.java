/*
 * Builds one Host on a folder prepared by writeAlertImages, which TwitchLiveTest also uses, and
 * joins once. It drives the Twitch form with clicks and key presses and reads the saved twp.json.
 * It also checks the /twitch chat replies, and that each test alert draws an image from its own
 * list at the anchor.
 */
package me.marti.imageoverlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Twitch form, the /twitch commands and test alerts. */
class TwitchTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        writeAlertImages(gameDir);
        host = new Host(gameDir);
        host.run("join");
    }

    /** An image for each alert kind, listed in the settings, and the alert place at 10,20 30x40. */
    static void writeAlertImages(Path gameDir) throws Exception {
        for (String name : List.of("follow.png", "t1.png", "t2.png", "t3.png", "prime.png")) {
            Host.png(gameDir.resolve("imageoverlay/" + name), 8, 8, 0xFFFF0000);
        }
        Files.createDirectories(gameDir.resolve("config"));
        // Each alert kind gets a one-image list, so an alert can draw only that file. The anchor
        // makes every alert blit read 10 20 30 40.
        Files.writeString(gameDir.resolve("config/settingsimageoverlay.json"), """
                {"followImages":["follow.png"],"tier1Images":["t1.png"],"tier2Images":["t2.png"],"tier3Images":["t3.png"],
                 "primeImages":["prime.png"],"twitchAnchor":{"x":10,"y":20,"width":30,"height":40}}""");
    }

    private static JsonObject credentials() throws Exception {
        return JsonParser.parseString(Files.readString(gameDir.resolve("config/twp.json"))).getAsJsonObject();
    }

    @Test
    void theFormRefusesMissingFieldsSavesEncryptedShowsThemBackAndDisconnectClearsTokens() throws Exception {
        // At 480x270 the six fields are 154x12 at x 163, y 60 to 180 by 24; Connect and Disconnect are at y 198.
        host.run("key 256", "key 79", "click 10 258", "wait 1000", "click 200 66", "type streamer", "click 200 205");
        // After only the channel is filled in, Connect refuses and shows the error text at y 198
        // in this colour.
        assertTrue(host.frame().stream().anyMatch(l -> l.startsWith("text \"Fill in the channel, access token, client ID, refresh token and password.\"") && l.endsWith(" 198 FFDC0042")));
        // Field k spans y 60+24k to 72+24k, so click 200 90 hits the second field (84 to 96), the
        // access token.
        host.run("click 200 90", "type oauth:abc123", "click 200 114", "type cid", "click 200 138", "type rt",
                "click 200 162", "type sec", "click 200 186", "type secret-pw", "click 200 205", "wait 500");
        JsonObject saved = credentials();
        assertEquals("streamer", saved.get("channelName").getAsString());
        for (String field : List.of("accessToken", "clientId", "refreshToken", "clientSecret")) {
            // Each encrypted field is saved as a string longer than 60 characters, and the channel
            // name stays plain.
            assertTrue(saved.get(field).getAsString().length() > 60, field);
        }
        assertFalse(saved.toString().contains("abc123") || saved.toString().contains("secret-pw"));
        // Reopening the form shows the values decrypted, because the password is still held. The
        // text sits 4 px right of each field and 2 px below its top, at 167 86 and 167 158.
        host.run("key 256", "click 10 258", "wait 1500");
        List<String> reopened = host.frame();
        assertTrue(reopened.contains("text \"oauth:abc123\" 167 86 FFE0E0E0") && reopened.contains("text \"sec\" 167 158 FFE0E0E0"), reopened::toString);
        // Click 280 205 presses Disconnect, which empties the access and refresh tokens in the
        // saved file.
        host.run("click 280 205", "wait 500");
        assertTrue(host.frame().contains("text \"Disconnected, tokens cleared.\" 153 198 FFDC0042"));
        assertEquals("", credentials().get("accessToken").getAsString());
        assertEquals("", credentials().get("refreshToken").getAsString());
        host.run("key 256", "key 256");
    }

    @Test
    void twitchCommandsAnswerInTheChat() throws Exception {
        List<String> help = host.run("/twitch help").lines().toList();
        // One header line plus five subcommand lines.
        assertEquals(6, help.size());
        assertEquals("[CHAT] Twitch commands", help.getFirst());
        // Exact equality, so status prints nothing but this one line.
        assertEquals("[CHAT] Twitch: not connected.\n", host.run("/twitch status"));
        assertTrue(host.run("/twitch connect").contains("[CHAT] Connecting to Twitch..."));
        assertTrue(host.run("/twitch disconnect").contains("[CHAT] Disconnected from Twitch."));
    }

    @Test
    void eachTestAlertShowsAnImageOfItsOwnListAtTheAnchor() throws Exception {
        // Map.of gives no fixed order, so each alert is checked on its own.
        Map<String, String> images = Map.of("follow", "follow.png", "sub1", "t1.png", "sub2", "t2.png", "sub3", "t3.png", "prime", "prime.png");
        for (var alert : images.entrySet()) {
            String chat = host.run("/twitch test " + alert.getKey() + " zed", "wait 300");
            // Only follow has its own message; the three sub tiers and prime share the
            // subscription message.
            assertTrue(chat.contains(alert.getKey().equals("follow") ? "[CHAT] Test follow alert for zed." : "[CHAT] Test subscription alert for zed."));
            assertTrue(host.frame().contains("blit imageoverlay:" + alert.getValue() + " 10 20 30 40 FFFFFFFF"), alert::toString);
        }
    }
}
