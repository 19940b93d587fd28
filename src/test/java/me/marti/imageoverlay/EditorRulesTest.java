/*
 * Calls ImageManager and two screens directly, without the console host, on an in-process client
 * whose chat goes to a byte buffer. All tests share one manager in move mode; each test clears its
 * image list and the chat buffer, places images by hand, sets the cursor with updateCursorPosition
 * and replays press, drag and release calls. Results are read from the images' fields, the
 * manager's list, the saved config file and the screens' recorded draw calls.
 */
package me.marti.imageoverlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.marti.imageoverlay.client.manager.ImageManager;
import me.marti.imageoverlay.client.renderer.RenderedImage;
import me.marti.imageoverlay.client.screen.ImageCountInputScreen;
import me.marti.imageoverlay.client.screen.ImageListScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hit tests, maths and checks the editor and its screens rest on. */
class EditorRulesTest {
    @TempDir
    static Path gameDir;
    /**
     * Chat is written here instead of to a console, so tests can search it for chat lines; clear
     * empties it before each test.
     */
    static final ByteArrayOutputStream chat = new ByteArrayOutputStream();
    static Minecraft client;
    static ImageManager manager;

    @BeforeAll
    static void client() throws Exception {
        client = new Minecraft(gameDir.toFile(), new PrintStream(chat, true, StandardCharsets.UTF_8));
        client.level = new ClientLevel();
        client.player = new LocalPlayer();
        Host.png(gameDir.resolve("imageoverlay/a.png"), 8, 8, 0xFFFF0000);
        Host.png(gameDir.resolve("imageoverlay/b.png"), 8, 8, 0xFF00FF00);
        manager = new ImageManager();
        // Move mode is toggled here once and nowhere else, so it stays in the same state for every
        // test.
        manager.toggleMoveMode();
    }

    @BeforeEach
    void clear() {
        // Clearing the public list resets the images directly; the saved file is left as the last
        // test wrote it.
        manager.activeImages.clear();
        chat.reset();
    }

    private static RenderedImage image(String name, int x, int y, int width, int height) {
        // Images are appended in call order, and the topmost test relies on a later image lying
        // above an earlier one.
        RenderedImage image = new RenderedImage(name, null, x, y, width, height, false);
        manager.activeImages.add(image);
        return image;
    }

    private static void at(int x, int y) {
        // The click, drag and release calls take no coordinates, so each one acts at the last
        // position set here.
        manager.updateCursorPosition(x, y);
    }

    @Test
    void edgeDragsResizeFromTheSnapshotAndStopAtTenPixels() {
        RenderedImage image = image("a.png", 50, 50, 100, 100);
        // 52,52 is two pixels inside the top-left corner, so the press grabs both the left and the
        // top edge.
        at(52, 52);
        manager.handleMouseClick();
        at(62, 72);
        manager.handleDrag();
        // The cursor moved 10 right and 20 down: x is 50+10 = 60, y is 50+20 = 70, width is 100-10
        // = 90 and height is 100-20 = 80, so the right and bottom edges stay where they were.
        assertEquals(List.of(60, 70, 90, 80), List.of(image.x, image.y, image.width, image.height));
        at(300, 100);
        manager.handleDrag();
        // Measured from the size at the press, width would be 100-248, below zero; instead it
        // stops at 10, and x is the fixed right edge 150 minus 10, which is 140.
        assertEquals(List.of(140, 10), List.of(image.x, image.width));
        // Release ends the drag, so the next test starts with nothing grabbed.
        manager.handleMouseRelease();
    }

    @Test
    void theTopmostImageTakesTheClickAndTheInsideMovesIt() {
        RenderedImage below = image("a.png", 0, 0, 100, 100);
        RenderedImage above = image("b.png", 50, 50, 100, 100);
        // 75,75 lies inside both images; b.png, added last, is expected to take the click.
        at(75, 75);
        manager.handleMouseClick();
        at(85, 95);
        manager.handleDrag();
        manager.handleMouseRelease();
        // The drag moved 10 right and 20 down, so only the upper image went from 50,50 to 60,70.
        assertEquals(List.of(0, 0, 60, 70), List.of(below.x, below.y, above.x, above.y));
    }

    @Test
    void theSliderBesideTheImageSetsTransparencyTopToBottom() {
        RenderedImage image = image("a.png", 50, 50, 100, 100);
        at(100, 100);
        // The right click opens the slider, whose column is 8 pixels right of the image's right
        // edge at 150.
        manager.handleRightClick();
        at(158, 75);
        manager.handleMouseClick();
        // y 75 is a quarter of the way down the 100-pixel image that starts at y 50, so alpha is 1
        // - 25/100 = 0.75.
        manager.handleDrag();
        assertEquals(0.75f, image.alpha, 0.001f);
        at(170, 150);
        manager.handleDrag();
        // At x 170 the cursor is off the slider's column, and the test expects alpha to stay the
        // same there.
        assertEquals(0.75f, image.alpha, 0.001f);
        at(158, 150);
        manager.handleDrag();
        // Back on the column, at the image's bottom edge y 150, alpha reaches 0.
        assertEquals(0f, image.alpha, 0.001f);
        manager.handleMouseRelease();
    }

