/*
 * Reports a push operation's outcome: success, or failure with a message.
 */
package com.brabevel.core.push.interfaces;

public interface PushManagerCallback {

    void onSuccess();

    void onError(String errorMessage);
}
