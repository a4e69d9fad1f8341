// Stands in for com.google.android.cameraview.CameraView (the cameraview library), written from the project's
// callers (ARFragment: inflated from fragment_ar2 as @id/camera, start(), stop()): a plain view that records
// whether the camera was started or stopped.
package com.google.android.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraView extends FrameLayout {

    private boolean started = false;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isCameraOpened() {
        return started;
    }
}
