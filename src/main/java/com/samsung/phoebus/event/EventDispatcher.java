/*
 * Keeps, for each event class, a copy-on-write list of handlers in a concurrent map. dispatchEvent
 * calls the handlers of exactly that class, in the order they were registered; handlers registered
 * for a superclass or an interface are not reached. A register or unregister during a dispatch
 * does not change the loop already running, because that loop iterates over a snapshot.
 */
package com.samsung.phoebus.event;

import com.samsung.phoebus.utils.LogDog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Hands each event to the handlers registered for its class, on the dispatching thread.
 */
public class EventDispatcher {
    private static final String TAG = "EventDispatcher";
    private static final EventDispatcher sDefault = new EventDispatcher();

    private final Map<Class<?>, List<Consumer<?>>> mHandlers = new ConcurrentHashMap<>();

    public static EventDispatcher getDefault() {
        return sDefault;
    }

    public <T> void registerHandler(Class<T> type, Consumer<? super T> handler) {
        // Registering the same handler twice adds it twice, so it runs twice for each event;
        // unregisterHandler removes only one copy.
        mHandlers.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(handler);
    }

    public <T> void unregisterHandler(Class<T> type, Consumer<? super T> handler) {
        List<Consumer<?>> handlers = mHandlers.get(type);
        if (handlers != null) {
            handlers.remove(handler);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> void dispatchEvent(Class<T> type, T event) {
        List<Consumer<?>> handlers = mHandlers.get(type);
        if (handlers == null || handlers.isEmpty()) {
            LogDog.w(TAG, "missed ", type.getSimpleName(), " ", event);
            return;
        }
        for (Consumer<?> handler : handlers) {
            ((Consumer<T>) handler).accept(event);
        }
    }
}
