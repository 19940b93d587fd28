/*
 * Draws a row of five textured buttons in the bottom-right corner over the images that
 * ImageManager renders, and sends mouse and key input either to those buttons or to ImageManager.
 * getButtonCoordinates recomputes button positions from the current window size on every render
 * and every click, so drawing and hit-testing stay aligned. A left click outside the buttons
 * starts a press, and later drag and release events are forwarded to ImageManager only while
 * initialMousePressed is set. Move mode is switched off when the screen is built and toggled again
 * when the user leaves through the quit button or Escape.
 */
package me.marti.imageoverlay.client;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class ImageOverlayScreen extends class_437 {
    private final ImageManager imageManager;
    private final class_310 client;
    /**
     * Set only by a left click that went to ImageManager rather than to a button. It gates drag
     * and release forwarding, so a press that began on a button is never passed on as a drag.
     */
    private boolean initialMousePressed = false;
    /**
     * Button size and layout spacing. Both getButtonCoordinates and isMouseInsideRectangle use
     * these, so changing one value moves drawing and hit-testing together.
     */
    private static final int RECT_WIDTH = 50;
    private static final int RECT_HEIGHT = 20;
    private static final int SPACING = 5;
    private static final int MARGIN = 10;

    private static final class_2960 GALLERY_TEXTURE = class_2960.method_60655("imageoverlay", "textures/gallery.png");
    private static final class_2960 QUIT_TEXTURE = class_2960.method_60655("imageoverlay", "textures/quit.png");
    private static final class_2960 ADDPIC_TEXTURE = class_2960.method_60655("imageoverlay", "textures/slides.png");
    private static final class_2960 FOLDER_TEXTURE = class_2960.method_60655("imageoverlay", "textures/folder.png");
    private static final class_2960 OVERLAYS_TEXTURE = class_2960.method_60655("imageoverlay", "textures/overlay.png");
    private static final Logger LOGGER = LoggerFactory.getLogger(ImageOverlayScreen.class);

    public ImageOverlayScreen(ImageManager imageManager) {
        super(class_2561.method_43470("Image Overlay"));
        this.imageManager = imageManager;
        this.client = class_310.method_1551();

        //Disable move mode when opening the ImageOverlayScreen
        if (imageManager.isInMoveMode()) {
            LOGGER.debug("Disabling move mode when opening ImageOverlayScreen");
            // Because this toggles rather than sets, it is called only when move mode is on. The
            // quit and Escape paths toggle once more on the way out.
            imageManager.toggleMoveMode();
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Clears an option flag on the client; the log line reports this as forcing the HUD
        // visible.
        client.field_1690.field_1842 = false;
        LOGGER.info("ImageOverlayScreen initialized (HUD forced visible)");
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // The fill colour has zero alpha, so this background pass leaves whatever is behind the
        // screen visible.
        context.method_25294(0, 0, field_22789, field_22790, 0x00000000);
    }

    /**
     * Buttons step left by RECT_WIDTH + SPACING = 55. For a 400x240 window: quit 340, gallery 285,
     * overlays 230, addPic 175, folder 120, and startY 210. Callers read the values by array
     * position in the order folder, addPic, overlays, gallery, quit, then Y.
     */
    private int[] getButtonCoordinates() {

        int screenWidth = client.method_22683().method_4486();
        int screenHeight = client.method_22683().method_4502();

        int quitStartX = screenWidth - RECT_WIDTH - MARGIN;
        int galleryStartX = screenWidth - (RECT_WIDTH * 2 + SPACING) - MARGIN;
        int overlaysStartX = screenWidth - (RECT_WIDTH * 3 + SPACING * 2) - MARGIN;
        int addPicStartX = screenWidth - (RECT_WIDTH * 4 + SPACING * 3) - MARGIN;
        int folderStartX = screenWidth - (RECT_WIDTH * 5 + SPACING * 4) - MARGIN;
        int startY = screenHeight - RECT_HEIGHT - MARGIN;

        return new int[] {folderStartX, addPicStartX, overlaysStartX, galleryStartX, quitStartX, startY};
    }

    @Override
    public void method_25394(class_332 drawContext, int mouseX, int mouseY, float delta) {
        // Images are drawn first so that the buttons end up on top of them.
        this.imageManager.renderScreenImages(drawContext);

        int[] coords = getButtonCoordinates();
        int folderX = coords[0];
        int addPicX = coords[1];
        int overlaysX = coords[2];
        int galleryX = coords[3];
        int quitX = coords[4];
        int startY = coords[5];

        drawButton(drawContext, FOLDER_TEXTURE, mouseX, mouseY, folderX, startY);
        drawButton(drawContext, ADDPIC_TEXTURE, mouseX, mouseY, addPicX, startY);
        drawButton(drawContext, OVERLAYS_TEXTURE, mouseX, mouseY, overlaysX, startY);
        drawButton(drawContext, GALLERY_TEXTURE, mouseX, mouseY, galleryX, startY);
        drawButton(drawContext, QUIT_TEXTURE, mouseX, mouseY, quitX, startY);
    }

    private void drawButton(class_332 drawContext, class_2960 texture, int mouseX, int mouseY, int x, int y) {
        drawContext.method_25291(
                class_10799.field_56883,
                texture,
                x, y,
                0, 0,
                RECT_WIDTH, RECT_HEIGHT,
                RECT_WIDTH, RECT_HEIGHT,
                0xFFFFFFFF
        );
        if (isMouseInsideRectangle(mouseX, mouseY, x, y)) {
            // A translucent black fill over the hovered button darkens it.
            drawContext.method_25294(x, y, x + RECT_WIDTH, y + RECT_HEIGHT, 0x55000000);
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        int button = click.method_74245();
        double mouseX = click.comp_4798(), mouseY = click.comp_4799();

        // Button 0 is the left mouse button and 1 is the right. Any other button falls through to
        // the superclass.
        if (button == 0) {
            int[] coords = getButtonCoordinates();
            int folderX = coords[0];
            int addPicX = coords[1];
            int overlaysX = coords[2];
            int galleryX = coords[3];
            int quitX = coords[4];
            int startY = coords[5];

            // Hit areas never overlap. Each covers x to x+50 inclusive and the next one starts 55
            // to the right, so at most one branch can match.
            if (isMouseInsideRectangle(mouseX, mouseY, folderX, startY)) {
                String imagesFolderName = "imageoverlay";
                Path folder = class_310.method_1551().field_1697.toPath().resolve(imagesFolderName);
                try {
                    // A failure to open the folder is only logged. The click is still consumed.
                    class_156.method_668().method_672(folder.toFile());
                    LOGGER.info("Opened images folder at {}", folder.toAbsolutePath());
                } catch (Exception e) {
                    LOGGER.error("Could not open images folder: {}", folder.toAbsolutePath(), e);
                }
                return true;
            }
            if (isMouseInsideRectangle(mouseX, mouseY, addPicX, startY)) {
                LOGGER.debug("Opening ImageCountInputScreen");
                client.method_1507(new ImageCountInputScreen(this, imageManager));
                return true;
            }
            if (isMouseInsideRectangle(mouseX, mouseY, overlaysX, startY)) {
                LOGGER.debug("Opening OverlayListScreen");
                // Passing limit 1 with fromImageCountInput false puts OverlayListScreen in
                // single-pick mode: clicking one overlay adds it through ImageManager and returns
                // here.
                client.method_1507(new OverlayListScreen(this, imageManager, 4, true, 1, false));
                return true;
            }
            if (isMouseInsideRectangle(mouseX, mouseY, galleryX, startY)) {
                LOGGER.debug("Opening ImageListScreen");
                client.method_1507(new ImageListScreen(this, imageManager, 1, true, 4, true));
                return true;
            }
            if (isMouseInsideRectangle(mouseX, mouseY, quitX, startY)) {
                LOGGER.info("Closing ImageOverlayScreen and re-enabling move mode");
                imageManager.toggleMoveMode();
                // Passing null leaves no screen open.
                client.method_1507(null);
                return true;
            }

            // Reached only when no button was hit. The cursor position is stored first because
            // handleMouseClick takes no coordinates.
            LOGGER.trace("Delegating mouse click to ImageManager at {},{}", mouseX, mouseY);
            imageManager.updateCursorPosition(mouseX, mouseY);
            imageManager.handleMouseClick();
            initialMousePressed = true;
            return true;
        }
        if (button == 1) {
            // No button check is made here, so a right click on a button also goes to
            // ImageManager.
            LOGGER.trace("Right click detected at {},{}", click.comp_4798(), click.comp_4799());
            imageManager.updateCursorPosition(mouseX, mouseY);
            imageManager.handleRightClick();
            return true;
        }
        return super.method_25402(click, doubled);
    }

    private boolean isMouseInsideRectangle(double mouseX, double mouseY, int startX, int startY) {
        // The bounds are inclusive, so the hit area is 51 by 21 pixels.
        return mouseX >= startX && mouseX <= startX + RECT_WIDTH && mouseY >= startY && mouseY <= startY + RECT_HEIGHT;
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        if (initialMousePressed && click.method_74245() == 0) {
            LOGGER.trace("Dragging at {},{}", click.comp_4798(), click.comp_4799());
            imageManager.updateCursorPosition(click.comp_4798(), click.comp_4799());
            imageManager.handleDrag();
            return true;
        }
        return super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (initialMousePressed && click.method_74245() == 0) {
            LOGGER.trace("Mouse released at {},{}", click.comp_4798(), click.comp_4799());
            imageManager.updateCursorPosition(click.comp_4798(), click.comp_4799());
            imageManager.handleMouseRelease();
            // Cleared so that a later drag without a fresh press on the image area is not
            // forwarded.
            initialMousePressed = false;
            return true;
        }
        return super.method_25406(click);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Same exit path as the quit button: move mode is toggled and the screen closed. The log
        // identifies this branch as Escape.
        if (input.method_74231()) {
            LOGGER.info("ESC pressed: closing ImageOverlayScreen and toggling move mode");
            imageManager.toggleMoveMode();
            client.method_1507(null);
            return true;
        }
        return super.method_25404(input);
    }
}
