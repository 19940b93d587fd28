/*
 * Schedules a single clear of the temporary password 300 seconds ahead on one daemon thread. Each
 * scheduleClear call cancels a still-pending clear first, so the password is cleared 300 seconds
 * after the latest call.
 */
package me.marti.imageoverlay.client.crypto;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class PasswordTimeoutManager {

    private static final ScheduledExecutorService SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "PasswordTimeoutManager");
                // A daemon thread does not keep the JVM running at exit.
                t.setDaemon(true);
                return t;
            });

    private static ScheduledFuture<?> task;

    private PasswordTimeoutManager() {}

    /**
     * Synchronized so concurrent callers cannot both replace task and leave an extra clear
     * scheduled.
     */
    static synchronized void scheduleClear() {
        if (task != null && !task.isDone()) task.cancel(true);
        task = SCHEDULER.schedule(TempPasswordStorage::clearPassword, 300L, TimeUnit.SECONDS);
    }
}
