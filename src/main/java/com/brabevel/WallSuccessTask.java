/*
 * Keeps a Storage listener and a raw list of walls and, when run, passes both to
 * Storage.deliverWallSuccess on the executing thread.
 */
package com.brabevel;

import com.brabevel.core.management.Storage;

import java.util.List;

public final class WallSuccessTask implements Runnable {
  private final Storage.Listener listener;
  private final List walls;

  private WallSuccessTask(Storage.Listener listener, List walls) {
    this.listener = listener;
    this.walls = walls;
  }

  public static Runnable create(Storage.Listener listener, List walls) {
    return new WallSuccessTask(listener, walls);
  }

  @Override public void run() {
    Storage.deliverWallSuccess(listener, walls);
  }
}
