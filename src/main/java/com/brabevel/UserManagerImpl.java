/*
 * Keeps the current UserSession in memory, backed by Storage, and reports changes to registered
 * listeners. registerDevice and logout send POST requests through NetworkCoordinator. Their
 * callbacks, RegisterDeviceCallback and LogoutCallback, call setSessionIfChanged and persist the
 * result through the package-visible storage field. setPreferredLanguage edits and saves the
 * current session directly. Each listener notification runs on its own newly started thread, so
 * listeners are called off the caller's thread, in no fixed order.
 */
package com.brabevel;

import android.content.Context;
import android.content.res.Configuration;

import com.google.gson.Gson;
import com.brabevel.core.api.ApiTypes;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.Storage;
import com.brabevel.core.management.UserManager;
import com.brabevel.core.management.UserSession;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.user.interfaces.UserManagerCallback;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The {@link UserManagerImpl} manages the current user session.
 *
 */
@Singleton
public class UserManagerImpl implements UserManager {

    private static final String logTag = UserManager.class.getSimpleName();

    //The current user session
    UserSession currentSession;

    /**
     * A copy-on-write set lets notification loops iterate while listeners are added or removed.
     * removeListener sets it to null once it is empty and addListener recreates it, so every
     * reader checks for null.
     */
    Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();

    /**
     * Package-visible so the network callbacks can save sessions without a wrapper method.
     */
    @Dependency
    Storage storage;

    @Dependency
    Context context;

    @Dependency
    private NetworkCoordinator networkCoordinator;

    @Dependency
    private CoreConfiguration configuration;

    @Override
    public void start() {
        // do nothing
    }

    @Override
    public UserSession getCurrentUserSession() {

        // A null from storage leaves the cache null, so each call goes back to storage until a
        // session exists.
        if (currentSession == null) {
            currentSession = storage.getUserSession();
        }

        return currentSession;
    }

    @Override
    public void registerDevice(UserManagerCallback callback) {

        // The same deviceId goes into the request and into RegisterDeviceCallback, so the session
        // built from the reply carries the id that was registered.
        String deviceId = DeviceIdentity.getDeviceUuid(context);

        Plog.v("+ registerDevice (with deviceId '" + deviceId + "')");

        DeviceInfoRequest deviceInfo = new DeviceInfoRequest(deviceId,
                "android",
                android.os.Build.VERSION.RELEASE,
                android.os.Build.MANUFACTURER,
                android.os.Build.MODEL);

        String baseUrl = configuration.getSdkConfiguration().getBaseUrl();
        String urlString = configuration.getUserManagerConfiguration().getRegisterDeviceUrl();

        // The null check comes after both configuration reads. On a null base URL the method logs
        // and returns without invoking the callback.
        if (baseUrl == null) {
            Plog.e("Cannot register device whilst base URL is null");
            return;
        }

        urlString = baseUrl + urlString;

        Plog.v("About to make API request");

        // Make a request
        String bodyJson = new Gson().toJson(deviceInfo, DeviceInfoRequest.class);
        ApiRequest request = new ApiRequest(urlString, bodyJson, ApiTypes.HttpMethodType.HTTP_POST,
                ApiTypes.HttpTaskType.DATA_TASK);

        // RegisterDeviceCallback updates and saves the session before it calls the caller's
        // callback.
        networkCoordinator.sendRequest(request, ApiTypes.HttpPriority.HIGH_PRIORITY, true,
                RegisterDeviceCallback.create(this, deviceId, callback));
    }

    @Override
    public void logout(UserManagerCallback callback) {
        String urlString = configuration.getUserManagerConfiguration().getLogoutUrl();

        String baseUrl = configuration.getSdkConfiguration().getBaseUrl();
        // As in registerDevice, a null base URL ends the call with only a log entry, and the
        // callback is never invoked.
        if (baseUrl == null) {
            Plog.e("Cannot register device whilst base URL is null");
            return;
        }

        urlString = baseUrl + urlString;

        // Logout posts an empty body; LogoutCallback clears the session only when the response is
        // successful.
        ApiRequest request = new ApiRequest(urlString, "", ApiTypes.HttpMethodType.HTTP_POST,
                ApiTypes.HttpTaskType.DATA_TASK);

        networkCoordinator.sendRequest(request, ApiTypes.HttpPriority.HIGH_PRIORITY, false,
                LogoutCallback.create(this, callback));
    }

