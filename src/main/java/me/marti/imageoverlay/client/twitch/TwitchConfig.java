/*
 * Stores Twitch credentials and a channel name as pretty-printed JSON under the game directory's
 * config folder. load reads the file into a fresh instance, or writes an all-empty one when none
 * exists. The four credential fields keep the strings exactly as the file holds them and go
 * through CryptoUtil only when read or set, using the password from TempPasswordStorage. save
 * writes the stored strings back, so credentials reach disk in the form CryptoUtil.encrypt
 * produced, while the channel name stays plain. Setters change only memory until save is called.
 */
package me.marti.imageoverlay.client.twitch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import me.marti.imageoverlay.client.crypto.CryptoUtil;
import me.marti.imageoverlay.client.crypto.TempPasswordStorage;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwitchConfig {
    /**
     * Resolved once when the class is first loaded, so a Minecraft client instance must already
     * exist by then.
     */
    private static final Path CONFIG_FILE = Minecraft.getInstance().gameDirectory.toPath().resolve("config/twp.json");
    private static final Logger LOGGER = LoggerFactory.getLogger("TwitchConfig");

    /**
     * Holds the text as stored on disk: CryptoUtil.encrypt output, or empty for no value. The next
     * three fields follow the same rule.
     */
    private String clientId = "";
    private String clientSecret = "";
    private String accessToken = "";
    private String refreshToken = "";
    /**
     * Kept and saved as plain text, unlike the four fields above.
     */
    private String channelName = "";

    public static TwitchConfig load() {
        TwitchConfig config = new TwitchConfig();

        // A missing file is created at once with every field empty, so later loads find it.
        if (!Files.exists(CONFIG_FILE)) {
            config.save();
            return config;
        }

        try {
            String json = Files.readString(CONFIG_FILE);
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();

            // Each key is optional and falls back to empty. If reading fails partway, for example
            // on a value that is a nested object, fields assigned before it keep their values, the
            // rest stay empty, and the error is only logged.
            config.clientId = obj.has("clientId") ? obj.get("clientId").getAsString() : "";
            config.clientSecret = obj.has("clientSecret") ? obj.get("clientSecret").getAsString() : "";
            config.accessToken = obj.has("accessToken") ? obj.get("accessToken").getAsString() : "";
            config.refreshToken = obj.has("refreshToken") ? obj.get("refreshToken").getAsString() : "";
            config.channelName = obj.has("channelName") ? obj.get("channelName").getAsString() : "";

        } catch (Exception e) {
            LOGGER.error("Load failed", e);
        }

        return config;
    }

    /**
     * Throws when no password is held; every caller catches that and falls back to empty. Returns
     * a copy of the held array rather than the array itself.
     */
    private char[] password() {
        char[] pass = TempPasswordStorage.getPassword();
        if (pass == null) {
            throw new IllegalStateException("Password missing");
        }
        return pass.clone();
    }

    public String getClientId() {
        try {
            // Empty stays empty without asking for the password. Any failure, including a missing
            // password, also yields empty, so callers cannot tell an unset value from an
            // unreadable one.
            return clientId.isEmpty() ? "" : CryptoUtil.decrypt(clientId, password());
        } catch (Exception e) {
            return "";
        }
    }

    public void setClientId(String value) {
        try {
            // Null or empty clears the field. If encryption throws, the field is cleared too, and
            // its previous value is lost.
            clientId = (value == null || value.isEmpty()) ? "" : CryptoUtil.encrypt(value, password());
        } catch (Exception e) {
            clientId = "";
        }
    }

    public String getClientSecret() {
        try {
            return clientSecret.isEmpty() ? "" : CryptoUtil.decrypt(clientSecret, password());
        } catch (Exception e) {
            return "";
        }
    }

    public void setClientSecret(String value) {
        try {
            clientSecret = (value == null || value.isEmpty()) ? "" : CryptoUtil.encrypt(value, password());
        } catch (Exception e) {
            clientSecret = "";
        }
    }

    public String getAccessToken() {
        try {
            return accessToken.isEmpty() ? "" : CryptoUtil.decrypt(accessToken, password());
        } catch (Exception e) {
            return "";
        }
    }

    public void setAccessToken(String value) {
        try {
            accessToken = (value == null || value.isEmpty()) ? "" : CryptoUtil.encrypt(value, password());
        } catch (Exception e) {
            accessToken = "";
        }
    }

    public String getRefreshToken() {
        try {
            return refreshToken.isEmpty() ? "" : CryptoUtil.decrypt(refreshToken, password());
        } catch (Exception e) {
            return "";
        }
    }

    public void setRefreshToken(String value) {
        try {
            refreshToken = (value == null || value.isEmpty()) ? "" : CryptoUtil.encrypt(value, password());
        } catch (Exception e) {
            refreshToken = "";
        }
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String value) {
        // Null becomes empty, so the field and the saved JSON hold no null.
        channelName = value == null ? "" : value;
    }

    public void save() {
        try {
            // Creates the config folder first, since a fresh game directory may lack it.
            Files.createDirectories(CONFIG_FILE.getParent());

            JsonObject obj = new JsonObject();
            // Writes the stored strings unchanged, so no password is needed to save.
            obj.addProperty("clientId", clientId);
            obj.addProperty("clientSecret", clientSecret);
            obj.addProperty("accessToken", accessToken);
            obj.addProperty("refreshToken", refreshToken);
            obj.addProperty("channelName", channelName);

            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            Files.writeString(CONFIG_FILE, gson.toJson(obj));

        } catch (IOException e) {
            // Only logged; the caller is not told that the write failed.
            LOGGER.error("Save failed", e);
        }
    }
}
