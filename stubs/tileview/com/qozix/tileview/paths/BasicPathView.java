// Stands in for com.qozix.tileview.paths.BasicPathView of the TileView version the project was written against,
// written from the project's callers (BasePointrMapView, BaseContainerFragment.lineViewForDrawable,
// MapViewProvider): a layer drawing line segments (drawLines form: x0,y0,x1,y1,... in pixels of the unscaled
// map) scaled to the current scale, solid or dashed per PathMode.
package com.qozix.tileview.paths;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class BasicPathView extends View {

    public enum PathMode {
        Lined,
        DashedLine
    }

    private final List<CustomDrawablePath> paths = new ArrayList<>();
    private final Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float scale = 1;

    public BasicPathView(Context context) {
        super(context);
        defaultPaint.setStyle(Paint.Style.STROKE);
        defaultPaint.setStrokeWidth(10);
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    public void addPath(CustomDrawablePath path) {
        if (path != null) {
            paths.add(path);
            invalidate();
        }
    }

    public void removePath(CustomDrawablePath path) {
        paths.remove(path);
        invalidate();
    }

    public void clear() {
        paths.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (CustomDrawablePath customPath : paths) {
            if (customPath.path == null) {
                continue;
            }
            Paint paint = customPath.paint != null ? customPath.paint : defaultPaint;
            for (float[] segments : customPath.path) {
                if (segments == null || segments.length < 4) {
                    continue;
                }
                float[] scaled = new float[segments.length - segments.length % 4];
                for (int i = 0; i < scaled.length; i++) {
                    scaled[i] = segments[i] * scale;
                }
                if (customPath.pathMode == PathMode.DashedLine) {
                    Path dashed = new Path();
                    for (int i = 0; i < scaled.length; i += 4) {
                        dashed.moveTo(scaled[i], scaled[i + 1]);
                        dashed.lineTo(scaled[i + 2], scaled[i + 3]);
                    }
                    Paint dashPaint = new Paint(paint);
                    float dash = Math.max(1, paint.getStrokeWidth()) * 2;
                    dashPaint.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0));
                    canvas.drawPath(dashed, dashPaint);
                } else {
                    canvas.drawLines(scaled, paint);
                }
            }
        }
    }

    public static class CustomDrawablePath {
        public Paint paint;
        /**
         * Each array holds segments in drawLines form (x0, y0, x1, y1, ...) in pixels of the unscaled map.
         */
        public List<float[]> path = new ArrayList<>();
        public PathMode pathMode = PathMode.Lined;
    }
}
