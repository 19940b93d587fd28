/*
 * Runs the in-game editing toolbar. It keeps the world visible behind it and lays out eight icon
 * buttons along the bottom right from the current GUI size. Rendering and click handling both read
 * the same coordinate array, so what is drawn is what gets hit-tested. Left clicks on a button
 * open a child screen, open the overlays folder, or quit. Other left clicks, and the drag and
 * release that follow them, go to ImageManager after its cursor position is updated. Right clicks
 * go to the manager's right-click handling, and Escape saves and hides the placeholder before
 * leaving move mode and closing.
 */
package me.marti.imageoverlay.client.screen;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Path;

import me.marti.imageoverlay.client.manager.ImageManager;
import me.marti.imageoverlay.util.GuiUtils;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.NonNull;

/**
 * Toolbar screen drawn over the running game. A left-button (0) press either hits one of eight
 * buttons along the bottom right or is passed to the image manager as a press, and the drag and
 * release that follow it go there too.
 */
@Environment(EnvType.CLIENT)
public class ImageOverlayScreen extends Screen {
    private final ImageManager imageManager;
    private final Minecraft client;
    /**
     * Set only by a left-button press that missed the toolbar. Drag and release events reach the
     * image manager only after it has also received the press.
     */
    private boolean initialMousePressed = false;

    public ImageOverlayScreen(ImageManager imageManager) {
        super(Component.literal("Image Overlay"));

        this.imageManager = imageManager;
        this.client = Minecraft.getInstance();

        // Move mode is always on once this screen opens. Quit and Escape both toggle it again on
        // the way out.
        if (!imageManager.isInMoveMode()) {
            imageManager.toggleMoveMode();
        }
    }

    /**
     * Returning false keeps the game running underneath while the toolbar is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        super.init();
        // Clears the HUD-hidden flag on every init, so the game HUD stays drawn while this screen
        // is shown.
        this.client.gameRenderer.gameRenderState().guiRenderState.isHudHidden = false;
    }

    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
        // The fill colour has zero alpha, so this background draws nothing visible and the world
        // stays fully visible behind the buttons.
        guiGraphics.fill(0, 0, this.width, this.height, 0x00000000);
    }

    /**
     * Builds the toolbar layout from right to left: Quit sits one margin in from the right edge,
     * and each earlier button is one button width plus spacing further left. For example, with a
     * scaled width of 400, a scaled height of 240 and 20-pixel-wide buttons, spacing is max(2, 4)
     * = 4 and margin is max(5, 6) = 6. That gives quitX 374, gallery 350, and so on down to
     * twitchX 206. The result packs the eight x positions left to right in indices 0 to 7, then y,
     * width and height in indices 8 to 10, and both callers unpack it by those indices.
     */
    private int[] getButtonCoordinates() {
        int screenWidth = client.getWindow().getGuiScaledWidth();
        int screenHeight = client.getWindow().getGuiScaledHeight();
        int spacing = Math.max(2, screenWidth / 100);
        int margin = Math.max(5, screenHeight / 40);

        // Button size comes from the screen's own width and height fields, while the positions
        // above use the window's GUI-scaled size.
        int[] size = GuiUtils.getStandardButtonSize(width, height);
        int buttonWidth = size[0];
        int buttonHeight = size[1];

        int quitX = screenWidth - buttonWidth - margin;
        int galleryX = quitX - buttonWidth - spacing;
        int overlaysX = galleryX - buttonWidth - spacing;
        int addPicX = overlaysX - buttonWidth - spacing;
        int urlX = addPicX - buttonWidth - spacing;
        int folderX = urlX - buttonWidth - spacing;
        int settingsX = folderX - buttonWidth - spacing;
        int twitchX = settingsX - buttonWidth - spacing;

        int startY = screenHeight - buttonHeight - margin;

        return new int[]{twitchX, settingsX, folderX, urlX, addPicX, overlaysX, galleryX, quitX, startY, buttonWidth, buttonHeight};
    }

