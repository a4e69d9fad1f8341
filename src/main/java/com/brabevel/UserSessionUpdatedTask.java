/*
 * Delivers one session change to a single UserManager listener. UserManagerImpl runs each task on
 * its own new thread, and the session may be null when the user was logged out.
 */
package com.brabevel;

import com.brabevel.core.management.UserManager;
import com.brabevel.core.management.UserSession;
import com.brabevel.core.nativecore.wrappers.Plog;

final class UserSessionUpdatedTask implements Runnable {
  private final UserManager.Listener listener;
  private final UserSession session;

  private UserSessionUpdatedTask(UserManager.Listener listener, UserSession session) {
    this.listener = listener;
    this.session = session;
  }

  public static Runnable create(UserManager.Listener listener, UserSession session) {
    return new UserSessionUpdatedTask(listener, session);
  }

  @Override public void run() {
    // Listener exceptions are caught and logged as warnings, so a failing listener does not end
    // its thread with an uncaught exception.
    try {
      listener.onUserSessionUpdatedTo(session);
      Plog.v("Done notifying" + listener.getClass().getSimpleName());
    } catch (Exception ex) {
      Plog.w("Exception while notifying - " + ex.getMessage());
    }
  }
}
