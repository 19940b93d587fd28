/*
 * Drives the in-game editor through the console host with clicks, drags, key presses and typed
 * text, all in window coordinates. Each test starts from the open toolbar with no image shown,
 * then works through move mode and the gallery, overlay, slideshow, URL and settings screens. It
 * checks draw calls, chat lines, the open screen's name and the two saved JSON files. The host,
 * its files and its loopback server are shared across tests, so the reset before each test is what
 * keeps the tests apart.
 */
package me.marti.imageoverlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Move mode and the toolbar's screens, at 480x270 where the toolbar buttons
 * are 55x12 at y 252: Twitch 6, Settings 65, Folder 124, URL 183, Slideshow 242, Overlays 301,
 * Gallery 360, Quit 419.
 */
class EditorTest {
    @TempDir
    static Path gameDir;
    static Host host;
    static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        Host.png(gameDir.resolve("imageoverlay/cat.png"), 8, 8, 0xFFFF0000);
        Host.png(gameDir.resolve("imageoverlay/dog.png"), 8, 8, 0xFF00FF00);
        Host.png(gameDir.resolve("imageoverlay/overlays/sky.png"), 8, 8, 0xFF0000FF);
        Host.png(gameDir.resolve("www/bird.png"), 8, 8, 0xFF00FFFF);
        // The per-test reset loads this empty preset to clear the HUD.
        Files.createDirectories(gameDir.resolve("config/imageoverlay_presets"));
        Files.writeString(gameDir.resolve("config/imageoverlay_presets/empty.json"), "{\"images\":[]}");
        server = Host.serve(gameDir.resolve("www"));
        host = new Host(gameDir);
        host.run("join");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** No screen open and no image on the HUD, then the toolbar opened with key 79 (O). */
    @BeforeEach
    void toolbar() throws Exception {
        // Escape is sent three times so that screens opened from toolbar screens are closed too;
        // 'screen' prints the open screen's name, and only the last output line is checked.
        host.run("key 256", "key 256", "key 256", "/image preset load empty", "wait 100");
        assertEquals("ImageOverlayScreen", host.run("key 79", "screen").lines().toList().getLast());
    }

    private static JsonArray saved() throws Exception {
        return JsonParser.parseString(Files.readString(gameDir.resolve("config/imageoverlay.json"))).getAsJsonArray();
    }

    private static JsonObject settings() throws Exception {
        return JsonParser.parseString(Files.readString(gameDir.resolve("config/settingsimageoverlay.json"))).getAsJsonObject();
    }

    /** Clicks the middle of the grid cell whose name is drawn as the text. */
    private static void clickCell(String name) throws Exception {
        // A cell is found by its label, and the click lands 20 right and 40 below it.
        int[] at = Host.at(host.frame(), "text \"" + name + "\"");
        host.run("click " + (at[0] + 20) + " " + (at[1] + 40));
    }

