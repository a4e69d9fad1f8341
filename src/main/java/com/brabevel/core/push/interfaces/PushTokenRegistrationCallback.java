package com.brabevel.core.push.interfaces;

import com.brabevel.core.api.APIResponse;

/**
 *  A callback for API calls that are associated with registering a device's push token.
 *
 */

public interface PushTokenRegistrationCallback {
    /**
     * API call succeeded.
     *
     * @param response the response of the call
     */
    void onSuccess(APIResponse response);
}
