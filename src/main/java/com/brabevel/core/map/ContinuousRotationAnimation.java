/*
 * Rotation animation that also exposes the angle it is currently showing. On each frame it
 * interpolates linearly between the start and end angles and stores the result as the current
 * heading. It then sets the transformation matrix to that rotation, about the pivot scaled by the
 * animation's scale factor.
 */
package com.brabevel.core.map;

import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

public class ContinuousRotationAnimation extends RotateAnimation {
    private float mFromDegrees;
    private float mToDegrees;
    private float mPivotX;
    private float mPivotY;
    /**
     * Angle from the most recent frame; it stays 0 until the first frame is applied.
     */
    private float currentHeading;

    public ContinuousRotationAnimation(float fromDegrees, float toDegrees, float pivotX, float pivotY) {
        super(fromDegrees, toDegrees, pivotX, pivotY);

        this.mFromDegrees = fromDegrees;
        this.mToDegrees = toDegrees;
        this.mPivotX = pivotX;
        this.mPivotY = pivotY;
    }

    public float getCurrentHeading() {
        return currentHeading;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = this.mToDegrees - this.mFromDegrees;
        float currentDegrees = this.mFromDegrees + (degrees * interpolatedTime);
        currentHeading = currentDegrees;

        float scale = getScaleFactor();

        // A pivot of (0, 0) rotates about the origin and needs no scaling; any other pivot is
        // multiplied by the scale factor, e.g. pivot (50, 20) with scale 2 rotates about (100,
        // 40).
        if (this.mPivotX == 0.0f && this.mPivotY == 0.0f) {
            t.getMatrix().setRotate(currentDegrees);
        } else {
            t.getMatrix().setRotate(currentDegrees, this.mPivotX * scale, this.mPivotY * scale);
        }
    }
}
