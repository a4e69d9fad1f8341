/*
 * Handles the network reply to a UserManagerImpl logout request: a success clears the session, and
 * the response is then forwarded to the caller's callback whatever its status.
 */
package com.brabevel;

import com.brabevel.core.api.APIResponse;
import com.brabevel.core.api.NetworkCoordinatorCallback;
import com.brabevel.core.user.interfaces.UserManagerCallback;

final class LogoutCallback implements NetworkCoordinatorCallback {
  private final UserManagerImpl userManager;
  private final UserManagerCallback callback;

  private LogoutCallback(UserManagerImpl userManager, UserManagerCallback callback) {
    this.userManager = userManager;
    this.callback = callback;
  }

  public static NetworkCoordinatorCallback create(
      UserManagerImpl userManager,
      UserManagerCallback callback
  ) {
    return new LogoutCallback(userManager, callback);
  }

  @Override public void onResponseReceived(APIResponse response) {
    // Only a successful response clears the session. setSessionIfChanged(null) returns true only
    // when a session existed, so storage is written just when the session actually changed.
    if (response.isSuccessful()) {
      if (userManager.setSessionIfChanged(null)) {
        userManager.storage.saveUserSession(null);
      }
    }

    callback.onReceived(response);
  }
}