    @Override
    public void extractRenderState(@NonNull GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
        // Images are drawn before the buttons, so the toolbar always appears on top of any overlay
        // that reaches the bottom right.
        imageManager.renderScreenImages(guiGraphics);

        int[] data = getButtonCoordinates();
        int twitchX = data[0], settingsX = data[1], folderX = data[2], urlX = data[3], addPicX = data[4], overlaysX = data[5], galleryX = data[6], quitX = data[7];
        int startY = data[8], btnWidth = data[9], btnHeight = data[10];

        // Twitch (first)
        drawButton(guiGraphics, Identifier.fromNamespaceAndPath("imageoverlay", "textures/twitch.png"), mouseX, mouseY, twitchX, startY, btnWidth, btnHeight);

        // Settings
        drawButton(guiGraphics, Identifier.fromNamespaceAndPath("imageoverlay", "textures/settings.png"), mouseX, mouseY, settingsX, startY, btnWidth, btnHeight);

        // Folder
        drawButton(guiGraphics, Identifier.fromNamespaceAndPath("imageoverlay", "textures/folder.png"), mouseX, mouseY, folderX, startY, btnWidth, btnHeight);

        // Add by URL
        drawButton(guiGraphics, Identifier.fromNamespaceAndPath("imageoverlay", "textures/url.png"), mouseX, mouseY, urlX, startY, btnWidth, btnHeight);

        // Add Slideshow
        drawButton(guiGraphics, Identifier.fromNamespaceAndPath("imageoverlay", "textures/slides.png"), mouseX, mouseY, addPicX, startY, btnWidth, btnHeight);

        // Overlays
        drawButton(guiGraphics, Identifier.fromNamespaceAndPath("imageoverlay", "textures/overlay.png"), mouseX, mouseY, overlaysX, startY, btnWidth, btnHeight);

        // Gallery
        drawButton(guiGraphics, Identifier.fromNamespaceAndPath("imageoverlay", "textures/gallery.png"), mouseX, mouseY, galleryX, startY, btnWidth, btnHeight);

        // Quit (last)
        drawButton(guiGraphics, Identifier.fromNamespaceAndPath("imageoverlay", "textures/quit.png"), mouseX, mouseY, quitX, startY, btnWidth, btnHeight);
    }

