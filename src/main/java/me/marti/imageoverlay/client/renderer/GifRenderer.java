/*
 * Loads an animated GIF into game textures, showing its first frame at once and the full animation
 * once every frame is decoded. The constructor copies the file into the managed images folder and
 * decodes frame 0 straight away. It then decodes all frames on the IO pool, compositing each onto
 * one shared canvas according to the previous frame's GIF disposal method. Textures are registered
 * through tasks queued to the client thread, which do nothing once close() has set the closed
 * flag. getCurrentFrameIdentifier returns the first frame until processing completes, then picks a
 * frame by matching elapsed time against the cumulative frame delays.
 */
package me.marti.imageoverlay.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import me.marti.imageoverlay.client.manager.ImageManager;
import me.marti.imageoverlay.util.GifUtil;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Handles GIF animations, showing the first frame while the remaining frames load in the background
 */
@Environment(EnvType.CLIENT)
public class GifRenderer {

    /**
     * Parallel to frameDelays: index i in both lists is the same frame. Copy-on-write, because the
     * IO pool adds to it while close() may run on the client thread.
     */
    private final List<Identifier> frameIdentifiers = new CopyOnWriteArrayList<>();
    /**
     * Written only on the IO thread and read by getCurrentFrameIdentifier only after the volatile
     * processingComplete is seen true, which is set after the last add.
     */
    private final List<Integer> frameDelays = new ArrayList<>();
    private final String normalizedName;

    /**
     * Sum of all frame delays; one animation loop lasts this long and is the modulus for playback
     * time.
     */
    private int totalDelay;
    /**
     * Set when background processing ends, so playback time counts from then, not from
     * construction.
     */
    private volatile long animationStart;

    // GIF disposal handling
    private int prevDisposal;
    /**
     * Disposal method and area of the frame drawn last, applied before the next frame is drawn;
     * they start at 0 and null, so frame 0 gets no disposal.
     */
    private Rectangle prevRect;

    // First frame for immediate preview
    private Identifier firstFrameIdentifier;

    private volatile boolean processingComplete = false;
    /**
     * Set by close(); a texture whose registration is still queued then is not registered.
     */
    private volatile boolean closed = false;

    public GifRenderer(String name, File gifFile) throws IOException {
        this.normalizedName = ImageManager.normalizePath(name);

        // Copy GIF to managed directory
        Path destination = ImageManager.IMAGES_FOLDER.resolve(gifFile.getName());
        // A file of the same name already in the folder is kept and used in place of the given
        // file.
        if (!Files.exists(destination)) {
            Files.copy(gifFile.toPath(), destination, StandardCopyOption.REPLACE_EXISTING);
        }

        // Load first frame immediately
        loadFirstFrameOnly(destination);

        // Process remaining frames async
        CompletableFuture.runAsync(() -> {
            try {
                processRemainingFrames(destination);
                // Set only when every frame decoded; after an IOException the renderer keeps
                // returning the first frame.
                processingComplete = true;
                animationStart = System.currentTimeMillis();
            } catch (IOException e) {
                ImageManager.LOGGER.error("Failed to process GIF frames: {}", name, e);
            }
        }, Util.ioPool());
    }

