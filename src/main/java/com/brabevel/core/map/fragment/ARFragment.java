/*
 * Shows a camera preview with an AR overlay and a turn-by-turn header, and tells registered
 * listeners when it becomes visible or hidden. Visibility turns true when the view is created or
 * unhidden and false when hidden or when the view is destroyed, and each change is broadcast
 * through notifyARFragmentListener. onResume starts the camera only if camera permission is held;
 * otherwise it shows a rationale dialog or asks once. onResume also subscribes to the path manager
 * so new paths update the header, and onPause undoes both steps. onViewCreated must run before
 * onResume, because it sets pointr and cameraView, which the later callbacks use directly.
 */
package com.brabevel.core.map.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.cameraview.CameraView;
import com.google.android.material.snackbar.Snackbar;
import com.brabevel.core.R;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.management.PathManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.map.ui.ARLayoutView;
import com.brabevel.core.map.ui.TurnByTurnHeaderView;
import com.brabevel.core.map.util.ARFragmentListener;
import com.brabevel.core.pathfinding.Path;
import com.brabevel.core.pathfinding.models.PathManagementError;

import java.util.HashSet;
import java.util.Set;

public class ARFragment extends Fragment implements PathManager.Listener {

    public static final String TAG = ARFragment.class.getSimpleName();
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the camera
     * request.
     */
    private final static int REQUEST_CAMERA_PERMISSION = 1;
    private Pointr pointr;
    private CameraView cameraView;
    private ARLayoutView overlayView;
    private TurnByTurnHeaderView turnHeaderView;
    private boolean isVisible = false;
    /**
     * Set before the first direct request, so on later resumes with no rationale due the system
     * prompt is not raised again; nothing resets it for the life of this instance.
     */
    private boolean cameraPermissionRequested = false;

    /**
     * A HashSet, so a listener added twice is stored and notified once; every access synchronizes
     * on the set itself.
     */
    private final Set<ARFragmentListener> listeners = new HashSet<>();


    public ARFragment() {
    }

    public static ARFragment newInstance() {
        return new ARFragment();
    }

    public void addARFragmentListener(final ARFragmentListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeARFragmentListener(final ARFragmentListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Calls each listener while holding the lock, so add and remove calls from other threads wait
     * until every listener has been told.
     */
    public void notifyARFragmentListener(final boolean visible) {
        synchronized (listeners) {
            for (ARFragmentListener listener : listeners) {
                listener.onVisibilityChange(visible);
            }
        }
    }

    public ARLayoutView getOverlayView(){
        return overlayView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_ar2, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //get references
        cameraView = view.findViewById(R.id.camera);
        // Kept for onResume and onPause, which use it to reach the path manager.
        pointr = Pointr.getPointr();

        //AR things
        overlayView = view.findViewById(R.id.view_overlay_ar);

        // Header for next direction
        turnHeaderView = view.findViewById(R.id.turn_by_turn_header);

        // A freshly created view counts as visible, so listeners hear true before any hide or show
        // change.
        isVisible = true;
        notifyARFragmentListener(true);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Mirrors the fragment's hidden state into isVisible and broadcasts the opposite of
        // hidden.
        if(hidden){
            isVisible = false;
            notifyARFragmentListener(false);
        }else{
            isVisible = true;
            notifyARFragmentListener(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once the view is gone, listeners are told false, even if the fragment was never hidden.
        isVisible = false;
        notifyARFragmentListener(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // dynamic permission for camera usage for API >= 23
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            // First branch: permission held, so the preview starts. Second: the system wants an
            // explanation first. Third: ask directly, but only once per instance.
            cameraView.start();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            // The dialog's OK button raises the request, and the answer arrives in
            // onRequestPermissionsResult.
            DialogInterface.OnClickListener listener = (dialog, which) -> {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            };
            new AlertDialog.Builder(getActivity())
                    .setMessage("Need camera permission for AR feature")
                    .setPositiveButton(android.R.string.ok, listener)
                    .create().show();

        } else if (!cameraPermissionRequested) {
            // Marked before asking, so a resume while the system prompt is up does not ask a
            // second time.
            cameraPermissionRequested = true;
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }

        // Runs whatever the permission outcome; if there is no path manager, this fragment simply
        // gets no path callbacks.
        PathManager pathManager = pointr.getPathManager();
        if (pathManager != null) {
            pathManager.addListener(this);
        }

    }

    @Override
    public void onPause() {
        // Paired with onResume: the camera stops and the path listener is removed, so no path
        // callbacks reach a paused fragment.
        cameraView.stop();
        super.onPause();

        PathManager pathManager = pointr.getPathManager();
        if (pathManager != null) {
            pathManager.removeListener(this);
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Only the camera permission is requested, so exactly one permission and one result
            // are expected; any other array length throws.
            if (permissions.length != 1 || grantResults.length != 1) {
                throw new RuntimeException("Error on requesting camera permission.");
            }
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Only reports a refusal; this method never starts the camera, which happens only
                // in onResume once the permission check passes.
                Snackbar.make(getView(),"AR feature needs camera permissions to work",Snackbar.LENGTH_INDEFINITE).show();
            }
        }
    }

    // Pathfinding callbacks
    @Override
    public void onPathCalculated(Path path) {
        // Ignored unless the user-visible hint is set. The header update is posted to the UI
        // thread because this callback is not guaranteed to arrive there, and a null path is
        // dropped inside the posted block.
        if (getUserVisibleHint()) {
            getActivity().runOnUiThread(() -> {
                if (path == null) return;
                if (turnHeaderView != null) {
                    //init UI for next direction
                    turnHeaderView.updateNextDirection(path.getDirections());
                }
            });
        }
    }

    /**
     * Empty: the PathManager.Listener interface requires this callback, and the fragment takes no
     * action for it; the next two are handled the same way.
     */
    @Override
    public void onDestinationReached(Poi destination) {

    }

    @Override
    public void onPathCalculationAborted() {

    }

    @Override
    public void onPathCalculationFailed(PathManagementError pathCalculationError) {

    }
}
