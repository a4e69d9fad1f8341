/*
 * Notifies one UserManager listener of a new preferred language. UserManagerImpl starts one of
 * these tasks on its own new thread for each registered listener.
 */
package com.brabevel;

import com.brabevel.core.management.UserManager;
import com.brabevel.core.nativecore.wrappers.Plog;

final class PreferredLanguageUpdatedTask implements Runnable {
  private final UserManager.Listener listener;
  private final String language;

  private PreferredLanguageUpdatedTask(UserManager.Listener listener, String language) {
    this.listener = listener;
    this.language = language;
  }

  public static Runnable create(UserManager.Listener listener, String language) {
    return new PreferredLanguageUpdatedTask(listener, language);
  }

  @Override public void run() {
    // Any Exception from the listener is caught and only logged as a warning, so a throwing
    // listener does not end its thread with an uncaught exception.
    try {
      listener.onPreferredLanguageUpdatedTo(language);
      Plog.v("Done notifying" + listener.getClass().getSimpleName());
    } catch (Exception ex) {
      Plog.w("Exception while notifying - " + ex.getMessage());
    }
  }
}
