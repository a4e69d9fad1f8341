/*
 * Defers a wall-failure delivery. The listener and raw list of failed walls from create are kept
 * in final fields and passed to Storage.deliverWallFailure when run executes.
 */
package com.brabevel;

import com.brabevel.core.management.Storage;

import java.util.List;

public final class WallFailureTask implements Runnable {
  private final Storage.Listener listener;
  private final List failedWalls;

  private WallFailureTask(Storage.Listener listener, List failedWalls) {
    this.listener = listener;
    this.failedWalls = failedWalls;
  }

  public static Runnable create(Storage.Listener listener, List failedWalls) {
    return new WallFailureTask(listener, failedWalls);
  }

  @Override public void run() {
    Storage.deliverWallFailure(listener, failedWalls);
  }
}
