/*
 * Turns the set of currently resumed activities into a foreground or background state and tells
 * registered listeners when that state changes. initialize registers the one shared instance for
 * activity lifecycle callbacks on the application. Each resume or pause adds or removes the
 * activity's hash code, and updateState maps an empty set to BACKGROUND and a non-empty one to
 * FOREGROUND. setState notifies only on a real change, starting one new thread per listener, and
 * every destroyed activity likewise notifies each listener on its own thread.
 */
package com.brabevel.core.management;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.interfaces.Advertiser;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.utils.PointrHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Singleton
final public class ActivityStatusTracker implements Application.ActivityLifecycleCallbacks, Advertiser
{

    /**
     * Every callback here is invoked on a newly started thread, not on the thread that delivered
     * the lifecycle event, so implementations must handle their own threading.
     */
    public interface Listener
    {
        /**
         * This callback is sent when application goes to background.
         */
        void onApplicationInBackground();

        /**
         * This callback is sent when application comes to foreground.
         */
        void onApplicationInForeground();

        /**
         * This callback is sent when an activity of the application is destroyed.
         */
        void onApplicationStopped();
    }

    /// possible activity states for application in the device
    public enum ActivityState { UNKNOWN, FOREGROUND, BACKGROUND }

    /**
     * Null until the first registration and set back to null when the last listener leaves; a
     * CopyOnWriteArraySet lets the notify loops iterate a snapshot while other threads add or
     * remove listeners.
     */
    private Set<Listener> listeners;
    /**
     * Hash codes of the activities that are resumed right now; an empty set means no activity of
     * the app is in front.
     */
    private final Set<Integer> resumedActivities = new HashSet<>();

    /**
     * Starting at UNKNOWN means the first setState call with either real value counts as a change
     * and notifies listeners.
     */
    private ActivityState state = ActivityState.UNKNOWN;

    private static ActivityStatusTracker instance;
    private static Context appContext;

    @Override
    public final void addListener(Object listener)
    {
        // The cast throws ClassCastException when the object does not implement Listener.
        registerListener((Listener) listener);
    }

    @Override
    public final void removeListener(Object listener)
    {
        unregisterListener((Listener) listener);
    }

    ActivityStatusTracker() {}

    /**
     * Creates the instance on the first call and returns that same object afterwards; initialize
     * registers this object with the application.
     */
    public static ActivityStatusTracker getInstance()
    {
        if (instance == null)
        {
            instance = new ActivityStatusTracker();
        }
        return instance;
    }

    public boolean isInForeground()
    {
        // Before any resume or pause has set the state, and only once initialize has stored a
        // context, the state is resolved through PointrHelper; this goes through setState, so
        // listeners are notified of the resolved value. With no context the state stays UNKNOWN
        // and the method returns false.
        if (this.state == ActivityState.UNKNOWN && appContext != null)
        {
            if (PointrHelper.isAppInBackground(appContext))
            {
                setState(ActivityState.BACKGROUND);
            }
            else
            {
                setState(ActivityState.FOREGROUND);
            }
        }

        return this.state == ActivityState.FOREGROUND;
    }

    /**
     * Synchronized with unregisterListener so the lazy creation and the null reset of the set
     * cannot interleave; registering the same listener twice keeps one entry.
     */
    public synchronized void registerListener(Listener listener)
    {
        if (listeners == null)
        {
            listeners = new CopyOnWriteArraySet<>();
        }
        listeners.add(listener);
    }

    public synchronized void unregisterListener(Listener listener)
    {
        if (listeners != null)
        {
            listeners.remove(listener);
            // Dropping the empty set makes the notify methods see null and skip the loop entirely.
            if (listeners.size() <= 0)
            {
                listeners = null;
            }
        }
    }

    public static void initialize(Context context)
    {
        if (context ==  null)
        {
            Plog.e("ActivityStatusTracker will not work - context is null.");
            return;
        }

        // Only the first call with a non-null context registers the callbacks; later calls see
        // appContext already set, so the instance is never registered twice. The application
        // context is cast to Application to reach registerActivityLifecycleCallbacks.
        if (appContext == null)
        {
            appContext = context.getApplicationContext();

            Application app = (Application) appContext;
            app.registerActivityLifecycleCallbacks(ActivityStatusTracker.getInstance());
        }
    }