    @Test
    void theCrossRemovesEveryPlainCopyOfThatImageButNoSlideshow() throws Exception {
        image("a.png", 0, 0, 100, 100);
        image("a.png", 200, 0, 100, 100);
        // This slideshow also lists a.png, and the cross must leave it in place.
        RenderedImage slideshow = new RenderedImage(List.of("a.png", "b.png"), 0, 150, 100, 100, 4, true, false);
        manager.activeImages.add(slideshow);
        // 89,10 is near the first copy's top-right corner, where its cross is drawn.
        at(89, 10);
        manager.handleMouseClick();
        // The copy at 200,0 was never clicked, yet it is gone too, while the slideshow stays.
        assertEquals(List.of(slideshow), manager.activeImages);
        // What is saved is what is left: the slideshow, and no plain copy of a.png.
        String saved = Files.readString(gameDir.resolve("config/imageoverlay.json"));
        assertTrue(saved.contains("\"slideshow\"") && !saved.contains("\"name\":\"a.png\""), saved);
    }

    @Test
    void anImageListRefusesMoreThanItsLimit() {
        // The '(1/1)' title asserted below shows that this list allows one image.
        ImageListScreen screen = new ImageListScreen(null, manager, 1, false, 4, true);
        // The screen is sized to 480x270 so the grid and title land at the coordinates asserted
        // below.
        screen.init(480, 270);
        List<String> calls = new ArrayList<>();
        screen.extractRenderState(new GuiGraphicsExtractor(calls), 0, 0, 0);
        for (String name : List.of("a.png", "b.png")) {
            // Host.at gives the label's x and y; the click lands 10 right and 40 below it, inside
            // the cell.
            int[] cell = Host.at(calls, "text \"" + name + "\"");
            screen.mouseClicked(new MouseButtonEvent(cell[0] + 10, cell[1] + 40, 0), false);
        }
        calls.clear();
        // Drawing again records the title after both clicks: only the first pick counted, and the
        // second produced the limit message.
        screen.extractRenderState(new GuiGraphicsExtractor(calls), 0, 0, 0);
        assertTrue(calls.contains("text \"Select Images (1/1)\" 183 10 FFFFFFFF"), calls::toString);
        assertTrue(chat.toString(StandardCharsets.UTF_8).contains("[CHAT] Image limit reached (1)."));
    }

    @Test
    void theCountFormReadsTheDurationOnlyWhenAutoIsOnAndAnEmptyOneIsTheDefault() {
        ImageCountInputScreen form = new ImageCountInputScreen(null, manager);
        client.gui.setScreen(form);
        // 200,120 is the count field that EditorTest types into, 200,150 the second field, and
        // 410,130 the submit point.
        form.mouseClicked(new MouseButtonEvent(200, 120, 0), false);
        "3".chars().forEach(c -> form.charTyped((char) c));
        form.mouseClicked(new MouseButtonEvent(200, 150, 0), false);
        "-5".chars().forEach(c -> form.charTyped((char) c));
        form.mouseClicked(new MouseButtonEvent(410, 130, 0), false);
        // Auto starts on here, so the negative duration is read and refused.
        assertTrue(chat.toString(StandardCharsets.UTF_8).contains("Error: Invalid input."));
        // Auto on with the duration left empty, as its hint says: the 4 s default, no error.
        form.mouseClicked(new MouseButtonEvent(200, 120, 0), false);
        "3".chars().forEach(c -> form.charTyped((char) c));
        form.mouseClicked(new MouseButtonEvent(410, 130, 0), false);
        assertInstanceOf(ImageListScreen.class, client.gui.screen());
        // The successful submit replaced the form with the image list, so it is opened again.
        client.gui.setScreen(form);
        // 300,120 is the point EditorTest clicks before making a slideshow whose saved autoMode is
        // false; with auto off, the -5 typed below is not read.
        form.mouseClicked(new MouseButtonEvent(300, 120, 0), false);
        form.mouseClicked(new MouseButtonEvent(200, 120, 0), false);
        "3".chars().forEach(c -> form.charTyped((char) c));
        form.mouseClicked(new MouseButtonEvent(200, 150, 0), false);
        "-5".chars().forEach(c -> form.charTyped((char) c));
        form.mouseClicked(new MouseButtonEvent(410, 130, 0), false);
        assertInstanceOf(ImageListScreen.class, client.gui.screen());
    }
}
