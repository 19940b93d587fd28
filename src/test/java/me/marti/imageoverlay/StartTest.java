/*
 * Builds one Host on a folder with images whose names hold a space, capitals or parentheses, plus
 * a GIF, and joins once. It then checks what startup creates, which keys get registered, and how
 * /image help, list and render treat those names. The tests share the host, so the last test stops
 * the images it renders.
 */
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

/** The host loads the mod and its first commands run. */
class StartTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        Host.png(gameDir.resolve("imageoverlay/my cat.png"), 8, 4, 0xFFFF0000);
        Host.png(gameDir.resolve("imageoverlay/My_Dog.png"), 8, 4, 0xFF00FF00);
        Host.png(gameDir.resolve("imageoverlay/dog (1).png"), 8, 4, 0xFF0000FF);
        Host.gif(gameDir.resolve("imageoverlay/wave (1).gif"), new int[]{0xFF0000, 0x00FF00}, new int[]{30, 30});
        host = new Host(gameDir);
        host.run("join");
    }

    @Test
    void startMakesTheFilesKeyMappingsAndCommands() throws Exception {
        // The settings file exists even though this test never writes it.
        assertTrue(Files.isRegularFile(gameDir.resolve("config/settingsimageoverlay.json")));
        for (String folder : List.of("imageoverlay", "imageoverlay/overlays", "imageoverlay/twitch")) {
            assertTrue(Files.isDirectory(gameDir.resolve(folder)), folder);
        }
        // Exactly three key mappings are registered, with these key codes in this order.
        assertEquals(List.of(79, 74, 75), KeyMapping.ALL.stream().map(KeyMapping::getKey).toList());
        assertTrue(host.run("/twitch help").contains("[CHAT] Twitch commands"));
    }

    @Test
    void helpPrintsAHeaderAndOneEnglishLinePerSubcommand() throws Exception {
        List<String> lines = host.run("/image help").lines().toList();
        assertEquals("[CHAT] Image Overlay commands", lines.getFirst());
        // One header line plus eleven subcommand lines.
        assertEquals(12, lines.size());
        assertTrue(lines.stream().skip(1).allMatch(l -> l.startsWith("[CHAT] - /image ")), lines::toString);
    }

    @Test
    void listShowsTheFilesWithSpacesAsUnderscores() throws Exception {
        String list = host.run("/image list");
        assertTrue(list.startsWith("[CHAT] Images: ") && list.contains("my_cat.png") && !list.contains("my cat.png"), list);
    }

    @Test
    void renderDrawsTheImageAtTheOriginAndSavesIt() throws Exception {
        // The listed name with an underscore is drawn at 0 0 with the given size and an opaque
        // white tint. The saved entry keeps the file's own name with its space.
        host.run("/image render my_cat.png 64 32", "wait 500");
        List<String> frame = host.frame();
        assertTrue(frame.contains("blit imageoverlay:my_cat.png 0 0 64 32 FFFFFFFF"), frame::toString);
        assertFalse(frame.stream().anyMatch(l -> l.startsWith("missing texture")), frame::toString);
        String saved = Files.readString(gameDir.resolve("config/imageoverlay.json"));
        assertTrue(saved.contains("\"name\":\"my cat.png\"") && saved.contains("\"width\":64"), saved);
    }

    @Test
    void renderFindsAListedNameWithUnderscoresAndNamesWithParentheses() throws Exception {
        // The names with a space and parentheses are quoted, because an unquoted word allows only
        // letters, digits and _ - . +.
        host.run("/image render My_Dog.png 16 16", "/image render \"dog (1).png\" 20 20", "/image render \"wave (1).gif\" 24 24", "wait 500");
        List<String> frame = host.frame();
        assertTrue(frame.contains("blit imageoverlay:my_dog.png 0 0 16 16 FFFFFFFF"), frame::toString);
        // "dog (1).png" becomes the key dog_1_.png.
        assertTrue(frame.contains("blit imageoverlay:dog_1_.png 0 0 20 20 FFFFFFFF"), frame::toString);
        // A pattern is used because the GIF's key has more text around the name, such as a frame
        // suffix.
        assertTrue(frame.stream().anyMatch(l -> l.matches("blit imageoverlay:\\S*wave__1_\\.gif\\S* 0 0 24 24 FFFFFFFF")), frame::toString);
        // Saved under the file's own name, so it is found again after a restart.
        String saved = Files.readString(gameDir.resolve("config/imageoverlay.json"));
        assertTrue(saved.contains("\"name\":\"My_Dog.png\""), saved);
        // Stops the images so that later tests on the shared host do not see them.
        host.run("/image stop My_Dog.png", "/image stop \"dog (1).png\"", "/image stop \"wave (1).gif\"");
    }
}
