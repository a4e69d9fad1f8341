/*
 * Registers and unregisters this device for push through NetworkCoordinator, recording the outcome
 * in the default SharedPreferences under "shouldRegisterToPush". Token registration and
 * unregistration each build a POST request from CoreConfiguration URLs and update that flag in
 * their response handlers. registerAppForPush stores a PushManagerCallback and listens for a local
 * "registrationComplete" broadcast, whose APIResponse drives the same flag. Dependencies are
 * injected in the constructor before the preferences are read.
 */
package com.brabevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.brabevel.core.api.APIResponse;
import com.brabevel.core.api.ApiTypes;
import com.brabevel.core.api.NetworkCoordinatorCallback;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.PushManagerConfiguration;
import com.brabevel.core.configuration.SdkConfiguration;
import com.brabevel.core.configuration.UserManagerConfiguration;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.PushManager;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.push.interfaces.PushManagerCallback;
import com.brabevel.core.push.interfaces.PushTokenRegistrationCallback;

@Singleton
public class PushManagerImpl implements PushManager {

    private static final String logTag = PushManager.class.getSimpleName();

    @Dependency
    private NetworkCoordinator networkCoordinator;

    @Dependency
    private CoreConfiguration configuration;

    @Dependency
    private Context context;

    /**
     * Set by registerAppForPush and read by the broadcast receiver; each call replaces it, so only
     * the latest caller hears broadcast results.
     */
    private PushManagerCallback callback;

    private BroadcastReceiver responseReceiver;

    private SharedPreferences preferences;

    /**
     * Keeps responseReceiver from being registered twice with LocalBroadcastManager; this class
     * sets it to true once and never resets it.
     */
    private boolean receiverRegistered;

    public PushManagerImpl() {
        // Must come first, because context is injected here and getDefaultSharedPreferences on the
        // next line needs it.
        Injector.satisfyDependencies(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        responseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries the result as a Serializable extra under "APIResponse". A
                // success sets the flag to true and calls onSuccess; any other status passes its
                // errorMessage to onError.
                APIResponse response = (APIResponse) intent.getSerializableExtra("APIResponse");
                if (response.isSuccessful()) {
                    preferences.edit().putBoolean("shouldRegisterToPush", true).apply();
                    callback.onSuccess();
                }
                else {
                    callback.onError(response.getStatus().errorMessage);
                }
            }
        };
    }

    @Override
    public void registerPushToken(final String token, final PushTokenRegistrationCallback callback) {

        // The field is read once into a local, so the checks and the later use see the same
        // reference.
        CoreConfiguration coreConfiguration = configuration;

        if (coreConfiguration == null) {
            Plog.w("Configuration is null, cannot register push token. Please try again later.");
            return;
        }

        SdkConfiguration sdkConfiguration = coreConfiguration.getSdkConfiguration();
        UserManagerConfiguration userManagerConfiguration = coreConfiguration.getUserManagerConfiguration();
        PushManagerConfiguration pushManagerConfiguration = coreConfiguration.getPushManagerConfiguration();

        // If any of the three sections is missing, the method returns after a warning, and the
        // caller's callback is never invoked.
        if (sdkConfiguration == null || userManagerConfiguration == null || pushManagerConfiguration == null) {
            Plog.w("Configuration is not completed yet, cannot register push token. Please try again later.");
            return;
        }

        // Boolean.TRUE.equals treats a null getEnabled() like false, so a missing flag blocks
        // registration instead of throwing on unboxing.
        if (!Boolean.TRUE.equals(pushManagerConfiguration.getEnabled())) {
            Plog.w("Trying to register push token but push manager is not enabled in configuration." +
                    " Either update configuration or remove call to `registerPushToken(..)`. Won't register.");
            return;
        }

        // The base URL and relative path are joined directly with no separator added, so any slash
        // has to come from one of the two configured values.
        String urlString = sdkConfiguration.getBaseUrl() + userManagerConfiguration.getRegisterDeviceForPushTokenUrl();
        PushTokenRequest pushTokenRequest = new PushTokenRequest(token);
        // Gson turns the PushTokenRequest holding the token into the JSON request body.
        String requestBody = new Gson().toJson(pushTokenRequest, PushTokenRequest.class);

        ApiRequest request = new ApiRequest(urlString, requestBody, ApiTypes.HttpMethodType.HTTP_POST, ApiTypes.HttpTaskType.DATA_TASK);

        networkCoordinator.sendRequest(request, ApiTypes.HttpPriority.HIGH_PRIORITY, true, new NetworkCoordinatorCallback() {
            @Override
            public void onResponseReceived(APIResponse response) {
                // Only a success sets the flag to true, but callback.onSuccess receives every
                // response, so the caller must check the response itself to detect failure.
                if (response.isSuccessful()) {
                    preferences.edit().putBoolean("shouldRegisterToPush", true).apply();
                }
                callback.onSuccess(response);
            }
        });
    }

    @Override
    public void registerAppForPush(final PushManagerCallback callback) {
        // The callback is replaced even when the receiver is already registered.
        this.callback = callback;
        if (!receiverRegistered) {
            LocalBroadcastManager.getInstance(context).registerReceiver(responseReceiver, new IntentFilter("registrationComplete"));
            receiverRegistered = true;
        }
    }

    @Override
    public void unregisterAppFromPush(final PushTokenRegistrationCallback callback) {
        CoreConfiguration coreConfiguration = configuration;
        // Unlike registerPushToken, this path does not check the push manager's enabled flag. A
        // null base URL below returns silently, with no log and no callback.
        if (coreConfiguration == null || coreConfiguration.getUserManagerConfiguration() == null
                || coreConfiguration.getSdkConfiguration() == null) {
            Plog.w("Configuration is not completed yet, cannot unregister push token. Please try again later.");
            return;
        }
        String urlString = coreConfiguration.getUserManagerConfiguration().getUnregisterDeviceForPushTokenUrl();
        String baseUrl = coreConfiguration.getSdkConfiguration().getBaseUrl();
        if (baseUrl == null) return;
        urlString = baseUrl + urlString;

        // The unregister POST is sent with an empty body.
        ApiRequest request = new ApiRequest(urlString, "", ApiTypes.HttpMethodType.HTTP_POST, ApiTypes.HttpTaskType.DATA_TASK);

        networkCoordinator.sendRequest(request, ApiTypes.HttpPriority.HIGH_PRIORITY, true, new NetworkCoordinatorCallback() {
            @Override
            public void onResponseReceived(APIResponse response) {
                // A success writes false, so shouldRegisterToPush reports false after
                // unregistering; the callback again gets every response, successful or not.
                if (response.isSuccessful()) {
                    preferences.edit().putBoolean("shouldRegisterToPush", false).apply();
                }
                callback.onSuccess(response);
            }
        });
    }

    @Override
    public boolean shouldRegisterToPush() {
        return preferences.getBoolean("shouldRegisterToPush", true);
    }
}
