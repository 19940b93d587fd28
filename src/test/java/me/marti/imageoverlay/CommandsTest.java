/*
 * Drives the mod's /image chat commands through one console host that every test shares, after
 * writing three one-colour PNGs: an overlay, a local image and one served over loopback HTTP. Each
 * test sends command lines with Host.run, then checks the draw calls of the next frame, chat
 * lines, files under the game folder and the saved config/imageoverlay.json. The host and its
 * images outlive each test and nothing resets them between tests, so each test stops what it drew
 * and later frames hold only their own images.
 */
package me.marti.imageoverlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /image commands from the console. */
class CommandsTest {
    /**
     * JUnit makes this folder once for the class; the host uses it as its game folder, reading
     * images from it and writing config into it.
     */
    @TempDir
    static Path gameDir;
    static Host host;
    static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        // The overlay sits under imageoverlay/overlays, and the overlay test expects draw calls to
        // name it overlays_sky.png.
        Host.png(gameDir.resolve("imageoverlay/overlays/sky.png"), 8, 8, 0xFF0000FF);
        Host.png(gameDir.resolve("imageoverlay/cat.png"), 8, 8, 0xFFFF0000);
        // dog.png exists only in www, so the URL test can prove the download by the copy that
        // appears under imageoverlay.
        Host.png(gameDir.resolve("www/dog.png"), 8, 8, 0xFF00FF00);
        server = Host.serve(gameDir.resolve("www"));
        host = new Host(gameDir);
        host.run("join");
    }

    @AfterAll
    static void stop() {
        // Stopping with no delay frees the loopback port; the host thread is a daemon and ends
        // with the JVM.
        server.stop(0);
    }

    private static String url(String file) {
        // The URL is passed wrapped in double quotes, the form the url commands in these tests
        // use; the port is the free one that serve was given.
        return "\"http://127.0.0.1:" + server.getAddress().getPort() + "/" + file + "\"";
    }

    private static String saved() throws Exception {
        return Files.readString(gameDir.resolve("config/imageoverlay.json"));
    }

    @Test
    void urlDownloadsAndDrawsTheImageAndAFailingUrlSaysSo() throws Exception {
        // The 800 ms wait gives the download time to finish before the frame is taken; the
        // trailing 30 20 show up as the blit's width and height, placed at 0 0.
        host.run("/image url " + url("dog.png") + " 30 20", "wait 800");
        assertTrue(Files.exists(gameDir.resolve("imageoverlay/dog.png")));
        assertTrue(host.frame().contains("blit imageoverlay:dog.png 0 0 30 20 FFFFFFFF"));
        // nothing.png is absent from www, so serve answers 404, and the test waits up to 20 s for
        // the chat failure line instead of a fixed delay.
        host.await("[CHAT] Failed to download the image from that URL.", "/image url " + url("nothing.png") + " 30 20");
    }

    @Test
    void overlayCoversTheWindowUntilStopped() throws Exception {
        // The overlay is named by its bare file name, yet it is drawn stretched over the whole
        // 480x270 window.
        host.run("/image overlay render sky.png", "wait 500");
        assertTrue(host.frame().contains("blit imageoverlay:overlays_sky.png 0 0 480 270 FFFFFFFF"));
        host.run("/image overlay stop sky.png");
        assertFalse(host.frame().stream().anyMatch(l -> l.contains("overlays_sky")));
        assertFalse(saved().contains("overlays/sky.png"));
    }

    @Test
    void moveResizeAndStopChangeTheImageAndSaveIt() throws Exception {
        // Each field keeps its last edit: render sets 64x32, move sets the corner to 100,50, and
        // resize changes only the size, to 40x20.
        host.run("/image render cat.png 64 32", "wait 500", "/image move cat.png 100 50", "/image resize cat.png 40 20");
        assertTrue(host.frame().contains("blit imageoverlay:cat.png 100 50 40 20 FFFFFFFF"));
        JsonObject cat = savedEntry(gameDir, "cat.png");
        assertEquals(List.of(100, 50, 40, 20), List.of(cat.get("x").getAsInt(), cat.get("y").getAsInt(), cat.get("width").getAsInt(), cat.get("height").getAsInt()));
        // The window keeps the moved place in proportion: half the size, half the coordinates.
        host.run("resize 240 135");
        assertTrue(host.frame().contains("blit imageoverlay:cat.png 50 25 20 10 FFFFFFFF"));
        // The window goes back to 480x270 before the stop, so the other tests still draw at full
        // size.
        host.run("resize 480 270", "/image stop cat.png");
        assertFalse(host.frame().stream().anyMatch(l -> l.contains("imageoverlay:cat.png")));
        assertFalse(saved().contains("cat.png"));
    }

    @Test
    void presetsSaveListLoadAndDelete() throws Exception {
        Path presets = gameDir.resolve("config/imageoverlay_presets");
        // This is asserted exactly, so it relies on no other test having saved a preset into this
        // shared folder.
        assertEquals("[CHAT] No presets found.\n", host.run("/image preset list"));
        host.run("/image render cat.png 64 32", "wait 500", "/image move cat.png 10 20");
        assertTrue(host.run("/image preset save scene").contains("[CHAT] Preset 'scene' saved."));
        assertTrue(Files.exists(presets.resolve("scene.json")));
        assertEquals("[CHAT] Saved presets:\n[CHAT] - scene\n", host.run("/image preset list"));
        // The image is stopped first, so only the loaded preset can bring cat.png back at the
        // saved 10,20 and 64x32.
        host.run("/image stop cat.png");
        assertTrue(host.run("/image preset load scene", "wait 500").contains("[CHAT] Preset 'scene' loaded."));
        assertTrue(host.frame().contains("blit imageoverlay:cat.png 10 20 64 32 FFFFFFFF"));
        assertTrue(host.run("/image preset load other").contains("[CHAT] Preset 'other' not found."));
        assertTrue(host.run("/image preset delete scene").contains("[CHAT] Preset 'scene' deleted."));
        assertFalse(Files.exists(presets.resolve("scene.json")));
        // Deleting a second time shows that a missing preset gets the same 'not found' reply that
        // loading one does.
        assertTrue(host.run("/image preset delete scene").contains("[CHAT] Preset 'scene' not found."));
        host.run("/image stop cat.png");
        // A GIF comes back on the layer its preset saved: frontmost, drawn after the hotbar.
        Host.gif(gameDir.resolve("imageoverlay/anim.gif"), new int[]{0xFF0000, 0x00FF00}, new int[]{30, 30});
        // The preset is written by hand, with sizes relative to the window and no position, to
        // check that renderLayer is read back.
        Files.writeString(presets.resolve("gif.json"), "{\"images\":[{\"name\":\"anim.gif\",\"relWidth\":0.1,\"relHeight\":0.1,\"renderLayer\":2}]}");
        host.run("/image preset load gif", "wait 500");
        List<String> frame = host.frame();
        // The fill call must come before the GIF's draw call in the frame's order; on failure the
        // whole frame is printed.
        assertTrue(HudTest.indexOf(frame, "fill 149 248 331 270") < HudTest.indexOf(frame, "anim.gif"), frame::toString);
        host.run("/image stop anim.gif");
    }

    /** The saved entry of the named image, or null. */
    static JsonObject savedEntry(Path gameDir, String name) throws Exception {
        // The file is read again on each call, so it reflects the mod's latest save; entries
        // without a name are skipped and the first match wins.
        for (var entry : JsonParser.parseString(Files.readString(gameDir.resolve("config/imageoverlay.json"))).getAsJsonArray()) {
            JsonObject image = entry.getAsJsonObject();
            if (image.has("name") && image.get("name").getAsString().equals(name)) return image;
        }
        return null;
    }
}
