// Stands in for com.qozix.tileview.paths.CompositePathView (TileView library), written from the project's
// callers (DebugTools: DrawablePath{path, paint}, TileView.drawPath, getCompositePathView().clear()): a layer that
// draws android Paths given in pixels of the unscaled map, transformed by the current scale (strokes unscaled).
package com.qozix.tileview.paths;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CompositePathView extends View {

    private final List<DrawablePath> drawablePaths = new ArrayList<>();
    private final Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final Path drawingPath = new Path();
    private float scale = 1;

    public CompositePathView(Context context) {
        super(context);
        defaultPaint.setStyle(Paint.Style.STROKE);
        defaultPaint.setStrokeWidth(4);
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    public DrawablePath addPath(DrawablePath drawablePath) {
        drawablePaths.add(drawablePath);
        invalidate();
        return drawablePath;
    }

    public void clear() {
        drawablePaths.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        matrix.setScale(scale, scale);
        for (DrawablePath drawablePath : drawablePaths) {
            if (drawablePath.path == null) {
                continue;
            }
            drawingPath.set(drawablePath.path);
            drawingPath.transform(matrix);
            canvas.drawPath(drawingPath, drawablePath.paint != null ? drawablePath.paint : defaultPaint);
        }
    }

    public static class DrawablePath {
        /**
         * The path, in pixels of the unscaled map.
         */
        public Path path;
        public Paint paint;
    }
}