    // On create.
    @Override
    final public void onActivityCreated(Activity activity, Bundle bundle)
    {
        Plog.v("+ onActivityCreated");
    }

    // On start.
    @Override
    public final void onActivityStarted(Activity activity)
    {
        Plog.v("+ onActivityStarted");
    }

    // On stop.
    @Override
    public final void onActivityStopped(Activity activity)
    {
        Plog.v("+ onActivityStopped");
    }

    // On resume.
    @Override
    final public void onActivityResumed(Activity activity)
    {
        Plog.v("+ onActivityResumed");
        this.resumedActivities.add(activity.hashCode());
        updateState();
    }

    // On pause.
    @Override
    final public void onActivityPaused(Activity activity)
    {
        Plog.v("+ onActivityPaused");
        // Removing a hash code that is not in the set leaves it unchanged.
        this.resumedActivities.remove(activity.hashCode());
        updateState();
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle)
    {
        // unused
    }

    // private methods
    private void updateState()
    {
        // Example: with activities A and B resumed, pausing A leaves B in the set, so FOREGROUND
        // is requested again and setState only logs; pausing B as well empties the set and
        // triggers the BACKGROUND notification.
        if (this.resumedActivities.isEmpty())
        {
            setState(ActivityState.BACKGROUND);
        }
        else
        {
            setState(ActivityState.FOREGROUND);
        }
    }

    private void notifyListenersBackground()
    {
        Plog.v("Notify application is in background.");
        // Reading the field once into a local keeps the loop working even if unregisterListener
        // sets the field to null meanwhile.
        final Set<Listener> current = listeners;
        if (current != null)
        {
            Plog.v(current.size() + " listeners");
            for (final Listener listener : current)
            {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                // One thread per listener keeps a slow listener from blocking the lifecycle
                // callback or the other listeners; the order in which listeners run is not fixed.
                new Thread(() -> dispatchBackground(listener)).start();
            }
        }
    }

    public static void dispatchBackground(Listener listener)
    {
        listener.onApplicationInBackground();
        Plog.v("Done notifying" + listener.getClass().getSimpleName());
    }

    public static void dispatchStopped(Listener listener)
    {
        listener.onApplicationStopped();
        Plog.v("Done notifying" + listener.getClass().getSimpleName());
    }

    private void notifyListenersForeground()
    {
        Plog.v("Notify application is in foreground.");
        final Set<Listener> current = listeners;
        if (current != null)
        {
            Plog.v(current.size() + " listeners");
            for (final Listener listener : current)
            {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                new Thread(() -> dispatchForeground(listener)).start();
            }
        }
    }

    public static void dispatchForeground(Listener listener)
    {
        listener.onApplicationInForeground();
        Plog.v("Done notifying" + listener.getClass().getSimpleName());
    }

    private void setState(ActivityState newState)
    {
        // Any newState other than BACKGROUND takes the foreground branch; within this class only
        // FOREGROUND and BACKGROUND are ever passed in.
        if (state != newState)
        {
            if (newState == ActivityState.BACKGROUND)
            {
                Plog.v("Entering BG");
                notifyListenersBackground();
            }
            else
            {
                Plog.v("Entering FG");
                notifyListenersForeground();
            }

            state = newState;
        }
        else
        {
            Plog.v("State is same, do nothing.");
        }
    }

    @Override
    public final void onActivityDestroyed(Activity activity)
    {
        // Runs for every destroyed activity, not only the last one, and leaves resumedActivities
        // and the state untouched.
        Plog.v("Notify application stopped.");
        final Set<Listener> current = listeners;
        if (current != null)
        {
            Plog.v(current.size() + " listeners");
            for (final Listener listener : current)
            {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                new Thread(() -> dispatchStopped(listener)).start();
            }
        }
    }
}
