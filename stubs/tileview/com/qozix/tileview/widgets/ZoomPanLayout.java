// Stands in for com.qozix.tileview.widgets.ZoomPanLayout of the TileView version the project was written against,
// written from the project's callers (BasePointrMapView, MapModeCoordinator, BaseContainerFragment, PinView): a
// ViewGroup whose children are laid out at the base size times the scale, panned by scrolling and zoomed by
// pinch, with scale limits, a minimum-scale mode, an optional pan constraint and tap/double-tap/fling gestures.
// Slides and animated scales are applied at once.
package com.qozix.tileview.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

public class ZoomPanLayout extends ViewGroup implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {

    public enum MinimumScaleMode {
        /** The map covers the view in both directions. */
        FILL,
        /** The whole map fits in the view. */
        FIT,
        /** Only the scale limits apply. */
        NONE
    }

    private int baseWidth;
    private int baseHeight;
    private int scaledWidth;
    private int scaledHeight;
    private float scale = 1;
    private float minScale = 0;
    private float maxScale = 1;
    private float effectiveMinScale = 0;
    private MinimumScaleMode minimumScaleMode = MinimumScaleMode.FILL;
    private boolean isScaling = false;
    private boolean isFlinging = false;

    // Pan constraint in pixels of the unscaled map, or null.
    private int[] constraint;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private final OverScroller scroller;

    public ZoomPanLayout(Context context) {
        this(context, null);
    }

