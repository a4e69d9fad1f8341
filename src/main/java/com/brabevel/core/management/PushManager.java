package com.brabevel.core.management;

import com.brabevel.core.push.interfaces.PushManagerCallback;
import com.brabevel.core.push.interfaces.PushTokenRegistrationCallback;

/**
 * Registers the app and its push token with the server.
 */
public interface PushManager {

    void registerPushToken(String token, PushTokenRegistrationCallback callback);

    void registerAppForPush(PushManagerCallback callback);

    void unregisterAppFromPush(PushTokenRegistrationCallback callback);

    boolean shouldRegisterToPush();
}
