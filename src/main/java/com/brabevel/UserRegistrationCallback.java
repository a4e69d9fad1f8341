package com.brabevel;

import com.brabevel.core.api.APIResponse;
import com.brabevel.core.management.PointrBase;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.user.interfaces.UserManagerCallback;

public final class UserRegistrationCallback implements UserManagerCallback
{
	private final PointrBase.UserRegistrationTask callbackOwner;

	private UserRegistrationCallback(PointrBase.UserRegistrationTask callbackOwner)
	{
		this.callbackOwner = callbackOwner;
	}

	public static UserManagerCallback create(PointrBase.UserRegistrationTask callbackOwner)
	{
		return new UserRegistrationCallback(callbackOwner);
	}

	@Override
	public final void onReceived(APIResponse response)
	{
		// On failure, the status message is recorded in the base's error messages and the base is
		// stopped. Start continues only on a successful response.
		if (!response.isSuccessful()) {
			Plog.e("Device registration failed, Pointr cannot start.");
			PointrBase.getErrorMessages(callbackOwner.pointrBase).add(new ErrorMessage("Device registration failed - " + response.getStatus().message));
			callbackOwner.pointrBase.stop();
			return;
		}
		Plog.i("Device registration successful, continue with library start");
		Plog.v("Starting Pointr - Register user done");
		// This is the only path that resumes the start sequence after registration.
		PointrBase.continueStart(callbackOwner.pointrBase);
	}
}
