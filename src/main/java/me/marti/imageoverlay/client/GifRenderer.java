/*
 * Turns a GIF into per-frame textures and picks the one to show from elapsed time. The constructor
 * copies the file into ImageManager.IMAGES_FOLDER when no file of that name is there, decodes
 * frame 0 at once as a preview texture, then composites every frame on a background executor
 * according to each frame's disposal method and queues each frame's texture registration through
 * class_310.method_1551().execute. Until that background pass sets processingComplete,
 * getCurrentFrameIdentifier returns the first-frame id; after that it cycles through
 * frameIdentifiers using the recorded delays. close() marks the renderer closed so still-queued
 * registrations are skipped, and calls method_4615 for the ids gathered so far.
 */
package me.marti.imageoverlay.client;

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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class GifRenderer {
    /**
     * Copy-on-write, because the background executor adds to it while close() may run on the
     * client thread.
     */
    private final List<class_2960> frameIdentifiers = new CopyOnWriteArrayList<>();
    /**
     * A plain list written only by the background pass; getCurrentFrameIdentifier reads it only
     * after the volatile processingComplete write that follows those writes, which makes them
     * visible to the reader, and the same holds for totalDelay.
     */
    private final List<Integer> frameDelays = new ArrayList<>();
    private int totalDelay;
    /**
     * Set only after every frame is processed, so the animation starts from frame 0 at that moment
     * rather than at construction.
     */
    private volatile long animationStart;
    private final String normalizedName;
    /**
     * Starts at 0 with prevRect null, so the first frame's handleDisposal neither clears nor
     * restores anything.
     */
    private int prevDisposal;
    private Rectangle prevRect;
    /**
     * Stays null when the GIF reports no frames, in which case getFirstFrameIdentifier uses the
     * fallback texture.
     */
    private class_2960 firstFrameIdentifier;
    private volatile boolean processingComplete = false;
    /**
     * Set by close(); a texture whose registration is still queued then is not registered.
     */
    private volatile boolean closed = false;

    public GifRenderer(String name, File gifFile) throws IOException {
        // Every texture id below is built from this lowercased form, with spaces and any other
        // character that ids refuse, such as parentheses, as underscores. Names that differ only
        // by case, or by such a character versus underscore, therefore share ids.
        this.normalizedName = name.toLowerCase().replaceAll("[^a-z0-9/._-]", "_");
        // Only the file name is kept, and an existing file of that name is left as it is; both
        // decoding passes read this destination copy, not gifFile.
        Path destination = ImageManager.IMAGES_FOLDER.resolve(gifFile.getName());

        if (!Files.exists(destination)) {
            Files.copy(gifFile.toPath(), destination, StandardCopyOption.REPLACE_EXISTING);
        }

        // Runs on the calling thread before the async task is submitted, so firstFrameIdentifier
        // is already set when processFrame reaches frame 0.
        loadFirstFrameOnly(destination);
        CompletableFuture.runAsync(() -> {
            try {
                processRemainingFrames(destination);
                processingComplete = true;
                this.animationStart = System.currentTimeMillis();
            } catch (IOException e) {
                ImageManager.LOGGER.error("Failed to process GIF frames: {}", name, e);
            }
        }, class_156.method_27958());
    }

    private void loadFirstFrameOnly(Path gifPath) throws IOException {
        try (ImageInputStream stream = ImageIO.createImageInputStream(gifPath.toFile())) {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            if (!readers.hasNext()) throw new IOException("No GIF reader found");

            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, false);
                if (reader.getNumImages(true) > 0) {
                    BufferedImage firstFrame = reader.read(0);
                    class_1011 nativeImage = new class_1011(firstFrame.getWidth(), firstFrame.getHeight(), false);
                    for (int y = 0; y < firstFrame.getHeight(); y++) {
                        for (int x = 0; x < firstFrame.getWidth(); x++) {
                            int argb = firstFrame.getRGB(x, y);
                            // Swap the red and blue channels (ARGB -> ABGR)
                            int abgr = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
                            nativeImage.method_4305(x, y, abgr);
                        }
                    }
                    // Registration is only queued; the id is returned at once and may be used
                    // before the texture exists.
                    firstFrameIdentifier = registerTexture("gif_preview_" + normalizedName, nativeImage);
                }
            } finally {
                reader.dispose();
            }
        }
    }

    private void processRemainingFrames(Path gifPath) throws IOException {
        try (ImageInputStream stream = ImageIO.createImageInputStream(gifPath.toFile())) {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            if (!readers.hasNext()) throw new IOException("No GIF reader found");

            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, false);
                int numFrames = reader.getNumImages(true);
                // The canvas takes frame 0's size; every later frame is drawn onto it at its own
                // offset, and each stored frame is the whole canvas.
                BufferedImage master = new BufferedImage(reader.getWidth(0), reader.getHeight(0), BufferedImage.TYPE_INT_ARGB);
                BufferedImage backup = new BufferedImage(reader.getWidth(0), reader.getHeight(0), BufferedImage.TYPE_INT_ARGB);
                Graphics2D gMaster = master.createGraphics();
                // clearRect fills with this fully transparent colour, so disposal 2 leaves the
                // cleared area empty.
                gMaster.setBackground(new Color(0, 0, 0, 0));
                totalDelay = 0;
                for (int i = 0; i < numFrames; i++) {
                    // Frames must go in order because each one is composited onto the canvas state
                    // the previous frames left.
                    processFrame(reader, i, master, backup, gMaster);
                }
                gMaster.dispose();
            } finally {
                reader.dispose();
            }
        }
    }

    private void processFrame(ImageReader reader, int frameIndex, BufferedImage master, BufferedImage backup, Graphics2D gMaster) throws IOException {
        IIOMetadata meta = reader.getImageMetadata(frameIndex);
        int delay = extractDelay(meta);
        int disposal = extractDisposal(meta);
        Rectangle frameArea = extractFrameArea(meta);

        handleDisposal(disposal, master, backup, gMaster);

        // Drawn over the existing canvas at the frame's offset, so a partial frame replaces only
        // its own rectangle.
        gMaster.drawImage(reader.read(frameIndex), frameArea.x, frameArea.y, null);

        // frameDelays and frameIdentifiers gain one entry each per frame, so position i in both
        // refers to the same frame, and every frame's delay is part of totalDelay.
        frameDelays.add(delay);
        totalDelay += delay;
        // The first frame is already shown as the preview texture, so only its id is added.
        if (frameIndex == 0) {
            frameIdentifiers.add(getFirstFrameIdentifier());
        } else {
            // Converts the canvas as it stands after this frame's drawing.
            class_1011 nativeImg = ImageManager.bufferedImageToNativeImage(master);
            scheduleTextureRegistration(frameIndex, nativeImg);
        }

        // Remembered so the next frame's handleDisposal can undo this frame before drawing.
        prevDisposal = disposal;
        prevRect = frameArea;
    }

    /**
     * Applies the previous frame's disposal first, then saves the canvas if the current frame asks
     * for disposal 3; for example, if frame 1 has disposal 3, backup holds the canvas as frame 0
     * left it, and frame 2 starts from that state.
     */
    private void handleDisposal(int disposal, BufferedImage master, BufferedImage backup, Graphics2D gMaster) {
        // Disposal 2: restore to background, disposal 3: restore to previous
        if (prevDisposal == 2 && prevRect != null) {
            // Only the previous frame's own rectangle is cleared; the rest of the canvas is kept.
            gMaster.clearRect(prevRect.x, prevRect.y, prevRect.width, prevRect.height);
        } else if (prevDisposal == 3) {
            // Copied, not drawn over, so transparent backup pixels clear the canvas again.
            master.setData(backup.getRaster());
        }

        if (disposal == 3) {
            Graphics2D gBackup = backup.createGraphics();
            gBackup.drawImage(master, 0, 0, null);
            gBackup.dispose();
        }
    }

    private void scheduleTextureRegistration(int frameIndex, class_1011 nativeImg) {
        // The id is unique per name and frame index and is added before the registration runs,
        // keeping frameIdentifiers in step with frameDelays.
        class_2960 frameId = class_2960.method_60655("imageoverlay", normalizedName + "_frame_" + frameIndex);
        frameIdentifiers.add(frameId);

        class_310.method_1551().execute(() -> {
            // Checked when the queued task runs, not when it is scheduled, so a close() in between
            // prevents registration.
            if (closed) return;
            class_1043 texture = new class_1043(() -> "imageoverlay/gif/" + normalizedName + "_frame_" + frameIndex, nativeImg);
            class_310.method_1551().method_1531().method_4616(frameId, texture);
        });
    }

    private class_2960 registerTexture(String name, class_1011 image) {
        class_2960 id = class_2960.method_60655("imageoverlay", name);
        class_310.method_1551().execute(() -> {
            if (closed) return;
            class_1043 texture = new class_1043(() -> "imageoverlay/" + name, image);
            class_310.method_1551().method_1531().method_4616(id, texture);
        });
        return id;
    }

    public class_2960 getFirstFrameIdentifier() {
        // Each call made while firstFrameIdentifier is null queues a new fallback registration
        // under the same id.
        return firstFrameIdentifier != null ? firstFrameIdentifier : createFallbackTexture();
    }

    private class_2960 createFallbackTexture() {
        class_2960 id = class_2960.method_60655("imageoverlay", "fallback_" + normalizedName);
        class_310.method_1551().execute(() -> {
            class_1011 img = new class_1011(1, 1, false);
            img.method_4305(0, 0, 0xFF7F007F);
            class_1043 texture = new class_1043(() -> "imageoverlay:fallback_" + normalizedName, img);
            class_310.method_1551().method_1531().method_4616(id, texture);
        });
        return id;
    }

    /**
     * Elapsed milliseconds wrap at totalDelay, and the first frame whose cumulative delay exceeds
     * that time is chosen. With delays 100, 50, 150 (total 300) and 1270 ms elapsed, 1270 % 300 =
     * 70, which selects list entry 0, GIF frame 0.
     */
    public class_2960 getCurrentFrameIdentifier() {
        if (!processingComplete || frameIdentifiers.isEmpty()) {
            // Until the background pass finishes, the preview is returned.
            return getFirstFrameIdentifier();
        }

        long timeInAnim = (System.currentTimeMillis() - animationStart) % totalDelay;
        int acc = 0;
        for (int i = 0; i < frameDelays.size(); i++) {
            acc += frameDelays.get(i);
            if (timeInAnim < acc) {
                return frameIdentifiers.get(i);
            }
        }
        // Reached only if timeInAnim is not below the running sum, which the modulo by totalDelay
        // rules out while both lists hold one entry per frame.
        return frameIdentifiers.getLast();
    }

    public void close() {
        // Set first so registrations still queued when they run see it and skip.
        closed = true;
        if (firstFrameIdentifier != null) {
            // When processing reached frame 0, entry 0 of frameIdentifiers is this same id.
            class_310.method_1551().method_1531().method_4615(firstFrameIdentifier);
        }
        for (class_2960 frameId : frameIdentifiers) {
            class_310.method_1551().method_1531().method_4615(frameId);
        }
        // With the list empty, getCurrentFrameIdentifier falls back to the first-frame id from now
        // on.
        frameIdentifiers.clear();
    }

    /**
     * Each extractor reads the frame's metadata as a tree in the reader's native format and leaves
     * the parsing to GifUtil.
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
