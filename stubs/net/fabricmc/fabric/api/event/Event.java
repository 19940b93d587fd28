// Stand-in for the Fabric loader and Fabric API (not served here): only what the mod calls.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** A list of listeners that the host calls when the event happens. */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Calls every registered listener in order. */
    public void fire(Consumer<T> call) {
        listeners.forEach(call);
    }
}
