/*
 * Binds a NetworkCoordinator and one NetworkPackage into a NetworkCoordinatorCallback, so an
 * incoming response goes to NetworkCoordinator.onPackageResponse together with the package it
 * answers.
 */
package com.brabevel;

import com.brabevel.core.api.APIResponse;
import com.brabevel.core.api.NetworkCoordinatorCallback;
import com.brabevel.core.api.NetworkPackage;

final class NetworkPackageCallback implements NetworkCoordinatorCallback
{
	private final NetworkCoordinator owner;
	/**
	 * Kept because onResponseReceived gets only the response, so this field is what ties that
	 * response back to its request.
	 */
	private final NetworkPackage networkPackage;

	private NetworkPackageCallback(NetworkCoordinator owner, NetworkPackage networkPackage)
	{
		this.owner = owner;
		this.networkPackage = networkPackage;
	}

	public static NetworkCoordinatorCallback create(NetworkCoordinator owner, NetworkPackage networkPackage)
	{
		return new NetworkPackageCallback(owner, networkPackage);
	}

	@Override
	public final void onResponseReceived(APIResponse response)
	{
		NetworkCoordinator.onPackageResponse(owner, networkPackage, response);
	}
}
