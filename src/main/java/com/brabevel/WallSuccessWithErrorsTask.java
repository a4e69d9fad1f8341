/*
 * Carries a Storage listener with two raw lists, the walls and the wall errors. Run passes all
 * three, in that order, to Storage.deliverWallSuccessWithErrors, so both lists reach the listener
 * in a single call.
 */
package com.brabevel;

import com.brabevel.core.management.Storage;

import java.util.List;

public final class WallSuccessWithErrorsTask implements Runnable {
  private final Storage.Listener listener;
  private final List walls;
  private final List wallErrors;

  private WallSuccessWithErrorsTask(
      Storage.Listener listener, List walls, List wallErrors) {
    this.listener = listener;
    this.walls = walls;
    this.wallErrors = wallErrors;
  }

  public static Runnable create(
      Storage.Listener listener, List walls, List wallErrors) {
    return new WallSuccessWithErrorsTask(listener, walls, wallErrors);
  }

  @Override public void run() {
    Storage.deliverWallSuccessWithErrors(listener, walls, wallErrors);
  }
}
