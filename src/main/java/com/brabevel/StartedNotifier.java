/*
 * Wraps a listener in a Runnable whose run passes it to ActivityStatusTracker.dispatchStopped.
 */
package com.brabevel;

import com.brabevel.core.management.ActivityStatusTracker;

public final class StartedNotifier implements Runnable {

    private final ActivityStatusTracker.Listener listener;

    private StartedNotifier(final ActivityStatusTracker.Listener listener) {
        this.listener = listener;
    }

    /**
     * The constructor is private, so this factory is the only way to create one.
     */
    public static Runnable create(final ActivityStatusTracker.Listener listener) {
        return new StartedNotifier(listener);
    }

    @Override
    public final void run() {
        ActivityStatusTracker.dispatchStopped(listener);
    }
}
