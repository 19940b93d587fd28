// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

/** English text for translation keys, read from the file lang/en_us.json of every namespace under assets/ on the class path. */
public final class Language {
    /**
     * Only %s and %n$s are replaced; the game also turns %% into one percent sign, which stays
     * doubled here.
     */
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?s");
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    private Language() {
        try {
            for (URL url : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                Path assets;
                try {
                    assets = Path.of(url.toURI());
                } catch (FileSystemNotFoundException e) {
                    assets = FileSystems.newFileSystem(url.toURI(), Map.of()).provider().getPath(url.toURI());
                }
                try (var namespaces = Files.list(assets)) {
                    for (Path lang : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::exists).toList()) {
                        try (Reader reader = Files.newBufferedReader(lang, StandardCharsets.UTF_8)) {
                            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                                    .forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not read the language files", e);
        }
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    /** The text for a key with %s and %1$s filled in; an unknown key shows as the key. */
    public String format(String key, Object[] args) {
        String pattern = entries.getOrDefault(key, key);
        Matcher matcher = ARG.matcher(pattern);
        StringBuilder result = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            Object arg = index < args.length ? args[index] : "";
            String value = arg instanceof Component c ? c.getString() : String.valueOf(arg);
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
