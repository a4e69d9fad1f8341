/*
 * Wraps a listener in a Runnable whose run passes it to ActivityStatusTracker.dispatchBackground.
 */
package com.brabevel;

import com.brabevel.core.management.ActivityStatusTracker;

public final class ResumedNotifier implements Runnable {

    private final ActivityStatusTracker.Listener listener;

    private ResumedNotifier(final ActivityStatusTracker.Listener listener) {
        this.listener = listener;
    }

    /**
     * The constructor is private, so this factory is the only way to create one.
     */
    public static Runnable create(final ActivityStatusTracker.Listener listener) {
        return new ResumedNotifier(listener);
    }

    @Override
    public final void run() {
        ActivityStatusTracker.dispatchBackground(listener);
    }
}
