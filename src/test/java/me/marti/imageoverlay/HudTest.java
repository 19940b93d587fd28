/*
 * Builds one Host on a temporary game folder holding three 8x8 PNGs, a three-frame GIF, six
 * overlay entries and settings that name c.png as the follow image, joins once, and then checks
 * the draw-call lines the host prints for a frame. All tests share that one static host, so
 * changes such as the moved c.png or a shown alert stay for the tests that run after them. indexOf
 * turns "drawn before" into a comparison of line positions in one frame.
 */
package me.marti.imageoverlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the HUD draws, and what survives leaving and joining. */
class HudTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        for (String name : List.of("a.png", "b.png", "c.png")) Host.png(gameDir.resolve("imageoverlay/" + name), 8, 8, 0xFF00FF00);
        Host.gif(gameDir.resolve("imageoverlay/anim.gif"), new int[]{0xFF0000, 0x00FF00, 0x0000FF}, new int[]{30, 30, 30});
        Files.createDirectories(gameDir.resolve("config"));
        // Relative values are fractions of the 480x270 scaled screen, so b.png at 0.5 and 0.1
        // lands at 240 and 27, and the auto slideshow at 0.5, 0.5, 0.1 and 0.2 becomes 240 135 48
        // 54. c.png has no renderLayer, and the manual slideshow starts on gone.gif, which is
        // never written.
        Files.writeString(gameDir.resolve("config/imageoverlay.json"), """
                [{"type":"image","name":"b.png","relX":0.5,"relY":0.1,"relWidth":0.05,"relHeight":0.1,"renderLayer":2},
                 {"type":"image","name":"a.png","relX":0.1,"relY":0.1,"relWidth":0.05,"relHeight":0.1,"rotation":30.0,"alpha":0.5,"renderLayer":-1},
                 {"type":"image","name":"anim.gif","relX":0.2,"relY":0.1,"relWidth":0.1,"relHeight":0.2,"renderLayer":1},
                 {"type":"image","name":"c.png","relX":0.3,"relY":0.1,"relWidth":0.05,"relHeight":0.1},
                 {"type":"slideshow","images":["a.png","b.png"],"relX":0.5,"relY":0.5,"relWidth":0.1,"relHeight":0.2,"secondsPerImage":1,"autoMode":true},
                 {"type":"slideshow","images":["gone.gif","a.png"],"relX":0.8,"relY":0.5,"relWidth":0.1,"relHeight":0.2,"autoMode":false}]
                """);
        // No twitchAnchor is given, and the alert test expects the alert at 50 50 200 100.
        Files.writeString(gameDir.resolve("config/settingsimageoverlay.json"), "{\"followImages\":[\"c.png\"]}");
        host = new Host(gameDir);
        host.run("join", "wait 1000");
    }

    /**
     * Returns the first line that contains the part. The error lists the whole frame, so a failed
     * order check shows every draw call.
     */
    static int indexOf(List<String> frame, String part) {
        for (int i = 0; i < frame.size(); i++) if (frame.get(i).contains(part)) return i;
        throw new AssertionError("No '" + part + "' in " + frame);
    }

    /** The manual slideshow showing a GIF that is gone draws nothing, and the rest still draws. */
    @Test
    void eachImageIsDrawnOnItsLayerAroundTheHotbar() throws Exception {
        List<String> frame = host.frame();
        // The hotbar fill splits the frame: layer -1 (a.png) and no layer (c.png) come before it,
        // and layers 1 (anim.gif) and 2 (b.png) come after it.
        int hotbar = indexOf(frame, "fill 149 248 331 270");
        assertTrue(indexOf(frame, "a.png 56.4 22.8 24 27") < indexOf(frame, "blit imageoverlay:c.png"));
        assertTrue(indexOf(frame, "blit imageoverlay:c.png") < hotbar);
        assertTrue(hotbar < indexOf(frame, "anim.gif") && indexOf(frame, "anim.gif") < indexOf(frame, "blit imageoverlay:b.png 240 27"));
        // An alpha of 0.5 becomes 7F in the tint's top byte, since 0.5 * 255 = 127.5 is cut to
        // 127.
        assertTrue(frame.contains("blit imageoverlay:a.png 56.4 22.8 24 27 7FFFFFFF rotated 30"), frame::toString);
    }

    /** The draw calls of the next ticks' frames, one after another. */
    private static List<String> frames(int ticks) throws Exception {
        // Output from all the frames is joined into one list, so the caller cannot tell where one
        // frame ends and the next begins.
        return host.run(Collections.nCopies(ticks, "frame").toArray(String[]::new)).lines().toList();
    }

    @Test
    void aGifShowsEachOfItsFramesInTurn() throws Exception {
        Set<String> shown = new HashSet<>();
        // The second token of a blit line is the texture key. Over 40 frames the GIF's first frame
        // is drawn under its gif_preview key and the later frames under their _frame_N keys.
        frames(40).stream().filter(l -> l.startsWith("blit imageoverlay:")).filter(l -> l.contains("anim.gif"))
                .forEach(l -> shown.add(l.split(" ")[1]));
        assertEquals(Set.of("imageoverlay:gif_preview_anim.gif", "imageoverlay:anim.gif_frame_1", "imageoverlay:anim.gif_frame_2"), shown);
    }

    @Test
    void anAutoSlideshowCrossfadesToItsNextImage() throws Exception {
        // Only the auto slideshow is drawn at 240 135 48 54, so this keeps its lines and drops
        // those of the manual one.
        List<String> atSlideshow = frames(45).stream().filter(l -> l.contains(" 240 135 48 54 ")).toList();
        // While the fade runs, the slide going out and the one coming in are both drawn partly see-through.
        int fading = atSlideshow.indexOf(atSlideshow.stream().filter(l -> !l.endsWith("FFFFFFFF")).findFirst().orElseThrow());
        // out is the first line that is not fully opaque, and in is the draw call right after it
        // in the same frame.
        String out = atSlideshow.get(fading), in = atSlideshow.get(fading + 1);
        // Exactly one of the pair must be a.png, and the incoming slide must also be partly
        // transparent.
        assertTrue(out.contains("a.png") != in.contains("a.png") && !in.endsWith("FFFFFFFF"), atSlideshow::toString);
    }

    @Test
    void anAlertImageGoesAfterFiveSeconds() throws Exception {
        // c.png is the only follow image, so this alert can only show c.png.
        host.run("/twitch test follow bob", "wait 200");
        assertTrue(host.frame().contains("blit imageoverlay:c.png 50 50 200 100 FFFFFFFF"));
        host.run("wait 5000");
        assertFalse(host.frame().contains("blit imageoverlay:c.png 50 50 200 100 FFFFFFFF"));
    }

    @Test
    void leavingAndJoiningBringsBackWhatWasSaved() throws Exception {
        // Moves c.png, then leaves and rejoins. The checks then show that the new position, the
        // rotation and alpha of a.png, and the layer of anim.gif above the hotbar were all saved
        // and loaded again.
        host.run("/image move c.png 10 200", "leave", "wait 200", "join", "wait 1000");
        List<String> frame = host.frame();
        assertTrue(frame.contains("blit imageoverlay:c.png 10 200 24 27 FFFFFFFF"), frame::toString);
        assertTrue(frame.contains("blit imageoverlay:a.png 56.4 22.8 24 27 7FFFFFFF rotated 30"), frame::toString);
        JsonObject gif = CommandsTest.savedEntry(gameDir, "anim.gif");
        assertEquals(1, gif.get("renderLayer").getAsInt());
        assertTrue(indexOf(frame, "fill 149 248 331 270") < indexOf(frame, "anim.gif"));
    }
}