    @Test
    void editingWithTheMouseIsSavedAndEscapeLeavesMoveMode() throws Exception {
        // The image spans x 120 to 220 and y 110 to 160; its red cross text sits at 206,116, 14 in
        // from the right edge and 6 down from the top.
        host.run("/image render cat.png 100 50", "wait 300", "/image move cat.png 120 110");
        assertTrue(host.frame().contains("text \"✖\" 206 116 FFFF0000"));
        // The press at 150,125 is inside the image and away from its edges, so the 20,10 drag
        // moves it to 140,120.
        host.run("press 150 125", "drag 170 135", "release 170 135");
        // 238 is two pixels inside the new right edge at 240, so the 20-pixel drag widens the
        // image to 120 while the left edge and height stay, giving 140,120 at 120x50.
        host.run("press 238 130", "drag 258 130", "release 258 130");
        JsonObject cat = saved().get(0).getAsJsonObject();
        assertEquals(List.of(140, 120, 120, 50), List.of(cat.get("x").getAsInt(), cat.get("y").getAsInt(), cat.get("width").getAsInt(), cat.get("height").getAsInt()));
        host.run("hold 342", "press 258 118", "drag 280 160", "release 280 160", "unhold 342");
        // With key 342 held, the corner drag turns the image about its centre 200,145, from
        // atan2(-27,58) ≈ -25.0° to atan2(15,80) ≈ 10.6°, a turn of about 35.6°.
        assertEquals(35.6, saved().get(0).getAsJsonObject().get("rotation").getAsDouble(), 0.1);
        host.run("click 150 140 1", "press 268 130", "drag 268 145", "release 268 145");
        // The right click opens the slider 8 pixels past the right edge at 260; y 145 is halfway
        // down the 50-pixel image that starts at y 120, so alpha is 1 - 25/50 = 0.5.
        assertEquals(0.5, saved().get(0).getAsJsonObject().get("alpha").getAsDouble(), 0.01);
        host.run("hold 342", "click 150 140 1", "unhold 342");
        assertTrue(host.frame().contains("text \"Frontmost\" 160 171 FFFFFFFF"));
        // The same right click with 342 held shows the layer menu instead; choosing Frontmost
        // saves renderLayer 2.
        host.run("click 160 175");
        assertEquals(2, saved().get(0).getAsJsonObject().get("renderLayer").getAsInt());
        List<String> pressed = Arrays.asList(host.run("press 150 140", "frame").split("\n"));
        // The status line shown while the button is pressed reports every earlier edit, with the
        // 35.6° rotation rounded to 36.
        assertTrue(pressed.stream().anyMatch(l -> l.startsWith("text \"cat.png [Position: 140, 120] [Size: 120x50] Rotation: 36° Opacity: 50% Layer: Frontmost\"")), pressed::toString);
        // 249,131 falls near the right edge 260 and the top 120, where the cross is, so the only
        // image is removed and the saved list is left empty.
        host.run("release 150 140", "click 249 131");
        assertEquals(0, saved().size());
        // Escape then leaves move mode and closes the toolbar, so no screen is open.
        assertEquals("none", host.run("key 256", "screen").lines().toList().getLast());
    }

    @Test
    void galleryAddsTheClickedImageAndQuitReturnsToTheToolbar() throws Exception {
        // 380,258 is the middle of the Gallery button, which starts at x 360.
        host.run("click 380 258", "wait 300");
        clickCell("dog.png");
        host.run("wait 300");
        // The gallery image is expected at 50,50 with 200x200, the same place the URL and
        // slideshow tests expect.
        assertTrue(host.frame().contains("blit imageoverlay:dog.png 50 50 200 200 FFFFFFFF"));
        assertEquals("ImageOverlayScreen", host.run("click 380 258", "click 440 258", "screen").lines().toList().getLast());
    }

    @Test
    void overlaysGridAddsTheOverlayFullScreen() throws Exception {
        // This is the middle of the Overlays button, which starts at x 301.
        host.run("click 320 258", "wait 300");
        clickCell("sky.png");
        host.run("wait 300");
        assertTrue(host.frame().contains("blit imageoverlay:overlays_sky.png 0 0 480 270 FFFFFFFF"));
    }