    public ZoomPanLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomPanLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        setClipChildren(false);
        gestureDetector = new GestureDetector(context, this);
        gestureDetector.setOnDoubleTapListener(this);
        scaleGestureDetector = new ScaleGestureDetector(context, this);
        scroller = new OverScroller(context);
    }

    //region size and scale

    /**
     * The size of the map at scale 1.
     */
    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        updateScaledDimensions();
        calculateMinimumScale();
        constrainScrollToLimits();
        requestLayout();
    }

    public int getBaseWidth() {
        return baseWidth;
    }

    public int getBaseHeight() {
        return baseHeight;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Sets the scale, kept between the effective minimum and the maximum.
     */
    public void setScale(float newScale) {
        if (Float.isNaN(newScale)) {
            return;
        }
        newScale = clampScale(newScale);
        if (newScale == scale) {
            return;
        }
        float previous = scale;
        scale = newScale;
        updateScaledDimensions();
        constrainScrollToLimits();
        onScaleChanged(scale, previous);
        requestLayout();
        invalidate();
    }

    public void setScaleLimits(float min, float max) {
        minScale = min;
        maxScale = max;
        calculateMinimumScale();
        setScale(scale);
    }

    /**
     * The lowest scale allowed now: the minimum limit, raised by the minimum-scale mode for the
     * current view size.
     */
    public float getEffectiveMinScale() {
        return effectiveMinScale;
    }

    public void setMinimumScaleMode(MinimumScaleMode mode) {
        minimumScaleMode = mode;
        calculateMinimumScale();
        setScale(scale);
    }

    private float clampScale(float value) {
        return Math.max(effectiveMinScale, Math.min(maxScale, value));
    }

    private void calculateMinimumScale() {
        float modeMin = 0;
        if (baseWidth > 0 && baseHeight > 0 && getWidth() > 0 && getHeight() > 0) {
            float x = (float) getWidth() / baseWidth;
            float y = (float) getHeight() / baseHeight;
            switch (minimumScaleMode) {
                case FIT:
                    modeMin = Math.min(x, y);
                    break;
                case FILL:
                    modeMin = Math.max(x, y);
                    break;
                default:
                    break;
            }
        }
        effectiveMinScale = Math.min(Math.max(minScale, modeMin), maxScale);
    }

    private void updateScaledDimensions() {
        scaledWidth = Math.round(baseWidth * scale);
        scaledHeight = Math.round(baseHeight * scale);
    }

    /**
     * Called after every change of the scale.
     */
    protected void onScaleChanged(float currentScale, float previousScale) {
    }

    /**
     * Scales so the map point under (focusX, focusY) of the view stays there.
     */
    public void setScaleFromPosition(int focusX, int focusY, float newScale) {
        float oldScale = scale;
        float contentX = (getScrollX() + focusX - getOffsetX()) / oldScale;
        float contentY = (getScrollY() + focusY - getOffsetY()) / oldScale;
        setScale(newScale);
        int x = Math.round(contentX * scale) + getOffsetX() - focusX;
        int y = Math.round(contentY * scale) + getOffsetY() - focusY;
        scrollTo(x, y);
    }

    public void smoothScaleFromFocalPoint(int focusX, int focusY, float newScale) {
        setScaleFromPosition(focusX, focusY, newScale);
    }

    public void smoothScaleFromCenter(float newScale) {
        setScaleFromPosition(getHalfWidth(), getHalfHeight(), newScale);
    }

    //endregion

    //region scrolling

    protected int getHalfWidth() {
        return Math.round(getWidth() * 0.5f);
    }

    protected int getHalfHeight() {
        return Math.round(getHeight() * 0.5f);
    }

    /**
     * Where the scaled map starts in the view when it is narrower than the view (it is centred).
     */
    public int getOffsetX() {
        return Math.max(0, (getWidth() - scaledWidth) / 2);
    }

    public int getOffsetY() {
        return Math.max(0, (getHeight() - scaledHeight) / 2);
    }

    /**
     * Limits panning to the given rect, in pixels of the unscaled map.
     */
    protected void setScrollConstraint(int left, int top, int right, int bottom) {
        constraint = new int[]{left, top, right, bottom};
        constrainScrollToLimits();
    }

    protected void clearScrollConstraint() {
        constraint = null;
        constrainScrollToLimits();
    }

    private int limit(int value, int scaled, int size, int constraintMin, int constraintMax, boolean constrained) {
        int low = 0;
        int high = Math.max(0, scaled - size);
        if (constrained) {
            int cLow = Math.round(constraintMin * scale);
            int cHigh = Math.round(constraintMax * scale) - size;
            if (cHigh < cLow) {
                cLow = cHigh = (Math.round(constraintMin * scale) + Math.round(constraintMax * scale) - size) / 2;
            }
            int newLow = Math.max(low, Math.min(high, cLow));
            int newHigh = Math.max(low, Math.min(high, cHigh));
            low = newLow;
            high = newHigh;
        }
        return Math.max(low, Math.min(high, value));
    }

    private int getConstrainedScrollX(int x) {
        boolean c = constraint != null;
        return limit(x, scaledWidth, getWidth(), c ? constraint[0] : 0, c ? constraint[2] : 0, c);
    }

    private int getConstrainedScrollY(int y) {
        boolean c = constraint != null;
        return limit(y, scaledHeight, getHeight(), c ? constraint[1] : 0, c ? constraint[3] : 0, c);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(getConstrainedScrollX(x), getConstrainedScrollY(y));
    }

    protected void constrainScrollToLimits() {
        scrollTo(getScrollX(), getScrollY());
    }

    /**
     * Scrolls so (x, y) of the scaled map is at the centre of the view.
     */
    public void scrollToAndCenter(int x, int y) {
        scrollTo(x - getHalfWidth(), y - getHalfHeight());
    }

    /**
     * Scrolls so (x, y) of the scaled map is near the centre of the view.
     */
    public void scrollToAndNearCenter(int x, int y) {
        scrollToAndCenter(x, y);
    }

    public void slideToAndCenter(int x, int y) {
        scrollToAndCenter(x, y);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        } else {
            isFlinging = false;
        }
    }

    //endregion

    //region layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(width, height);
            }
        }
        setMeasuredDimension(resolveSize(scaledWidth, widthMeasureSpec), resolveSize(scaledHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getOffsetX();
        int top = getOffsetY();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(left, top, left + scaledWidth, top + scaledHeight);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateMinimumScale();
        setScale(scale);
        constrainScrollToLimits();
    }

    //endregion

    //region gestures

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        if (isFlinging && !scroller.isFinished()) {
            scroller.forceFinished(true);
            isFlinging = false;
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (isScaling) {
            return false;
        }
        scrollTo(getScrollX() + Math.round(distanceX), getScrollY() + Math.round(distanceY));
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (isScaling) {
            return false;
        }
        scroller.fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY,
                getConstrainedScrollX(Integer.MIN_VALUE), getConstrainedScrollX(Integer.MAX_VALUE),
                getConstrainedScrollY(Integer.MIN_VALUE), getConstrainedScrollY(Integer.MAX_VALUE));
        isFlinging = true;
        postInvalidateOnAnimation();
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return true;
    }

    /**
     * Zooms in twice at the tap, or back to the lowest scale when already at the highest.
     */
    @Override
    public boolean onDoubleTap(MotionEvent event) {
        float target = scale >= maxScale ? effectiveMinScale : scale * 2;
        smoothScaleFromFocalPoint((int) event.getX(), (int) event.getY(), target);
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        isScaling = true;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        setScaleFromPosition((int) detector.getFocusX(), (int) detector.getFocusY(), scale * detector.getScaleFactor());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        isScaling = false;
    }

    //endregion
}
