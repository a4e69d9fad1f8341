/*
 * Handles the device-registration response for one PointrBase: on failure it logs, adds an
 * ErrorMessage to the base's error list and stops the base; on success it continues startup
 * through PointrBase.runStartAfterRegistration.
 */
package com.brabevel;

import com.brabevel.core.api.APIResponse;
import com.brabevel.core.management.PointrBase;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.user.interfaces.UserManagerCallback;

public final class UserRegistrationCallback implements UserManagerCallback
{
	private final PointrBase callbackOwner;

	private UserRegistrationCallback(PointrBase callbackOwner)
	{
		this.callbackOwner = callbackOwner;
	}

	public static UserManagerCallback create(PointrBase callbackOwner)
	{
		return new UserRegistrationCallback(callbackOwner);
	}

	@Override
	public final void onReceived(APIResponse response)
	{
		// The return after stop keeps runStartAfterRegistration from running when registration
		// failed; the error text is taken from the response's status.
		if (!response.isSuccessful()) {
			Plog.e("Device registration failed, Pointr cannot start.");
			PointrBase.getErrors(callbackOwner).add(new ErrorMessage("Device registration failed - " + response.getStatus().errorMessage));
			callbackOwner.stop();
			return;
		}
		Plog.i("Device registration successful, continue with library start");
		Plog.v("Starting Pointr - Register user done");
		PointrBase.runStartAfterRegistration(callbackOwner);
	}
}
