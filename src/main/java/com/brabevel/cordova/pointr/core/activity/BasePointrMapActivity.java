/*
 * Hosts the map screen by swapping fragments in the content view. onCreate shows the map at once
 * when Pointr is already RUNNING; otherwise it puts up the loading fragment and polls until there
 * is a Pointr to listen to. The poll or a RUNNING update leads to showMapFragment, which stops
 * listening, swaps in the container fragment and, if the UI configuration turns AR on, builds an
 * ARController whose state adds, shows or hides its fragment. A non-null containerFragment marks
 * the map as shown; the lifecycle methods start, stop and detach AR and the listeners.
 */
package com.brabevel.cordova.pointr.core.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brabevel.cordova.pointr.core.fragment.BaseContainerFragment;
import com.brabevel.cordova.pointr.core.util.LocaleHelper;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.UserInterfaceConfiguration;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PointrBase;
import com.brabevel.core.management.interfaces.PointrListener;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.WarningMessage;
import com.brabevel.core.map.ARController;
import com.brabevel.core.map.ARStateListener;
import com.brabevel.core.map.fragment.LoadingFragment;
import com.brabevel.core.map.interfaces.OnFragmentDisplayStateChangedListener;
import com.brabevel.core.map.model.ContainerFragmentState;

import java.util.List;

/**
 * Hosts the map screen. Shows LoadingFragment until Pointr is RUNNING, then the map
 * (BaseContainerFragment). On failure the loading screen shows the error text. AR is driven only
 * when the UI configuration enables it.
 */
