package com.brabevel.core.map.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.LinearInterpolator;

/**
 * This class helps in scheduling animations on a handler and returning interpolated values.
 */
public class FloatPairInterpolator implements Runnable {

    /**
     * Both values are in milliseconds, and frames are posted at INTERPOLATION_STEP intervals.
     */
    private static final int DEFAULT_DURATION = 100; // 100 ms
    private static final int INTERPOLATION_STEP = 16; // 16 ms ~ 60 fps

    private final Handler handler;
    private final LinearInterpolator interpolator;
    private final int durationInMillis;

    private long startTimestamp;
    private float currentX;
    private float currentY;
    private float previousX;
    private float previousY;
    private UpdateListener listener;

    /**
     * Creates a new instance, given duration of the animation
     *
     * @param durationInMillis number of milliseconds for animation to take place
     */
    public FloatPairInterpolator(int durationInMillis) {
        // Frames always run on the main thread, whichever thread calls start, so the listener can
        // update views.
        this.handler = new Handler(Looper.getMainLooper());
        this.interpolator = new LinearInterpolator();
        this.durationInMillis = durationInMillis;
    }

    /**
     * Creates a new instance with default duration of 100ms
     */

    public FloatPairInterpolator() {
        this(DEFAULT_DURATION);
    }

    /**
     * Starts a new animation, removing any previous one
     *
     * @param previousX previous x position
     * @param previousY previous y position
     * @param currentX  current x position
     * @param currentY  current y position
     * @param listener  listener for update messages
     */
    public void start(float previousX, float previousY, float currentX, float currentY, UpdateListener listener) {
        // The same Runnable is reposted each frame, so removing all callbacks stops the previous
        // animation before the new one begins.
        handler.removeCallbacksAndMessages(null);
        this.listener = listener;
        this.previousX = previousX;
        this.previousY = previousY;
        this.currentX = currentX;
        this.currentY = currentY;
        // uptimeMillis is not affected by wall-clock changes.
        startTimestamp = SystemClock.uptimeMillis();
        handler.post(this);
    }

    /**
     * This method is called periodically to notify us of animation. It will recalculate interpolated position based on
     * elapsed time, and then notify listener of updated positions
     */
    @Override
    public void run() {
        // A null listener passed to start ends the animation without any update.
        if (listener == null) return;// not set yet, return
        long elapsed = SystemClock.uptimeMillis() - startTimestamp;
        // compute ratio of elapsed time over duration
        float input = (float) elapsed / (float) durationInMillis;
        // get interpolation factor
        float factor = interpolator.getInterpolation(input);
        // interpolate x and y values
        float newX = (currentX * factor) + ((1.0f - factor) * previousX);
        float newY = (currentY * factor) + ((1.0f - factor) * previousY);
        // notify interval listener of update
        listener.onUpdate(newX, newY);
        // if there is more time to cover, schedule new animation frame, else update listener with final values
        if (factor < 1) {
            // Keeps scheduling frames until elapsed time reaches the duration.
            handler.postDelayed(this, INTERPOLATION_STEP);
        } else {
            // Elapsed time is not clamped, so a late last frame can pass the target. This call
            // always ends on the exact target values.
            listener.onUpdate(currentX, currentY);
        }
    }

    /**
     * Callback interface
     */
    public interface UpdateListener {

        /**
         * This is called whenever the interpolator has updated its value.
         *
         * @param currentX new x position
         * @param currentY new y position
         */
        void onUpdate(float currentX, float currentY);
    }
}
