/*
 * Holds the mod's user settings as a lazily created singleton, stored as pretty-printed JSON in
 * the Fabric config directory. load reads the file with Gson and writes a default file when it is
 * missing or parses to nothing. On any error it falls back to in-memory defaults. get loads on
 * first use, and save writes the current instance back. The public fields form the JSON schema: a
 * chat-message toggle, five string lists and an anchor box.
 */
package me.marti.imageoverlay.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import me.marti.imageoverlay.client.manager.ImageManager;

import net.fabricmc.loader.api.FabricLoader;

public class Settings {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final File CONFIG_FILE = new File(
            FabricLoader.getInstance().getConfigDir().toFile(),
            "settingsimageoverlay.json");
    /**
     * Null until load runs; get triggers the load on first use, without synchronization.
     */
    private static Settings INSTANCE;

    public boolean enableChatMessages = true;

    public List<String> followImages   = new ArrayList<>();
    public List<String> tier1Images    = new ArrayList<>();
    public List<String> tier2Images    = new ArrayList<>();
    public List<String> tier3Images    = new ArrayList<>();
    public List<String> primeImages    = new ArrayList<>();

    /**
     * Field initializers supply the defaults for a new file and for any fields a loaded file
     * lacks.
     */
    public static class TwitchAnchorConfig {
        public int x = 50;
        public int y = 50;
        public int width = 200;
        public int height = 100;
        public float rotation = 0f;
        public float alpha    = 1f;
    }

    public TwitchAnchorConfig twitchAnchor = new TwitchAnchorConfig();

    public static Settings get() {
        if (INSTANCE == null) load();
        return INSTANCE;
    }

    public static void load() {
        ImageManager.LOGGER.info("Loading config from: {}", CONFIG_FILE.getAbsolutePath());
        try {
            if (CONFIG_FILE.exists()) {
                try (FileReader reader = new FileReader(CONFIG_FILE)) {
                    INSTANCE = GSON.fromJson(reader, Settings.class);
                }
                // Gson returns null for an empty file, so defaults are used and written out.
                if (INSTANCE == null) {
                    INSTANCE = new Settings();
                    save();
                }
                // An explicit null in the JSON overrides the field's default, so it is restored
                // here.
                if (INSTANCE.twitchAnchor == null) {
                    INSTANCE.twitchAnchor = new TwitchAnchorConfig();
                }
            } else {
                INSTANCE = new Settings();
                save();
            }
        } catch (Exception e) {
            // The existing file is not rewritten here, so a file that fails to parse stays on disk
            // unchanged.
            ImageManager.LOGGER.error("Failed loading settings, using defaults.", e);
            INSTANCE = new Settings();
        }
    }

    public static void save() {
        // Calling save before any load writes nothing.
        if (INSTANCE == null) return;
        try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
            GSON.toJson(INSTANCE, writer);
        } catch (Exception e) {
            ImageManager.LOGGER.error("Failed saving settings.", e);
        }
    }
}
