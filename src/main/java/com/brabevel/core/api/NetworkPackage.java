/*
 * Bundles an ApiRequest with its priority, persistence flag, retry budget, creation time and
 * callbacks. Packages order by effective priority, from lowest value to highest.
 */
package com.brabevel.core.api;

import com.brabevel.ApiRequest;

public class NetworkPackage implements Comparable {
    /**
     * Base retry budget. HIGH_PRIORITY gets 64 retries (4 × 16), LOW_PRIORITY gets 1 (16 / 16),
     * and the rest get 16.
     */
    private static final int kNetworkPackageDefaultRepeatCount = 16;

    private ApiRequest apiRequest;

    private int repeatCount;
    private ApiTypes.HttpPriority priority;
    private boolean shouldPersist;

    private long timestamp;

    /**
     * Marked transient, so Gson's default settings and Java serialization leave the callbacks out.
     */
    private transient NetworkCoordinatorCallback callback;
    private transient NetworkCoordinatorCallback.Progress progressCallback;

    public NetworkPackage(ApiRequest apiRequest,
                        ApiTypes.HttpPriority priority,
                        boolean shouldPersist,
                        NetworkCoordinatorCallback callback,
                        NetworkCoordinatorCallback.Progress progressCallback) {
        this.apiRequest = apiRequest;
        this.priority = priority;
        this.shouldPersist = shouldPersist;
        this.timestamp = System.currentTimeMillis();
        this.repeatCount = calculateRepeatCount();
        this.callback = callback;
        this.progressCallback = progressCallback;
    }

    public NetworkPackage(ApiRequest apiRequest, ApiTypes.HttpPriority priority,
                          boolean shouldPersist, NetworkCoordinatorCallback callback) {
        this(apiRequest, priority, shouldPersist, callback, null);
    }

    public NetworkPackage(ApiRequest apiRequest) {
        this(apiRequest, ApiTypes.HttpPriority.NORMAL_PRIORITY, false, null);
    }

    /**
     * No-argument form with HIGH_PRIORITY, 3 retries and no callbacks. Its retry count is set
     * directly rather than from calculateRepeatCount.
     */
    public NetworkPackage() {
        apiRequest = new ApiRequest();
        repeatCount = 3;
        shouldPersist = false;
        priority = ApiTypes.HttpPriority.HIGH_PRIORITY;
        timestamp = System.currentTimeMillis();
    }

    public ApiRequest getApiRequest() {
        return apiRequest;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void incrementRepeatCount() {
        repeatCount++;
    }

    public void decrementRepeatCount() {
        repeatCount--;
    }

    public ApiTypes.HttpPriority getPriority() {
        return priority;
    }

    /**
     * Persisted packages rank two steps more urgent. For example, a persisted NORMAL_PRIORITY
     * package gives 9 − 2 = 7, which sorts ahead of a non-persisted NORMAL (9) but behind a HIGH
     * (6).
     */
    private int getPriorityValue() {
        if (shouldPersist) {
            return priority.getVal() - 2;
        }
        return priority.getVal();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setCallback(NetworkCoordinatorCallback callback) {
        this.callback = callback;
    }

    public NetworkCoordinatorCallback getCallback() {
        return callback;
    }

    public NetworkCoordinatorCallback.Progress getProgressCallback() {
        return progressCallback;
    }

    public boolean shouldPersist() {
        return shouldPersist;
    }

    private int calculateRepeatCount() {
        switch (priority) {
            case HIGH_PRIORITY:
                return 4 * kNetworkPackageDefaultRepeatCount;
            case LOW_PRIORITY:
                return (int) ((double) kNetworkPackageDefaultRepeatCount / 16);
            case NORMAL_PRIORITY:
            default:
                return kNetworkPackageDefaultRepeatCount;
        }
    }

    @Override
    public int compareTo(Object package2) {
        // The difference is negative when this package is more urgent. The argument must be a
        // NetworkPackage, or the cast throws ClassCastException.
        return this.getPriorityValue() - ((NetworkPackage) package2).getPriorityValue();
    }

    @Override
    public String toString() {
        // Prints the effective priority value, including the persistence adjustment.
        return String.valueOf(this.getPriorityValue());
    }

}
