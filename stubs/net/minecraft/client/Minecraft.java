// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.io.PrintStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;

/** The client: one instance, made by the host before any mod class loads. */
public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    /** Where the host prints chat, screens and frames. */
    public final PrintStream out;
    public final Gui gui = new Gui(this);
    public final MouseHandler mouseHandler = new MouseHandler();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public volatile ClientLevel level;
    public volatile LocalPlayer player;

    private final Window window = new Window(480, 270);
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(File gameDirectory, PrintStream out) {
        this.gameDirectory = gameDirectory;
        this.out = out;
        new File(gameDirectory, "config").mkdirs();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** Queues a task for the game thread, which runs it at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void setScreenAndShow(Screen screen) {
        gui.setScreen(screen);
    }

    /** Runs the queued tasks; one that throws is logged and the rest still run. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("Error executing task");
                e.printStackTrace();
            }
        }
    }
}
