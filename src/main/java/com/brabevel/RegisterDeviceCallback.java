/*
 * Turns the register-device reply into a UserSession for UserManagerImpl. A successful response
 * whose body is a Map yields a session built from its "authenticationToken" entry and the device
 * id sent in the request; anything else yields null. The result goes through setSessionIfChanged,
 * is persisted if it changed, and only then is the caller's callback invoked.
 */
package com.brabevel;

import com.brabevel.core.api.APIResponse;
import com.brabevel.core.api.NetworkCoordinatorCallback;
import com.brabevel.core.management.UserSession;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.user.interfaces.UserManagerCallback;

import java.util.Map;

final class RegisterDeviceCallback implements NetworkCoordinatorCallback {
  private final UserManagerImpl userManager;
  private final String deviceId;
  private final UserManagerCallback callback;

  private RegisterDeviceCallback(
      UserManagerImpl userManager, String deviceId, UserManagerCallback callback) {
    this.userManager = userManager;
    this.deviceId = deviceId;
    this.callback = callback;
  }

  public static NetworkCoordinatorCallback create(
      UserManagerImpl userManager, String deviceId, UserManagerCallback callback) {
    return new RegisterDeviceCallback(userManager, deviceId, callback);
  }

  @Override public void onResponseReceived(APIResponse response) {
    Plog.v("API request returned");
    Plog.v("Process Register response");

    // Staying null on failure means a failed registration clears an existing session:
    // setSessionIfChanged(null) returns true whenever a session exists, and null is then saved.
    UserSession session = null;
    if (response.isSuccessful()) {
      Object o = response.getBody();

      if (o != null && o instanceof Map<?, ?>) {
        // A body without this key still produces a session, but with a null token.
        String token = (String) ((Map<?, ?>) o).get("authenticationToken");
        Plog.v("Register response OK");
        session = new UserSession(token, deviceId);
      }
    }

    //Set the session and notify listeners only if it's a meaningful update
    if (userManager.setSessionIfChanged(session)) {
      userManager.storage.saveUserSession(session);
      userManager.currentSession = null; //So that the logic in getCurrentUserSession will attempt to retrieve the value from storage.
    }

    // The caller is notified only after any session change has been saved, for successful and
    // failed responses alike.
    callback.onReceived(response);
  }
}