public class BasePointrMapActivity extends AppCompatActivity
        implements PointrListener, OnFragmentDisplayStateChangedListener, ARStateListener {

    private static final String MAP_TAG = BaseContainerFragment.class.getSimpleName();

    private LoadingFragment loadingFragment;
    private BaseContainerFragment containerFragment;
    private ARController arController;
    /**
     * This is the last state reported by the container fragment. It stays null until the first
     * report, and back then simply leaves.
     */
    private ContainerFragmentState displayState;
    /**
     * Main-looper handler for the half-second polling in listenToPointr; onDestroy clears its
     * pending posts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);

        Pointr pointr = Pointr.getPointr();
        if (pointr != null && pointr.getState() == PointrBase.State.RUNNING) {
            showMapFragment();
            return;
        }
        // The loading fragment is kept in a field so that onFailure can write the error into it
        // while the map is not yet shown.
        loadingFragment = LoadingFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, loadingFragment, LoadingFragment.TAG)
                .commitNow();
        listenToPointr();
    }

    /**
     * Listens to Pointr's state. Until Pointr.with has run (startPointr may still be on its way),
     * there is no Pointr to listen to: looks again every half second.
     */
    private void listenToPointr() {
        Pointr pointr = Pointr.getPointr();
        if (pointr == null) {
            // Pointr is not created yet, so this retries after 500 ms. The loop ends once a Pointr
            // appears or onDestroy removes the callbacks.
            handler.postDelayed(this::listenToPointr, 500);
            return;
        }
        // Added before the second look, so a change in between still arrives.
        pointr.addListener(this);
        if (pointr.getState() == PointrBase.State.RUNNING) {
            showMapFragment();
        }
    }

    @Override
    public void onStateUpdated(PointrBase.State state, List<WarningMessage> warnings) {
        if (state == PointrBase.State.RUNNING) {
            // runOnUiThread runs the swap directly on the UI thread and posts it from any other
            // thread; showMapFragment ignores repeated calls.
            runOnUiThread(this::showMapFragment);
        }
    }

    @Override
    public void onFailure(List<ErrorMessage> errors) {
        // Joins the error messages one per line; errors "A" and "B" give "A", a newline, then "B".
        // A null or empty list gives empty text.
        StringBuilder text = new StringBuilder();
        if (errors != null) {
            for (ErrorMessage error : errors) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(error.getMessage());
            }
        }
        runOnUiThread(() -> {
            // The error is written only while the loading screen is still up; once the map is
            // shown, it is dropped.
            if (loadingFragment != null && containerFragment == null) {
                loadingFragment.showProgress(false);
                loadingFragment.setText(text.toString());
            }
        });
    }

    private void showMapFragment() {
        // The onCreate, poll and listener paths can each reach this method, but only the first
        // call builds the map. A finishing or destroyed activity gets no transaction.
        if (containerFragment != null || isFinishing() || isDestroyed()) {
            return;
        }
        Pointr pointr = Pointr.getPointr();
        if (pointr != null) {
            pointr.removeListener(this);
        }
        containerFragment = BaseContainerFragment.newInstance();
        containerFragment.setStateChangeListener(this);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, containerFragment, MAP_TAG)
                .commitNowAllowingStateLoss();
        loadingFragment = null;

        if (isAugmentedRealityEnabled(pointr)) {
            arController = new ARController(this);
            arController.addARStateListener(this);
            // If the activity is already resumed, onResume ran before the controller existed, so
            // it is started here; otherwise onResume starts it later.
            if (getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
                arController.start();
            }
        }
    }

    private static boolean isAugmentedRealityEnabled(Pointr pointr) {
        if (pointr == null) {
            return false;
        }
        ConfigurationManager configurationManager = pointr.getConfigurationManager();
        CoreConfiguration configuration = configurationManager == null ? null
                : configurationManager.getCurrentConfiguration();
        UserInterfaceConfiguration ui = configuration == null ? null
                : configuration.getUserInterfaceConfiguration();
        // Any missing link in the chain, or a null or false flag, leaves AR off;
        // Boolean.TRUE.equals avoids unboxing a null.
        return ui != null && Boolean.TRUE.equals(ui.getAugmentedRealityEnabled());
    }

    @Override
    public void onDisplayStateChanged(ContainerFragmentState state) {
        displayState = state;
    }

    /**
     * From a selected POI, back returns to the search; otherwise it leaves the map.
     */
    @Override
    public void onBackPressed() {
        // From PoiSelected, back moves the container to Search and consumes the press. Any other
        // state, including none reported yet, takes the default handling.
        if (containerFragment != null && displayState == ContainerFragmentState.PoiSelected) {
            containerFragment.transitStateTo(ContainerFragmentState.Search);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onARStateChanged(ARController.ARState newState) {
        // The state is rechecked on the UI thread because the activity may be finishing by the
        // time the post runs.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed() || arController == null) {
                return;
            }
            Fragment arFragment = arController.getArFragment();
            if (newState == ARController.ARState.READY) {
                // READY adds the AR fragment the first time and only shows it afterwards. Any
                // other state hides it if it is added.
                if (!arFragment.isAdded()) {
                    getSupportFragmentManager().beginTransaction()
                            .add(android.R.id.content, arFragment).commitAllowingStateLoss();
                } else {
                    getSupportFragmentManager().beginTransaction()
                            .show(arFragment).commitAllowingStateLoss();
                }
            } else if (arFragment.isAdded()) {
                getSupportFragmentManager().beginTransaction()
                        .hide(arFragment).commitAllowingStateLoss();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (arController != null) {
            arController.start();
        }
    }

    @Override
    protected void onPause() {
        if (arController != null) {
            arController.stop();
        }
        super.onPause();
    }

    /**
     * ARFragment asks for the camera through the activity, so the answer is passed on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (arController != null && arController.getArFragment().isAdded()) {
            arController.getArFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any pending listenToPointr retry, which would otherwise register this destroyed
        // activity as a listener.
        handler.removeCallbacksAndMessages(null);
        Pointr pointr = Pointr.getPointr();
        if (pointr != null) {
            pointr.removeListener(this);
        }
        if (arController != null) {
            arController.removeARStateListener(this);
        }
        if (containerFragment != null) {
            // Clears the container fragment's reference back to this activity.
            containerFragment.setStateChangeListener(null);
        }
        super.onDestroy();
    }
}
