// Stand-in for the game and its mod loader (not served here). It plays the host: it creates the
// client, loads the mods named by every fabric.mod.json on the class path, fires client command
// registration, then runs the 20-tick game loop and takes console lines (see README).
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class Main {
    private static final long TICK_MS = 50;

    private final Minecraft client;
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /** The vanilla HUD: only the hotbar draws something, so the layers around it can be seen. */
    private final Map<Identifier, HudElement> vanillaHud;
    private final List<Integer> keysToRelease = new ArrayList<>();
    private boolean running = true;
    private boolean printFrame;
    private long waitUntil;
    /** The GLFW number of the mouse button held down (0 left, 1 right, 2 middle), or -1 for none. */
    private int mouseX, mouseY, heldButton = -1;

    private Main(Minecraft client) {
        this.client = client;
        this.vanillaHud = Map.of(VanillaHudElements.HOTBAR, (context, tick) -> {
            if (client.level == null) return;
            Window window = client.getWindow();
            int left = window.getGuiScaledWidth() / 2 - 91;
            context.fill(left, window.getGuiScaledHeight() - 22, left + 182, window.getGuiScaledHeight(), 0xFF3C3C3C);
        });
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        run(gameDir, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        // Ends threads a mod left running, as closing the game does.
        System.exit(0);
    }

    /** Starts the game in gameDir and runs it until a quit line or the end of the console. */
    public static void run(Path gameDir, BufferedReader console, PrintStream out) throws Exception {
        Minecraft client = new Minecraft(gameDir.toAbsolutePath().toFile(), out);
        FabricLoader.getInstance().loadMods();
        Main host = new Main(client);
        // Commands are registered once here, before any world is joined; in the game Fabric fires
        // this callback when a world's command tree arrives, so again on each join.
        ClientCommandRegistrationCallback.EVENT.fire(callback -> callback.register(host.dispatcher, new CommandBuildContext()));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = console.readLine()) != null; ) host.lines.add(line.strip());
            } catch (IOException ignored) {
                // The console closed; the game ends as with quit.
            }
            host.lines.add("quit");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        host.loop();
    }

    /** One console line a tick: the line, queued tasks, end-of-tick callbacks, then a frame. */
    private void loop() throws InterruptedException {
        long nextTick = System.currentTimeMillis();
        while (running) {
            if (System.currentTimeMillis() >= waitUntil) {
                String line = lines.poll();
                if (line != null && !line.isEmpty()) handle(line);
            }
            client.runTasks();
            ClientTickEvents.END_CLIENT_TICK.fire(callback -> callback.onEndTick(client));
            for (int key : keysToRelease) pressKey(key, false);
            keysToRelease.clear();
            // Each tick draws one frame here; the game draws frames apart from ticks, usually
            // several per tick.
            drawFrame();
            nextTick += TICK_MS;
            Thread.sleep(Math.max(0, nextTick - System.currentTimeMillis()));
        }
    }

    private void drawFrame() {
        List<String> calls = printFrame ? new ArrayList<>() : null;
        GuiGraphicsExtractor context = new GuiGraphicsExtractor(calls);
        try {
            if (!client.gameRenderer.gameRenderState().guiRenderState.isHudHidden) {
                HudElementRegistry.renderAll(context, new DeltaTracker(), vanillaHud);
            }
            Screen screen = client.gui.screen();
            if (screen != null) screen.extractRenderState(context, mouseX, mouseY, 0f);
        } catch (RuntimeException e) {
            System.err.println("Error drawing a frame");
            e.printStackTrace();
        }
        if (calls != null) calls.forEach(client.out::println);
        printFrame = false;
    }

    private void handle(String line) {
        String[] words = line.split("\\s+");
        Screen screen = client.gui.screen();
        try {
            switch (words[0]) {
                case "join" -> {
                    client.level = new ClientLevel();
                    client.player = new LocalPlayer();
                }
                case "leave" -> {
                    client.gui.setScreen(null);
                    client.level = null;
                    client.player = null;
                }
                case "key" -> {
                    int key = Integer.parseInt(words[1]);
                    if (screen != null) {
                        screen.keyPressed(new KeyEvent(key, 0, 0));
                    } else {
                        pressKey(key, true);
                        keysToRelease.add(key);
                    }
                }
                case "hold", "unhold" -> {
                    int key = Integer.parseInt(words[1]);
                    boolean down = words[0].equals("hold");
                    if (screen != null && down) screen.keyPressed(new KeyEvent(key, 0, 0));
                    InputConstants.setKeyDown(key, down);
                    if (screen == null || !down) KeyMapping.set(key, down);
                }
                case "press", "click" -> {
                    moveMouse(words);
                    heldButton = words.length > 3 ? Integer.parseInt(words[3]) : 0;
                    updateMouseHandler();
                    if (screen != null) screen.mouseClicked(mouseEvent(), false);
                    if (words[0].equals("click")) release(client.gui.screen());
                }
                case "drag" -> {
                    int oldX = mouseX, oldY = mouseY;
                    moveMouse(words);
                    updateMouseHandler();
                    if (screen != null && heldButton >= 0) screen.mouseDragged(mouseEvent(), mouseX - oldX, mouseY - oldY);
                }
                case "release" -> {
                    moveMouse(words);
                    release(screen);
                }
                case "scroll" -> {
                    moveMouse(words);
                    if (screen != null) screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(words[3]));
                }
                case "type" -> {
                    if (screen != null) line.substring(4).strip().chars().forEach(c -> screen.charTyped((char) c));
                }
                case "resize" -> {
                    client.getWindow().setGuiScaledSize(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                    if (screen != null) screen.init(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                }
                case "wait" -> waitUntil = System.currentTimeMillis() + Long.parseLong(words[1]);
                case "frame" -> printFrame = true;
                case "screen" -> client.out.println(screen == null ? "none" : screen.getClass().getSimpleName());
                case "quit" -> running = false;
                default -> {
                    if (line.startsWith("/")) runCommand(line.substring(1));
                    else client.out.println("Unknown console line: " + line);
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            client.out.println("Malformed console line: " + line);
        }
    }

    /** Runs a client command as if typed in chat; errors show in the chat as the game shows them. */
    private void runCommand(String command) {
        try {
            dispatcher.execute(command, new FabricClientCommandSource());
        } catch (CommandSyntaxException e) {
            client.gui.chat(Component.literal(e.describe()));
        } catch (RuntimeException e) {
            System.err.println("Command '" + command + "' failed");
            e.printStackTrace();
            client.gui.chat(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    private void pressKey(int key, boolean down) {
        InputConstants.setKeyDown(key, down);
        KeyMapping.set(key, down);
    }

    private void moveMouse(String[] words) {
        mouseX = Integer.parseInt(words[1]);
        mouseY = Integer.parseInt(words[2]);
    }

    private void release(Screen screen) {
        MouseButtonEvent event = mouseEvent();
        heldButton = -1;
        updateMouseHandler();
        if (screen != null) screen.mouseReleased(event);
    }

    private MouseButtonEvent mouseEvent() {
        return new MouseButtonEvent(mouseX, mouseY, heldButton);
    }

    private void updateMouseHandler() {
        client.mouseHandler.update(mouseX * Window.GUI_SCALE, mouseY * Window.GUI_SCALE, heldButton == 0);
    }
}