    private void drawButton(GuiGraphicsExtractor guiGraphics, Identifier texture, int mouseX, int mouseY, int x, int y, int width, int height) {
        // Passing the button size as both region and texture size stretches the whole texture over
        // the button.
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0.0F, 0.0F, width, height, width, height, 0xFFFFFFFF);
        if (isMouseInsideRectangle(mouseX, mouseY, x, y, width, height)) {
            // The translucent black fill is drawn after the icon, so it darkens the hovered
            // button.
            guiGraphics.fill(x, y, x + width, y + height, 0x55000000);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        int button = click.button();
        double mouseX = click.x();
        double mouseY = click.y();

        // The spacing is at least 2, so no two button rectangles touch, and at most one branch
        // below can match a click.
        if (button == 0) {
            int[] data = getButtonCoordinates();
            int twitchX = data[0], settingsX = data[1], folderX = data[2], urlX = data[3], addPicX = data[4], overlaysX = data[5], galleryX = data[6], quitX = data[7];
            int startY = data[8], btnWidth = data[9], btnHeight = data[10];

            if (isMouseInsideRectangle(mouseX, mouseY, twitchX, startY, btnWidth, btnHeight)) {
                this.client.gui.setScreen(new TwitchRegisterScreen(this, imageManager));
                return true;
            } else if (isMouseInsideRectangle(mouseX, mouseY, settingsX, startY, btnWidth, btnHeight)) {
                this.client.gui.setScreen(new SettingsScreen(this, imageManager));
                return true;
            } else if (isMouseInsideRectangle(mouseX, mouseY, folderX, startY, btnWidth, btnHeight)) {
                // The folder is resolved under the game directory on each click. If opening it
                // fails or the desktop action is unsupported, the error is only printed, and the
                // click is still consumed.
                Path folder = Minecraft.getInstance().gameDirectory.toPath().resolve("imageoverlay");
                try {
                    Desktop.getDesktop().open(folder.toFile());
                } catch (IOException | UnsupportedOperationException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (isMouseInsideRectangle(mouseX, mouseY, urlX, startY, btnWidth, btnHeight)) {
                this.client.gui.setScreen(new UrlInputScreen(this, imageManager));
                return true;
            } else if (isMouseInsideRectangle(mouseX, mouseY, addPicX, startY, btnWidth, btnHeight)) {
                this.client.gui.setScreen(new ImageCountInputScreen(this, imageManager));
                return true;
            } else if (isMouseInsideRectangle(mouseX, mouseY, overlaysX, startY, btnWidth, btnHeight)) {
                // imageLimit 1 with fromImageCountInput false puts the list in single-pick mode. A
                // click there adds that image and returns here, and the 4-second duration and auto
                // flag are used only by the multi-select Done button.
                this.client.gui.setScreen(new OverlayListScreen(this, imageManager, 4, true, 1, false));
                return true;
            } else if (isMouseInsideRectangle(mouseX, mouseY, galleryX, startY, btnWidth, btnHeight)) {
                this.client.gui.setScreen(new ImageListScreen(this, imageManager, 1, true, 4, true));
                return true;
            } else if (isMouseInsideRectangle(mouseX, mouseY, quitX, startY, btnWidth, btnHeight)) {
                // Toggling undoes the move mode that the constructor forced on. Unlike Escape,
                // Quit does not save or hide the placeholder.
                imageManager.toggleMoveMode();
                this.client.gui.setScreen(null);
                return true;
            }
            // The cursor is updated before the click, so the manager acts on this position. Every
            // left click off the toolbar ends here, so super never receives it.
            imageManager.updateCursorPosition(mouseX, mouseY);
            imageManager.handleMouseClick();
            initialMousePressed = true;
            return true;

        } else if (button == 1) {
            // The right button (1) goes to the manager's right-click handling and starts no drag.
            imageManager.updateCursorPosition(mouseX, mouseY);
            imageManager.handleRightClick();
            return true;
        }

        // Buttons other than left and right fall through to the default Screen handling.
        return super.mouseClicked(click, doubled);
    }

    private boolean isMouseInsideRectangle(double mouseX, double mouseY, int startX, int startY, int width, int height) {
        // Both edges are inclusive, so a point exactly on x + width or y + height still counts as
        // inside.
        return mouseX >= startX && mouseX <= startX + width && mouseY >= startY && mouseY <= startY + height;
    }

    @Override
    public boolean mouseDragged(@NonNull MouseButtonEvent click, double offsetX, double offsetY) {
        // A drag that did not begin with a forwarded press, such as one starting on a button, is
        // passed to super instead of the manager.
        if (initialMousePressed && click.button() == 0) {
            imageManager.updateCursorPosition(click.x(), click.y());
            imageManager.handleDrag();
            return true;
        }
        return super.mouseDragged(click, offsetX, offsetY);
    }

    @Override
    public boolean mouseReleased(@NonNull MouseButtonEvent click) {
        if (initialMousePressed && click.button() == 0) {
            imageManager.updateCursorPosition(click.x(), click.y());
            imageManager.handleMouseRelease();
            // Cleared only on a left-button release, which ends the drag sequence that began with
            // the press.
            initialMousePressed = false;
            return true;
        }
        return super.mouseReleased(click);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        if (input.isEscape()) {
            // The placeholder is saved before it is hidden, and only then is move mode toggled off
            // and the screen closed.
            imageManager.savePlaceholderToSettings();
            imageManager.hidePlaceholder();
            imageManager.toggleMoveMode();
            this.client.gui.setScreen(null);
            return true;
        }
        return super.keyPressed(input);
    }
}
