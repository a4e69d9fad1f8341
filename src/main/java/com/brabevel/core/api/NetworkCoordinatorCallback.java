package com.brabevel.core.api;

/**
 * Receives the reply of a request sent through NetworkCoordinator.
 */
public interface NetworkCoordinatorCallback {

    void onResponseReceived(APIResponse response);

    /**
     * Download progress in percent.
     */
    interface Progress {
        void onProgress(int percent);
    }
}
