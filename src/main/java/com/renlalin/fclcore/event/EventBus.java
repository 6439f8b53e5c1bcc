/*
 * Keeps one channel per event class, made on first request, and fires an event to every listener
 * still alive on that channel. Listeners are held only through weak references, so a listener that
 * nothing else keeps can be collected and is then dropped.
 */
package com.renlalin.fclcore.event;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Event channels by event type; listeners are held weakly. */
public class EventBus {
    private final Map<Class<?>, Channel<?>> channels = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T> Channel<T> channel(Class<T> type) {
        // Synchronized because the HashMap is shared. The unchecked cast holds because each
        // channel is stored under the class it was requested for.
        return (Channel<T>) channels.computeIfAbsent(type, k -> new Channel<T>());
    }

    public static class Channel<T> {
        private final CopyOnWriteArrayList<WeakReference<Consumer<T>>> listeners = new CopyOnWriteArrayList<>();

        public void registerWeak(Consumer<T> listener) {
            listeners.add(new WeakReference<>(listener));
        }

        public void unregister(Consumer<T> listener) {
            // Also clears references whose listener was already collected.
            listeners.removeIf(r -> r.get() == null || r.get() == listener);
        }

        public void fireEvent(T event) {
            for (WeakReference<Consumer<T>> r : listeners) {
                Consumer<T> l = r.get();
                // The iterator works on a snapshot of the copy-on-write list, so removing here
                // does not disturb the loop.
                if (l == null) listeners.remove(r);
                else l.accept(event);
            }
        }
    }
}
