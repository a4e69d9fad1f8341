/*
 * Links a user-manager logout result back into NetworkCoordinator by pairing the coordinator with
 * one NetworkPackage, so that package can be handed back once logout finishes.
 */
package com.brabevel;

import com.brabevel.core.api.APIResponse;
import com.brabevel.core.api.NetworkPackage;
import com.brabevel.core.user.interfaces.UserManagerCallback;

/**
 * Ignores the response status. The package is always passed to
 * NetworkCoordinator.requeuePackage, whether logout succeeded or failed.
 */
final class PackageLogoutCallback implements UserManagerCallback {
  private final NetworkCoordinator owner;
  private final NetworkPackage networkPackage;

  private PackageLogoutCallback(NetworkCoordinator owner, NetworkPackage networkPackage) {
    this.owner = owner;
    this.networkPackage = networkPackage;
  }


  public static UserManagerCallback create(
      NetworkCoordinator owner, NetworkPackage networkPackage) {
    return new PackageLogoutCallback(owner, networkPackage);
  }

  /**
   * The owner is passed to the static requeuePackage instead of being used as the call's receiver.
   */
  @Override public void onReceived(APIResponse status) {
    NetworkCoordinator.requeuePackage(owner, networkPackage);
  }
}