    private void loadFirstFrameOnly(Path gifPath) throws IOException {
        try (ImageInputStream stream = ImageIO.createImageInputStream(gifPath.toFile())) {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            if (!readers.hasNext()) throw new IOException("No GIF reader found");

            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, false);
                // getNumImages(true) scans the whole stream; with zero frames firstFrameIdentifier
                // stays null and getFirstFrameIdentifier falls back to the placeholder texture.
                if (reader.getNumImages(true) > 0) {
                    BufferedImage firstFrame = reader.read(0);
                    NativeImage nativeImage = new NativeImage(
                            firstFrame.getWidth(), firstFrame.getHeight(), false);

                    // Copy pixels, swapping red and blue channels
                    for (int y = 0; y < firstFrame.getHeight(); y++) {
                        for (int x = 0; x < firstFrame.getWidth(); x++) {
                            int argb = firstFrame.getRGB(x, y);
                            // Alpha and green stay in place while red and blue trade bytes, e.g.
                            // 0x80112233 becomes 0x80332211; the & 0xFF masks remove the sign
                            // extension of >>.
                            int abgr = (argb & 0xFF00FF00) |
                                    ((argb >> 16) & 0xFF) |
                                    ((argb & 0xFF) << 16);
                            nativeImage.setPixelABGR(x, y, abgr);
                        }
                    }
                    // The id is returned at once, but the texture only exists after the queued
                    // client-thread task runs.
                    firstFrameIdentifier = registerTexture(
                            "gif_preview_" + normalizedName, nativeImage);
                }
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * Decodes every frame including frame 0, reopening the file so it runs independently of the
     * preview read.
     */
    private void processRemainingFrames(Path gifPath) throws IOException {
        try (ImageInputStream stream = ImageIO.createImageInputStream(gifPath.toFile())) {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            if (!readers.hasNext()) throw new IOException("No GIF reader found");

            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, false);

                int numFrames = reader.getNumImages(true);
                // Canvas holding the composited image so far, sized from frame 0; each frame
                // texture is built from it.
                BufferedImage master = new BufferedImage(
                        reader.getWidth(0), reader.getHeight(0), BufferedImage.TYPE_INT_ARGB);
                // Snapshot of the canvas used to restore it for disposal method 3.
                BufferedImage backup = new BufferedImage(
                        reader.getWidth(0), reader.getHeight(0), BufferedImage.TYPE_INT_ARGB);

                Graphics2D gMaster = master.createGraphics();
                // Transparent background, so clearRect in handleDisposal leaves transparent
                // pixels.
                gMaster.setBackground(new Color(0, 0, 0, 0));

                totalDelay = 0;
                for (int i = 0; i < numFrames; i++) {
                    processFrame(reader, i, master, backup, gMaster);
                }

                gMaster.dispose();
            } finally {
                reader.dispose();
            }
        }
    }

    private void processFrame(ImageReader reader, int frameIndex,
                              BufferedImage master, BufferedImage backup,
                              Graphics2D gMaster) throws IOException {
        IIOMetadata meta = reader.getImageMetadata(frameIndex);

        // Extract frame properties using utility
        int delay = extractDelay(meta);
        int disposal = extractDisposal(meta);
        Rectangle frameArea = extractFrameArea(meta);

        // Must run before drawing, since it applies the previous frame's disposal to the canvas.
        handleDisposal(disposal, master, backup, gMaster);

        // Draw current frame
        gMaster.drawImage(reader.read(frameIndex), frameArea.x, frameArea.y, null);

        // getCurrentFrameIdentifier treats these delays as milliseconds.
        frameDelays.add(delay);
        totalDelay += delay;
        // The first frame's texture is already registered, so only its id is added.
        if (frameIndex == 0) {
            // If the preview failed this yields the fallback texture's id, keeping both lists the
            // same length.
            frameIdentifiers.add(getFirstFrameIdentifier());
        } else {
            // Converted now, before the next frame changes the canvas.
            NativeImage nativeImg = ImageManager.bufferedImageToNativeImage(master);
            scheduleTextureRegistration(frameIndex, nativeImg);
        }

        prevDisposal = disposal;
        prevRect = frameArea;
    }

    private void handleDisposal(int disposal, BufferedImage master,
                                BufferedImage backup, Graphics2D gMaster) {
        // Disposal 2 clears the previous frame's area to the transparent background; disposal 3
        // restores the snapshot taken before that frame was drawn.
        if (prevDisposal == 2 && prevRect != null) {
            gMaster.clearRect(prevRect.x, prevRect.y, prevRect.width, prevRect.height);
        } else if (prevDisposal == 3) {
            // Copied, not drawn over, so transparent backup pixels clear the canvas again.
            master.setData(backup.getRaster());
        }

        // For disposal 3 the canvas is saved before the current frame is drawn; e.g. if frame 1
        // has disposal 3, the backup holds the canvas after frame 0 and frame 2's call copies it
        // back.
        if (disposal == 3) {
            Graphics2D gBackup = backup.createGraphics();
            gBackup.drawImage(master, 0, 0, null);
            gBackup.dispose();
        }
    }

    private void scheduleTextureRegistration(int frameIndex, NativeImage nativeImg) {
        Identifier frameId = Identifier.fromNamespaceAndPath("imageoverlay",
                normalizedName + "_frame_" + frameIndex);
        // Added on the IO thread right away, before the texture is registered, to keep frame
        // order.
        frameIdentifiers.add(frameId);

        Minecraft.getInstance().execute(() -> {
            // Skips the registration if close() ran before this task.
            if (closed) return;
            DynamicTexture texture = new DynamicTexture(
                    () -> "imageoverlay/gif/" + normalizedName + "_frame_" + frameIndex,
                    nativeImg);
            Minecraft.getInstance().getTextureManager().register(frameId, texture);
        });
    }

    private Identifier registerTexture(String name, NativeImage image) {
        Identifier id = Identifier.fromNamespaceAndPath("imageoverlay", name);
        Minecraft.getInstance().execute(() -> {
            if (closed) return;
            DynamicTexture texture = new DynamicTexture(() -> "imageoverlay/" + name, image);
            Minecraft.getInstance().getTextureManager().register(id, texture);
        });
        return id;
    }

    public Identifier getFirstFrameIdentifier() {
        // While the preview id is null, each call queues another fallback registration under the
        // same id.
        return firstFrameIdentifier != null ? firstFrameIdentifier : createFallbackTexture();
    }

    private Identifier createFallbackTexture() {
        Identifier id = Identifier.fromNamespaceAndPath("imageoverlay",
                "fallback_" + normalizedName);
        Minecraft.getInstance().execute(() -> {
            NativeImage img = new NativeImage(1, 1, false);
            img.setPixel(0, 0, 0xFF7F007F); // Purple fallback
            DynamicTexture texture = new DynamicTexture(
                    () -> "imageoverlay:fallback_" + normalizedName, img);
            Minecraft.getInstance().getTextureManager().register(id, texture);
        });
        return id;
    }

    public Identifier getCurrentFrameIdentifier() {
        // Shows the first frame until every frame is loaded.
        if (!processingComplete || frameIdentifiers.isEmpty()) {
            return getFirstFrameIdentifier();
        }

        // Example: delays 100, 200, 100 give totalDelay 400; at 1350 ms elapsed the position is
        // 150, which passes acc 100 and is below 300, so frame 1 is returned.
        long timeInAnim = (System.currentTimeMillis() - animationStart) % totalDelay;
        int acc = 0;
        for (int i = 0; i < frameDelays.size(); i++) {
            acc += frameDelays.get(i);
            if (timeInAnim < acc) {
                return frameIdentifiers.get(i);
            }
        }
        // Reached only when the position is not below the summed delays.
        return frameIdentifiers.getLast();
    }

    public void close() {
        // Set first, so registration tasks still queued do nothing.
        closed = true;
        if (firstFrameIdentifier != null) {
            Minecraft.getInstance().getTextureManager().release(firstFrameIdentifier);
        }
        for (Identifier frameId : frameIdentifiers) {
            Minecraft.getInstance().getTextureManager().release(frameId);
        }
        // Emptying the list makes getCurrentFrameIdentifier fall back to the first frame's id.
        frameIdentifiers.clear();
    }

    /**
     * Each extractor reads the frame's native GIF metadata tree and hands it to GifUtil.
     */
    private int extractDelay(IIOMetadata metadata) {
        return GifUtil.getDelay(metadata.getAsTree(metadata.getNativeMetadataFormatName()));
    }

    private int extractDisposal(IIOMetadata metadata) {
        return GifUtil.getDisposal(metadata.getAsTree(metadata.getNativeMetadataFormatName()));
    }

    private Rectangle extractFrameArea(IIOMetadata metadata) {
        return GifUtil.getFrameArea(metadata.getAsTree(metadata.getNativeMetadataFormatName()));
    }
}
