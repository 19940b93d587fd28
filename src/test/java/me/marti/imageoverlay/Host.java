package me.marti.imageoverlay;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.client.main.Main;

/**
 * Runs the stand-in host with the mod, as the README's start command does, feeding it console
 * lines and reading what it prints. One host a JVM, since the client is one instance.
 */
public final class Host {
    private final PipedWriter console = new PipedWriter();
    private final StringBuffer output = new StringBuffer();
    private int marks;

    public Host(Path gameDir) throws IOException {
        BufferedReader reader = new BufferedReader(new PipedReader(console, 1 << 16));
        PrintStream out = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                output.append((char) b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                output.append(new String(b, off, len, StandardCharsets.UTF_8));
            }
        }, true, StandardCharsets.UTF_8);
        Thread game = new Thread(() -> {
            try {
                Main.run(gameDir, reader, out);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "Host");
        game.setDaemon(true);
        game.start();
    }

    /** Types the lines into the console. */
    public void send(String... lines) throws IOException {
        for (String line : lines) console.write(line + "\n");
        console.flush();
    }

    /** Sends the lines, then waits until the host has handled them; returns what they printed. */
    public String run(String... lines) throws Exception {
        int from = output.length();
        String mark = "mark-" + (++marks);
        send(lines);
        send(mark);
        awaitFrom(from, "Unknown console line: " + mark);
        return output.substring(from, output.indexOf("Unknown console line: " + mark, from));
    }

    /** The draw calls of the next frame. */
    public List<String> frame() throws Exception {
        return Arrays.asList(run("frame").split("\n"));
    }

    /** Waits until the text has been printed since the given output position. */
    public String awaitFrom(int from, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (output.indexOf(text, from) < 0) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Host never printed '" + text + "'. Output:\n" + output.substring(from));
            Thread.sleep(20);
        }
        return output.substring(from);
    }

    /** Sends the lines and waits for the text to be printed. */
    public String await(String text, String... lines) throws Exception {
        int from = output.length();
        send(lines);
        return awaitFrom(from, text);
    }

    public int position() {
        return output.length();
    }

    /** Writes a one-colour PNG of the given size. */
    public static void png(Path file, int width, int height, int argb) throws IOException {
        Files.createDirectories(file.getParent());
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, argb);
        ImageIO.write(image, "png", file.toFile());
    }

    /** Writes an animated GIF: one full 4x4 frame a colour, each shown for its delay in 1/100 s. */
    public static void gif(Path file, int[] colors, int[] delays) throws IOException {
        Files.createDirectories(file.getParent());
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file.toFile())) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < colors.length; i++) {
                BufferedImage frame = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) frame.setRGB(x, y, colors[i]);
                ImageWriteParam param = writer.getDefaultWriteParam();
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), param);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                control.setAttribute("delayTime", String.valueOf(delays[i]));
                control.setAttribute("disposalMethod", "doNotDispose");
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frame, null, meta), param);
            }
            writer.endWriteSequence();
        }
    }

    /** Serves the files of a folder over HTTP on a free loopback port; a missing file is a 404. */
    public static HttpServer serve(Path folder) throws IOException {
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            boolean found = Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The x and y of the first draw call that starts with the given text. */
    public static int[] at(List<String> frame, String start) {
        String line = frame.stream().filter(l -> l.startsWith(start)).findFirst()
                .orElseThrow(() -> new AssertionError("No '" + start + "' in " + frame));
        String[] words = line.substring(start.length()).trim().split(" ");
        return new int[]{(int) Double.parseDouble(words[0]), (int) Double.parseDouble(words[1])};
    }
}
