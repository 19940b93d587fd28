package me.marti.imageoverlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 2: the host loads the mod and its first commands run (J1-J4). */
class StartTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        Host.png(gameDir.resolve("imageoverlay/my cat.png"), 8, 4, 0xFFFF0000);
        host = new Host(gameDir);
        host.run("join");
    }

    @Test
    void startMakesTheFilesKeyMappingsAndCommands() throws Exception {
        assertTrue(Files.isRegularFile(gameDir.resolve("config/settingsimageoverlay.json")));
        for (String folder : List.of("imageoverlay", "imageoverlay/overlays", "imageoverlay/twitch")) {
            assertTrue(Files.isDirectory(gameDir.resolve(folder)), folder);
        }
        assertEquals(List.of(18, 13, 14), KeyMapping.ALL.stream().map(KeyMapping::getKey).toList());
        assertTrue(host.run("/twitch help").contains("[CHAT] Twitch commands"));
    }

    @Test
    void helpPrintsAHeaderAndOneEnglishLinePerSubcommand() throws Exception {
        List<String> lines = host.run("/image help").lines().toList();
        assertEquals("[CHAT] Image Overlay commands", lines.getFirst());
        assertEquals(12, lines.size());
        assertTrue(lines.stream().skip(1).allMatch(l -> l.startsWith("[CHAT] - /image ")), lines::toString);
    }

    @Test
    void listShowsTheFilesWithSpacesAsUnderscores() throws Exception {
        assertTrue(host.run("/image list").contains("[CHAT] Images: my_cat.png"));
    }

    @Test
    void renderDrawsTheImageAtTheOriginAndSavesIt() throws Exception {
        host.run("/image render my_cat.png 64 32", "wait 500");
        List<String> frame = host.frame();
        assertTrue(frame.contains("blit imageoverlay:my_cat.png 0 0 64 32 FFFFFFFF"), frame::toString);
        assertFalse(frame.stream().anyMatch(l -> l.startsWith("missing texture")), frame::toString);
        String saved = Files.readString(gameDir.resolve("config/imageoverlay.json"));
        assertTrue(saved.contains("\"name\":\"my cat.png\"") && saved.contains("\"width\":64"), saved);
    }
}
