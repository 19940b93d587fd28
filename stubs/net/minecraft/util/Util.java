// Stand-in for the game client (not served here): only what the mod calls.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "IO-Worker");
        thread.setDaemon(true);
        return thread;
    });

    private Util() {}

    /** Threads for file and network work. */
    public static ExecutorService ioPool() {
        return IO_POOL;
    }
}
