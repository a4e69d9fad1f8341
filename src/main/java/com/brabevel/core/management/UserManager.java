/*
 * Declares the singleton-scoped user manager contract. Device registration and logout report
 * through a UserManagerCallback, while session and preferred-language changes reach registered
 * listeners; setPreferredLanguage takes a flag for whether those listeners are told.
 */
package com.brabevel.core.management;

import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.interfaces.PointrManager;
import com.brabevel.core.user.interfaces.UserManagerCallback;

@Singleton
public interface UserManager extends PointrManager {

    interface Listener {
        void onUserSessionUpdatedTo(UserSession userSession);
        void onPreferredLanguageUpdatedTo(String preferredLanguage);
    }

    void registerDevice(UserManagerCallback callback);
    void logout(UserManagerCallback callback);
    void addListener(Listener listener);
    void removeListener(Listener listener);
    void setPreferredLanguage(String preferredLanguage, boolean notifyListeners);
    UserSession getCurrentUserSession();
}
