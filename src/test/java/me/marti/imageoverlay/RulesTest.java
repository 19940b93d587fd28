/*
 * Calls mod classes directly, without a Host, after building a Minecraft client on a temporary
 * folder. It checks how names become texture keys, how GIF frame metadata is read, and how a
 * slideshow moves on. Elapsed time is faked by moving lastSlideshowChange back instead of
 * sleeping.
 */
package me.marti.imageoverlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.metadata.IIOMetadataNode;

import me.marti.imageoverlay.client.manager.ImageManager;
import me.marti.imageoverlay.client.renderer.RenderedImage;
import me.marti.imageoverlay.util.GifUtil;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the commands and the HUD rest on. */
class RulesTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void client() {
        new Minecraft(gameDir.toFile(), System.out);
    }

    @Test
    void namesBecomeTextureKeysWithFoldersAndSpacesAsUnderscores() {
        // The name is lowercased, and the slash and the double space each become a single
        // underscore: "Overlays/My  Pic.png" gives "overlays_my_pic.png".
        assertEquals("overlays_my_pic.png", ImageManager.normalizeKey("Overlays/My  Pic.png"));
        assertEquals("a_b.gif", ImageManager.normalizeKey("a\\b.gif"));
        assertEquals("", ImageManager.normalizeKey(null));
    }

    /**
     * Builds the tree that ImageIO's GIF reader returns for one frame: a position and size of 3,4
     * 5x6, plus a delay and a disposal name.
     */
    private static IIOMetadataNode gifFrame(String delay, String disposal) {
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_gif_image_1.0");
        IIOMetadataNode descriptor = new IIOMetadataNode("ImageDescriptor");
        descriptor.setAttribute("imageLeftPosition", "3");
        descriptor.setAttribute("imageTopPosition", "4");
        descriptor.setAttribute("imageWidth", "5");
        descriptor.setAttribute("imageHeight", "6");
        IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
        control.setAttribute("delayTime", delay);
        control.setAttribute("disposalMethod", disposal);
        root.appendChild(descriptor);
        root.appendChild(control);
        return root;
    }

    @Test
    void gifFramesGiveTheirDelayInMillisecondsDisposalAndArea() {
        // The GIF delay is counted in hundredths of a second, so 7 gives 70 ms. A delay of 0 falls
        // back to 100 ms.
        assertEquals(70, GifUtil.getDelay(gifFrame("7", "none")));
        assertEquals(100, GifUtil.getDelay(gifFrame("0", "none")));
        // The four ImageIO disposal names map to 0 through 3, in the order in which the GIF format
        // numbers them.
        assertEquals(0, GifUtil.getDisposal(gifFrame("7", "none")));
        assertEquals(1, GifUtil.getDisposal(gifFrame("7", "doNotDispose")));
        assertEquals(2, GifUtil.getDisposal(gifFrame("7", "restoreToBackgroundColor")));
        assertEquals(3, GifUtil.getDisposal(gifFrame("7", "restoreToPrevious")));
        assertEquals(new Rectangle(3, 4, 5, 6), GifUtil.getFrameArea(gifFrame("7", "none")));
    }

    @Test
    void anAutoSlideshowShowsThenFadesThenMovesOn() {
        RenderedImage slideshow = new RenderedImage(List.of("a.png", "b.png"), 0, 0, 10, 10, 2, true, false);
        slideshow.updateSlideshow();
        assertFalse(slideshow.isSlideshowFadingOut);
        // Moving the last change 2000 ms back starts the fade while the slide is still a.png.
        slideshow.lastSlideshowChange -= 2000;
        slideshow.updateSlideshow();
        assertTrue(slideshow.isSlideshowFadingOut);
        assertEquals("a.png", slideshow.getCurrentSlideshowImageName());
        // One more second ends the fade and moves the slide on to b.png.
        slideshow.lastSlideshowChange -= 1000;
        slideshow.updateSlideshow();
        assertFalse(slideshow.isSlideshowFadingOut);
        assertEquals("b.png", slideshow.getCurrentSlideshowImageName());
    }

    @Test
    void aManualSlideshowStepsOnlyByKeyAndWrapsAround() {
        ImageManager manager = new ImageManager();
        RenderedImage manual = new RenderedImage(List.of("a.png", "b.png", "c.png"), 0, 0, 10, 10, 1, false, false);
        RenderedImage auto = new RenderedImage(List.of("a.png", "b.png"), 0, 0, 10, 10, 1, true, false);
        manager.activeImages.addAll(List.of(manual, auto));
        // Five seconds pass, yet the manual slideshow stays on index 0.
        manual.lastSlideshowChange -= 5000;
        manual.updateSlideshow();
        assertEquals(0, manual.currentSlideshowIndex);
        // Stepping back from index 0 of three wraps to 2, and stepping forward from 2 wraps to 0.
        // The auto slideshow in the same list stays on 0, so the key moves only manual slideshows.
        manager.manualAdvanceSlideshow(-1);
        assertEquals(2, manual.currentSlideshowIndex);
        manager.manualAdvanceSlideshow(1);
        assertEquals(0, manual.currentSlideshowIndex);
        assertEquals(0, auto.currentSlideshowIndex);
    }
}
