package com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks;

/**
 * Answer to a request to start a location-sharing session: the new session's id and the content
 * to share with the recipients, or an error.
 */
public interface SessionSharingCallback {
    public void onSessionStarted(String sessionId, String shareContent);

    public void onSessionFailed(String error);
}
