package com.brabevel.stub.backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the stand-in remembers: the authentication token issued to each registered device, the
 * push token of each device, and the uploaded crash logs. Shared by the route handlers.
 */
public final class AccountStore {

    private final Map<String, String> tokenByDevice = new HashMap<>();
    private final Map<String, String> pushTokenByDevice = new HashMap<>();
    private final List<String> crashLogs = new ArrayList<>();

    /** Issues a new token for deviceId, replacing any earlier one. */
    public synchronized String register(String deviceId) {
        String token = UUID.randomUUID().toString();
        tokenByDevice.put(deviceId, token);
        return token;
    }

    /** The device whose session token is token, or null. */
    public synchronized String deviceForToken(String token) {
        if (token == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : tokenByDevice.entrySet()) {
            if (token.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public synchronized String tokenOf(String deviceId) {
        return tokenByDevice.get(deviceId);
    }

    /** Forgets the session; true if there was one. */
    public synchronized boolean logoff(String deviceId) {
        return tokenByDevice.remove(deviceId) != null;
    }

    public synchronized void setPushToken(String deviceId, String pushToken) {
        if (pushToken == null) {
            pushTokenByDevice.remove(deviceId);
        } else {
            pushTokenByDevice.put(deviceId, pushToken);
        }
    }

    public synchronized String pushTokenOf(String deviceId) {
        return pushTokenByDevice.get(deviceId);
    }

    public synchronized void addCrashLog(String crashLogJson) {
        crashLogs.add(crashLogJson);
    }

    /** The uploaded crash logs, each the JSON of one CrashLog. */
    public synchronized List<String> crashLogs() {
        return new ArrayList<>(crashLogs);
    }
}
