/*
 * Single-method callback contract through which an APIResponse reaches its implementer.
 */
package com.brabevel.core.user.interfaces;

import com.brabevel.core.api.APIResponse;

public interface UserManagerCallback {

    void onReceived (APIResponse response);
}
