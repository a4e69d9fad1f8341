/*
 * Shows a preview from the legacy android.hardware.Camera on a SurfaceView that registers itself
 * as its holder's callback. surfaceCreated attaches the preview and starts it. surfaceChanged
 * stops it, picks a supported size that fits the surface, sets the display orientation from the
 * screen rotation, and restarts it. surfaceDestroyed stops it. setCamera swaps cameras and
 * releases the previous one, and it reads the supported sizes that surfaceChanged chooses from.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.brabevel.core.nativecore.wrappers.Plog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public static final String TAG = CameraPreview.class.getSimpleName();

    protected SurfaceHolder holder;
    protected Camera camera;
    /**
     * Empty until a camera is set; surfaceChanged picks the preview size from this list.
     */
    protected List<Camera.Size> supportedPreviewSizes = new ArrayList<>();
    private boolean isPreviewRunning;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.setCamera(camera);
        this.holder = getHolder();
        this.holder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // With no camera, creating the surface does nothing.
        if (this.camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Plog.e("surfaceCreated: Couldn't start preview : " + e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview stops here; the camera is kept and not released.
        if(this.camera != null) this.camera.stopPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if(this.holder.getSurface() == null) return;
        if(this.camera == null) return;
        // The preview must be stopped before its size is changed. Any exception, such as when no
        // preview is running, is ignored.
        try {
            this.camera.stopPreview();
        } catch (Exception e) {
        }
        Camera.Parameters parameters = this.camera.getParameters();

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Rotations 0 and 180 count as portrait; in landscape the two sides are swapped so they
        // are compared in portrait terms. A 1920 x 1080 surface becomes width 1080, height 1920.
        boolean portrait = display.getRotation() == Surface.ROTATION_0
                || display.getRotation() == Surface.ROTATION_180;
        if(!portrait) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        // camera sizes are landscape, so height is compared with width and vice versa
        Camera.Size previewSize = null;
        // The loop keeps the last fitting size in list order, not the largest. For sizes
        // 1920x1080, 1280x720 and 640x480 on a 1080 x 1920 surface, all three fit and 640x480 is
        // chosen.
        for (int i = 0; i < supportedPreviewSizes.size(); i++) {
            Camera.Size size = supportedPreviewSizes.get(i);
            if (size.height <= width && size.width <= height) {
                previewSize = size;
            }
        }
        // If no size fits, the method returns with the preview still stopped and no parameters
        // applied.
        if (previewSize == null) return;
        parameters.setPreviewSize(previewSize.width, previewSize.height);

        // Only rotations 0, 90 and 270 set an orientation; 180 keeps the current one.
        if (display.getRotation() == Surface.ROTATION_0)
        {
            camera.setDisplayOrientation(90);
        }

        if (display.getRotation() == Surface.ROTATION_90)
        {
            camera.setDisplayOrientation(0);
        }

        if (display.getRotation() == Surface.ROTATION_270)
        {
            camera.setDisplayOrientation(180);
        }

        this.camera.setParameters(parameters);

        try {
            this.camera.setPreviewDisplay(this.holder);
            this.camera.startPreview();
        } catch (Exception e) {
            Plog.e("surfaceChanged: Couldn't adjust preview with the new parameters : " + e);
        }
    }

    public void setCamera(Camera camera) {
        // Setting the same camera again is a no-op, so the camera in use is not released.
        if (this.camera == camera) {
            return;
        }
        // Stops and releases the previous camera before the new one is taken.
        this.stopPreviewAndFreeCamera();
        this.camera = camera;
        // Passing null leaves the view with no camera and keeps the old size list.
        if (this.camera == null) return;
        Camera.Parameters params = this.camera.getParameters();
        this.supportedPreviewSizes = params.getSupportedPreviewSizes();
        requestLayout();
        try {
            this.camera.setPreviewDisplay(this.holder);
        } catch (IOException e) {
            Plog.e("setCamera: Couldn't setAxis preview holder : " + e);
        }
        this.camera.startPreview();
    }

    /**
     * Releases the camera and clears the field, so later callbacks see no camera and skip their
     * work.
     */
    private void stopPreviewAndFreeCamera() {
        if (this.camera == null) return;
        this.camera.stopPreview();
        this.camera.release();
        this.camera = null;
    }

}
