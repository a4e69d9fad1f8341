/*
 * A map marker for a DisplayBeacon: a nearly transparent circle filling the view, with the
 * beacon's distance written at its centre to two decimals. The beacon is set either as the view's
 * drawable through setDrawable or together with a colour through setBeacon. Nothing is drawn until
 * one is set. On attach the view sizes and anchors itself through its MarkerLayout params.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.brabevel.core.map.util.UnitUtil;
import com.brabevel.core.positioning.model.DisplayBeacon;
import com.qozix.tileview.markers.MarkerLayout;

import java.util.Locale;

public class BeaconView extends DrawablePointView {

    private DisplayBeacon beacon;
    /**
     * Holds 40 dp converted to pixels, used as both the width and the height of the marker.
     */
    private int dp24;
    private Paint paint;
    private Paint textPaint;
    /**
     * Scaled to 0..255 when drawing: (int) (0.02 * 255) = 5, almost fully transparent.
     */
    private float alpha = 0.02f;
    private int color = Color.YELLOW;

    public BeaconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dp24 = (int) UnitUtil.convertDpToPixel(40f, context);
        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextSize(40);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Clears the will-not-draw flag so that onDraw is called for this view.
        setWillNotDraw(false);
        invalidate();
    }

    public BeaconView(Context context) {
        this(context, null);
    }

    public BeaconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The cast requires the parent to be a MarkerLayout; any other parent throws
        // ClassCastException.
        MarkerLayout.LayoutParams layoutParams = (MarkerLayout.LayoutParams)this.getLayoutParams();
        layoutParams.width = dp24;
        layoutParams.height = dp24;
        // Anchors of -0.5 shift the view back by half its width and height, centring the circle on
        // its map point.
        layoutParams.anchorX = layoutParams.anchorY = -0.5f;
        this.setLayoutParams(layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until a beacon is set, nothing is drawn, not even the base class content.
        if(beacon == null) {
            return;
        }
        // Half sizes give the centre, and w is also used as the radius, so a 120 px view gets a 60
        // px circle centred at (60, 60).
        int w = getWidth() / 2;
        int h = getHeight() / 2;
        // setColor also sets the alpha, so the alpha comes after it.
        paint.setColor(color);
        paint.setAlpha((int)(alpha * 255));
        canvas.drawCircle(w, h, w, paint);

        // Locale.ENGLISH keeps a '.' decimal point whatever the device locale, so 3.456 prints as
        // 3.46. The y argument is the text baseline, so the text sits just above the centre.
        canvas.drawText(String.format(Locale.ENGLISH, "%.2f", beacon.getDistance()), w, h, textPaint);
        super.onDraw(canvas);

    }

    @Override
    public void setDrawable(MapDrawable drawable) {
        // The drawable must be a DisplayBeacon; any other MapDrawable throws ClassCastException.
        this.beacon = (DisplayBeacon)drawable;
        super.setDrawable(this.beacon);
        invalidate();
    }

    @Override
    public MapDrawable getDrawable() {
        return this.beacon;
    }

    /**
     * Unlike setDrawable, this does not pass the beacon to the base class. It also sets the fill
     * colour used at the next draw.
     */
    public void setBeacon(DisplayBeacon beacon, int color) {
        this.beacon = beacon;
        this.color = color;
        invalidate();
    }
}
