/*
 * Keeps the public and internal listener lists the engine notifies. Both lists are copy-on-write,
 * so adding a listener while a notification loop runs does not disturb that loop. The getters hand
 * out the live lists, not copies.
 */
package com.fenbenix.core.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FenbenixEventPipeline {
    private final List<IFenbenixEventListener> globalEvents = new CopyOnWriteArrayList<>();
    private final List<IFenbenixInternalEventListener> internalEventListeners = new CopyOnWriteArrayList<>();

    public void addGlobalEvents(IFenbenixEventListener listener) {
        globalEvents.add(listener);
    }

    public List<IFenbenixEventListener> getGlobalEvents() {
        return globalEvents;
    }

    public void addInternalEventListener(IFenbenixInternalEventListener listener) {
        internalEventListeners.add(listener);
    }

    public List<IFenbenixInternalEventListener> getInternalEventListeners() {
        return internalEventListeners;
    }
}