    @Override
    public void stop() {

        // Clears only the cache. The stored session stays and is reloaded by the next
        // getCurrentUserSession, and listeners are not notified.
        currentSession = null;

        Plog.v("- UserManager Stopped.");
    }

    //Compares the incoming session with the current session and notifies listeners if there is a meaningful difference.
    synchronized boolean setSessionIfChanged(UserSession updatedSession) {
        // Decision table: both non-null notifies only when isEqual is false; current non-null and
        // updated null is a logout; current null and updated non-null is a login; both null does
        // nothing. Example: cached session A and an equal incoming session B return false, so the
        // callers save nothing.
        boolean notify = false;

        // getCurrentUserSession may load from storage, so the comparison is against the persisted
        // session even when the cache was cleared.
        UserSession currentUserSession = getCurrentUserSession();

        if (currentUserSession != null) {
            if (updatedSession != null) {
                if (!currentUserSession.isEqual(updatedSession)) {
                    notify = true;
                }
            } else {
                notify = true; // logged out - notify
            }
        } else {
            if (updatedSession != null) {
                notify = true; // logged in - notify
            }
        }

        if (notify) {
            // The cache is updated inside this synchronized method before notifying, so concurrent
            // callers cannot interleave the compare and the set.
            currentSession = updatedSession;
            notifySessionListeners(updatedSession);
            return true;
        }

        return false;
    }

    private synchronized void notifySessionListeners(UserSession newSession) {
        Plog.v("Notifying listeners for updated UserSession");

        if (listeners != null) {
            for (Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                // Each listener gets its own thread, so a slow listener does not delay the others;
                // the task catches and logs listener exceptions.
                new Thread(UserSessionUpdatedTask.create(listener, newSession)).start();
            }
        }
    }

    @Override
    public void setPreferredLanguage(String language, boolean shouldEnforceLanguage) {
        // When enforcing, the app resources' configuration is switched to the given language, for
        // example "fr" becomes new Locale("fr"). This happens before, and independently of, the
        // session check below.
        if (shouldEnforceLanguage) {

            Configuration conf = context.getResources().getConfiguration();
            conf.setLocale(new Locale(language));
            Context notLocalizedContext = context.createConfigurationContext(conf);
            context.getResources().updateConfiguration(conf, notLocalizedContext.getResources().getDisplayMetrics());
        }

        // Without a session, nothing is stored or notified, although any locale enforcement above
        // has already taken effect.
        UserSession userSession = getCurrentUserSession();
        if (userSession != null) {
            boolean shouldSetPreferredLanguage = false;

            // A change is any null-to-value, value-to-null or differing-string transition.
            // Example: stored "en" with "en" skips; stored "en" with null saves null; stored null
            // with "de" saves "de".
            if (userSession.getPreferredLanguage() == null) {
                if (language != null) {
                    shouldSetPreferredLanguage = true;
                }

            } else {
                if (language != null) {
                    shouldSetPreferredLanguage = !userSession.getPreferredLanguage().equals(language);
                } else {
                    shouldSetPreferredLanguage = true;
                }
            }

            if (shouldSetPreferredLanguage) {
                // userSession is the cached currentSession object, so the cache is mutated in
                // place before being saved. Only preferred-language listeners are notified, not
                // session listeners.
                userSession.setPreferredLanguage(language);
                storage.saveUserSession(userSession);
                notifyPreferredLanguageListeners(language);
            } else {
                Plog.v("Trying to set the same preferred language - won't update");
            }

        } else {
            Plog.e("Trying to set preferred language but user session doesn't exist - won't have any effect");
        }
    }

    @Override
    public synchronized void addListener(Listener listener) {
        // Recreated here because removeListener drops the set to null when its last listener is
        // removed.
        if (listeners == null) listeners = new CopyOnWriteArraySet<>();
        listeners.add(listener);
    }

    @Override
    public synchronized void removeListener(Listener listener) {
        if (listeners != null) {
            listeners.remove(listener);
            // An emptied set is replaced by null; addListener creates a new one on the next add.
            if (listeners.size() == 0) {
                listeners = null;
            }
        }

    }

    private synchronized void notifyPreferredLanguageListeners(String preferredLanguage) {
        Plog.v("Notifying listeners for updated UserSession");

        if (listeners != null) {
            for (Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                // One new thread per listener, as with session updates; the notifications are
                // started here but run later.
                new Thread(PreferredLanguageUpdatedTask.create(listener, preferredLanguage)).start();
            }
        }
    }
}
