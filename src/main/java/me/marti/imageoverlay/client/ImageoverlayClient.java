/*
 * Wires the image overlay into the Fabric client. At startup it loads settings, then builds one
 * image manager that both command managers share. It attaches four HUD layers that draw images at
 * different depths, and registers the chat commands and the three keys. On each client tick, key
 * presses toggle the move-mode screen or step slideshows. Outside move mode, the tick converts the
 * cursor to GUI-scaled coordinates and feeds hover, click, drag and release to the image manager.
 */
package me.marti.imageoverlay.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import me.marti.imageoverlay.client.config.Settings;
import me.marti.imageoverlay.client.manager.ImageCommandManager;
import me.marti.imageoverlay.client.manager.ImageManager;
import me.marti.imageoverlay.client.manager.TwitchCommandManager;
import me.marti.imageoverlay.client.screen.ImageOverlayScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageoverlayClient implements ClientModInitializer {
    private static final Logger LOGGER        = LoggerFactory.getLogger(ImageoverlayClient.class);
    /**
     * Registered once when the class loads; all three key mappings are grouped under this
     * category.
     */
    private static final KeyMapping.Category IMAGEOVERLAY_CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("imageoverlay", "category"));

    /**
     * Assigned only in registerKeyBindings, so these stay null until onInitializeClient reaches
     * that call.
     */
    public static KeyMapping moveModeKey;
    public static KeyMapping imageLeftKey;
    public static KeyMapping imageRightKey;

    private ImageManager imageManager;
    private ImageCommandManager imageCommandManager;
    private TwitchCommandManager twitchCommandManager;

    /**
     * Left-button state from the previous non-move-mode tick, used to detect the tick on which the
     * button is let go.
     */
    private boolean wasLeftButtonPressed = false;

    @Override
    public void onInitializeClient() {
        // If any step throws, the remaining setup steps are skipped and the error is only logged;
        // the tick handler below is registered either way.
        try {
            Settings.load();
            imageManager = new ImageManager();
            imageCommandManager = new ImageCommandManager(imageManager);
            twitchCommandManager = new TwitchCommandManager(imageManager);

            // Each layer's position relative to a vanilla element sets its depth: before misc
            // overlays, before the hotbar, after the hotbar, and after subtitles.
            HudElementRegistry.attachElementBefore(VanillaHudElements.MISC_OVERLAYS, Identifier.fromNamespaceAndPath("imageoverlay", "image_layer_behind_everything"),
                    (context, tickCounter) -> imageManager.renderHudImagesBehindEverything(context));
            HudElementRegistry.attachElementBefore(VanillaHudElements.HOTBAR, Identifier.fromNamespaceAndPath("imageoverlay", "image_layer_behind_hotbar"),
                    (context, tickCounter) -> imageManager.renderHudImagesBehindHotbar(context));
            HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR, Identifier.fromNamespaceAndPath("imageoverlay", "image_layer_infront_hotbar"),
                    (context, tickCounter) -> imageManager.renderHudImagesInFrontHotbar(context));
            HudElementRegistry.attachElementAfter(VanillaHudElements.SUBTITLES, Identifier.fromNamespaceAndPath("imageoverlay", "image_layer_frontmost"),
                    (context, tickCounter) -> imageManager.renderHudImagesFrontmost(context));

            // Both managers add their commands to the same dispatcher whenever the client builds
            // its command tree.
            ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> {
                imageCommandManager.registerCommands(dispatcher);
                twitchCommandManager.registerCommands(dispatcher);
            });

            registerKeyBindings();
        } catch (Exception e) {
            LOGGER.error("Failed to initialize ImageoverlayClient", e);
        }

        ClientTickEvents.END_CLIENT_TICK.register(this::handleClientTick);
    }

    private void registerKeyBindings() {
        // Default keys as GLFW key codes: O toggles move mode, J and K step manual slideshows.
        moveModeKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.imageoverlay.move_mode", InputConstants.Type.KEYBOARD, 79, IMAGEOVERLAY_CATEGORY));
        imageLeftKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.imageoverlay.image_left", InputConstants.Type.KEYBOARD, 74, IMAGEOVERLAY_CATEGORY));
        imageRightKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.imageoverlay.image_right", InputConstants.Type.KEYBOARD, 75, IMAGEOVERLAY_CATEGORY));
        LOGGER.info("Key mappings registered successfully");
    }

    private void handleClientTick(Minecraft client) {
        // consumeClick runs before the level check, so with no world loaded one queued press is
        // taken and dropped per tick. With a world, every queued press toggles, so two presses in
        // one tick open and then close the screen.
        while (moveModeKey.consumeClick() && client.level != null) {

            if (client.gui.screen() instanceof ImageOverlayScreen) {
                client.gui.setScreen(null);
            } else {
                client.setScreenAndShow(new ImageOverlayScreen(imageManager));
            }
        }
        // consumeClick takes one press at a time, so the slideshow advances once per press, not on
        // every tick the key is held.
        if (imageLeftKey.consumeClick()) {
            // -1 steps the slideshow back and 1 steps it forward.
            imageManager.manualAdvanceSlideshow(-1);
        }

        if (imageRightKey.consumeClick()) {
            imageManager.manualAdvanceSlideshow(1);
        }

        // In move mode all mouse handling below is skipped, and wasLeftButtonPressed keeps its
        // last value.
        if (imageManager.isInMoveMode()) return;

        try {
            Window window = client.getWindow();
            MouseHandler mouse = client.mouseHandler;
            // Scales raw window pixels to GUI units, e.g. a 1920-pixel-wide window with a scaled
            // width of 480 turns cursor x 960 into 240.
            double mx = mouse.xpos() * window.getGuiScaledWidth() / window.getWidth();
            double my = mouse.ypos() * window.getGuiScaledHeight() / window.getHeight();

            imageManager.updateCursorPosition(mx, my);
            imageManager.updateCursorIcon();

            // Runs on every tick the button is held, not only on the tick it is first pressed.
            if (mouse.isLeftPressed()) {
                imageManager.handleMouseClick();
            }

            boolean leftDown = client.mouseHandler.isLeftPressed();
            if (leftDown) {
                imageManager.handleDrag();
            } else if (wasLeftButtonPressed) {
                imageManager.handleMouseRelease();
            }
            wasLeftButtonPressed = leftDown;
        } catch (Exception e) {
            LOGGER.error("Error handling mouse input", e);
        }
    }
}
