/*
 * Tests CryptoUtil, TwitchConfig and TempPasswordStorage directly, after building a Minecraft
 * client on a temporary folder. TwitchConfig writes config/twp.json and can read secrets back only
 * while TempPasswordStorage holds the password. That password is static state, so setting and
 * clearing it in one test carries over to the others.
 */
package me.marti.imageoverlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.AEADBadTagException;

import me.marti.imageoverlay.client.crypto.CryptoUtil;
import me.marti.imageoverlay.client.crypto.TempPasswordStorage;
import me.marti.imageoverlay.client.twitch.TwitchConfig;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How credentials are encrypted, kept and forgotten. */
class TwitchRulesTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void client() {
        new Minecraft(gameDir.toFile(), System.out);
    }

    @Test
    void cryptoRoundTripsAndRefusesAWrongPasswordOrChangedData() throws Exception {
        String sealed = CryptoUtil.encrypt("token-123", "pw".toCharArray());
        // Sealing the same text twice gives different output.
        assertNotEquals(sealed, CryptoUtil.encrypt("token-123", "pw".toCharArray()));
        assertEquals("token-123", CryptoUtil.decrypt(sealed, "pw".toCharArray()));
        // A wrong password is refused with SecurityException. Flipping one bit in the last byte of
        // the decoded data fails the authentication tag instead.
        assertThrows(SecurityException.class, () -> CryptoUtil.decrypt(sealed, "other".toCharArray()));
        byte[] raw = Base64.getDecoder().decode(sealed);
        raw[raw.length - 1] ^= 1;
        assertThrows(AEADBadTagException.class, () -> CryptoUtil.decrypt(Base64.getEncoder().encodeToString(raw), "pw".toCharArray()));
    }

    @Test
    void configReadsBackOnlyWithThePasswordHeld() throws Exception {
        TempPasswordStorage.setPassword("pw".toCharArray());
        TwitchConfig config = TwitchConfig.load();
        config.setChannelName("streamer");
        config.setAccessToken("oauth:abc");
        config.save();
        // Only ciphertext of the token reaches the file.
        assertFalse(Files.readString(gameDir.resolve("config/twp.json")).contains("oauth:abc"));
        assertEquals("oauth:abc", TwitchConfig.load().getAccessToken());

        // With no password held, the token reads as "" and the channel name can still be read. A
        // new client ID is not kept, so getClientId still returns "".
        TempPasswordStorage.clearPassword();
        TwitchConfig locked = TwitchConfig.load();
        assertEquals("", locked.getAccessToken());
        assertEquals("streamer", locked.getChannelName());
        locked.setClientId("cid");
        assertEquals("", locked.getClientId());
    }

    @Test
    void theHeldPasswordIsACopyClearedAfterThreeHundredSeconds() throws Exception {
        char[] typed = "pw".toCharArray();
        TempPasswordStorage.setPassword(typed);
        // Changing the typed array after handing it over leaves the held password as "pw".
        typed[0] = 'x';
        assertEquals("pw", new String(TempPasswordStorage.getPassword()));
        // Reads the private static task field of PasswordTimeoutManager to see when the clearing
        // is scheduled.
        var field = Class.forName("me.marti.imageoverlay.client.crypto.PasswordTimeoutManager").getDeclaredField("task");
        field.setAccessible(true);
        long delay = ((ScheduledFuture<?>) field.get(null)).getDelay(TimeUnit.SECONDS);
        // The remaining delay, cut to whole seconds, must be between 296 and 300.
        assertTrue(delay > 295 && delay <= 300, String.valueOf(delay));
        // An empty password counts as no password.
        TempPasswordStorage.setPassword(new char[0]);
        assertFalse(TempPasswordStorage.hasPassword());
    }
}