    @Test
    void slideshowFormRefusesABadCountThenMakesAManualSlideshowSteppedByKeys() throws Exception {
        // The Slideshow button starts at x 242; a count of 0 is then refused.
        host.run("click 260 258", "click 200 120", "type 0");
        assertTrue(host.run("click 410 130").contains("[CHAT] Error: Invalid input. Please enter a number for picture count and display duration."));
        // After the error the count field shows its grey hint again, so it was emptied.
        assertTrue(host.frame().contains("text \"1, 2, 3...\" 174 116 FF555555"));
        // 300,120 turns auto off, as the saved autoMode below confirms; 2 sets how many images are
        // picked.
        host.run("click 300 120", "click 200 120", "type 2", "click 410 130", "wait 300");
        clickCell("cat.png");
        clickCell("dog.png");
        assertTrue(host.frame().contains("text \"Select Images (2/2)\" 183 10 FFFFFFFF"));
        host.run("click 380 258", "click 440 258", "wait 200");
        JsonObject slideshow = saved().get(0).getAsJsonObject();
        assertFalse(slideshow.get("autoMode").getAsBoolean());
        // The order of the two picks is read back from the saved list, not assumed from the click
        // order.
        String first = slideshow.get("images").getAsJsonArray().get(0).getAsString();
        String second = slideshow.get("images").getAsJsonArray().get(1).getAsString();
        assertTrue(host.frame().contains("blit imageoverlay:" + first + " 50 50 200 200 FFFFFFFF"));
        // Key 75 moves to the next image and key 74 back to the previous one.
        host.run("key 75");
        assertTrue(host.frame().contains("blit imageoverlay:" + second + " 50 50 200 200 FFFFFFFF"));
        host.run("key 74");
        assertTrue(host.frame().contains("blit imageoverlay:" + first + " 50 50 200 200 FFFFFFFF"));
        // A key held over several ticks is one press: one step, not one a tick.
        String held = host.run("hold 75", "frame", "frame", "unhold 75");
        // Both frames taken during the hold show the second image; a step on every tick would have
        // moved off it.
        assertEquals(2, held.lines().filter(l -> l.equals("blit imageoverlay:" + second + " 50 50 200 200 FFFFFFFF")).count(), held);
    }

    @Test
    void urlFormShowsAnErrorForTextThatIsNoLinkAndLoadsALink() throws Exception {
        host.run("click 200 258", "click 200 130", "type ftp://x", "click 385 135");
        assertTrue(host.frame().contains("text \"Invalid URL. Please enter a valid link.\" 139 150 FFDC0042"));
        host.run("key 259", "key 259", "key 259", "key 259", "key 259", "key 259", "key 259");
        // The download runs over HTTP, so the test waits for the chat line instead of a fixed
        // delay.
        host.await("[CHAT] Image loaded: bird.png", "type http://127.0.0.1:" + server.getAddress().getPort() + "/bird.png", "click 385 135");
        assertTrue(host.frame().contains("blit imageoverlay:bird.png 50 50 200 200 FFFFFFFF"));
    }

    @Test
    void folderButtonWithNoDesktopKeepsTheToolbarOpen() throws Exception {
        // The Folder button starts at x 124; with no desktop available the toolbar is expected to
        // stay open.
        assertEquals("ImageOverlayScreen", host.run("click 150 258", "screen").lines().toList().getLast());
    }

    @Test
    void settingsKeepTheChatToggleTheAlertImagesAndTheAlertPlace() throws Exception {
        // The Settings button starts at x 65; 315,78 turns the chat toggle off.
        host.run("click 90 258", "click 315 78");
        assertFalse(settings().get("enableChatMessages").getAsBoolean());
        // The toggle is turned back on, then 315,100 opens the picker for alert images.
        host.run("click 315 78", "click 315 100", "wait 300");
        clickCell("cat.png");
        // The picker returns to settings, and the pick is saved as tier1Images.
        assertEquals("SettingsScreen", host.run("click 380 258", "screen").lines().toList().getLast());
        assertEquals("[\"cat.png\"]", settings().get("tier1Images").toString());
        host.run("click 315 210", "wait 200");
        // 315,210 shows a 124x24 placeholder centred on the 480x270 window: (480-124)/2 = 178 and
        // (270-24)/2 = 123.
        assertTrue(host.frame().contains("blit imageoverlay:placeholder_image 178 123 124 24 FFFFFFFF"));
        host.run("press 200 130", "drag 220 150", "release 220 150", "key 256");
        JsonObject anchor = settings().getAsJsonObject("twitchAnchor");
        // The press at 200,130 is inside the placeholder, so the 20,20 drag moves it to 198,143 at
        // the same size, and Escape then saves it.
        assertEquals(List.of(198, 143, 124, 24), List.of(anchor.get("x").getAsInt(), anchor.get("y").getAsInt(), anchor.get("width").getAsInt(), anchor.get("height").getAsInt()));
        assertTrue(settings().get("enableChatMessages").getAsBoolean());
        // The placeholder is stored only in the settings file; it is not added to the image list.
        assertNull(CommandsTest.savedEntry(gameDir, "placeholder_image"));
    }
}
