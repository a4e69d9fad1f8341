package com.brabevel.core.map.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Base view for point drawables shown on the map.
 *
 * When changing or setting their location or size, subclasses should use the methods provided here,
 * for example "setIconDimensions" to change the size of the icon view.
 */
public abstract class DrawablePointView extends RelativeLayout {

    // The main icon for this view.
    protected ImageView iconView;

    // The drawable this view represents.
    private MapDrawable drawable;

    /**
     * Defaults to (-0.5, -0.5) until setAnchorPoints is called. The same PointF instance is
     * updated in place and never replaced.
     */
    private PointF anchorPoints = new PointF(-0.5f, -0.5f);

    public DrawablePointView(Context context) {
        super(context);
    }

    public DrawablePointView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawablePointView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Creates a new ImageView on every call and replaces the previous reference. The new view is
     * not added to this layout here, so the caller must add it. It gets a generated id so
     * RelativeLayout rules can refer to it.
     */
    public void setIconView(int resid, Context context, RelativeLayout.LayoutParams layout_parameters, int visibility) {
        iconView = new ImageView(context);
        iconView.setVisibility(visibility);
        iconView.setId(View.generateViewId());
        iconView.setLayoutParams(layout_parameters);
        iconView.setImageResource(resid);
    }

    /*
    * Can return null.
    * */
    public ImageView getIconView() {
        return iconView;
    }

    public void setIconView(ImageView iconView) {
        this.iconView = iconView;
    }

    /*
    * For setting an image. If the resid provided is 0 then it's basically ignored.
    * */
    public void setIconViewImage(int resid) {
        // 0 is never a valid resource id, so it means "keep the current image".
        if (resid != 0) {
            iconView.setImageResource(resid);
        }
    }

    public void setIconDimensions(int width, int height) {
        // Reuses the icon's existing params, so the icon must already hold
        // RelativeLayout.LayoutParams. Setting them again triggers a new layout pass.
        RelativeLayout.LayoutParams old_params = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
        old_params.width = width;
        old_params.height = height;
        iconView.setLayoutParams(old_params);
    }

    public void setDrawable(MapDrawable drawable) {
        this.drawable = drawable;
    }

    public MapDrawable getDrawable() {
        return drawable;
    }

    /*
    * Uses the width of the whole view and the height of the actual icon to find pivot point.
    * This is the bottom center of the icon within this drawable view.
    * */
    public Point getPivotPoint() {
        // Result is in parent coordinates. For example, left 100, width 40, top 200 and icon
        // height 30 give (120, 230).
        int x = getLeft() + (getWidth() / 2);
        int y = getTop() + iconView.getHeight();
        return new Point(x, y);
    }

    /*
    * Returns a rectangle which can be used for hit testing.
    * */
    public Rect getIconHitRect() {
        Rect hitRect = new Rect();
        // getHitRect fills the rect in this view's coordinates, which is why the offset below is
        // needed.
        iconView.getHitRect(hitRect);
        // translate into the parent's coordinates
        hitRect.offset(getLeft(), getTop());
        return hitRect;
    }

    /**
     * Use anchor point coordinates to move your pivot point around.
     *
     * @param x anchor point X
     * @param y anchor point Y
     */
    public void setAnchorPoints(float x, float y) {
        this.anchorPoints.set(x, y);
    }

    /** Get anchor point X **/
    public float getAnchorPointX() {
        return anchorPoints.x;
    }

    /** Get anchor point Y **/
    public float getAnchorPointY() {
        return anchorPoints.y;
    }
}
