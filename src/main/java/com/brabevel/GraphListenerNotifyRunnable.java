/*
 * Calls onGraphUpdated on a single graph listener and logs the outcome. GraphManagerImpl starts a
 * new thread with one of these for each registered listener.
 */
package com.brabevel;

import com.brabevel.core.management.GraphManager;
import com.brabevel.core.nativecore.wrappers.Plog;

final class GraphListenerNotifyRunnable implements Runnable  {

    private final GraphManager.Listener listener;

    private GraphListenerNotifyRunnable(GraphManager.Listener listener) {
        this.listener = listener;
    }

    public static Runnable create(GraphManager.Listener listener) {
        return new GraphListenerNotifyRunnable(listener);
    }

    @Override // java.lang.Runnable
    public final void run() {
        // An Exception thrown by the listener is caught and logged as a warning, so it ends only
        // this task and never escapes the thread as an uncaught exception.
        try {
            this.listener.onGraphUpdated();
            Plog.v("Done notifying" + this.listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }
}
