/*
 * Shows a semi-transparent logo image, 120 by 40 dp, and once attached pins it to the bottom-start
 * corner of a sibling map view inside a CoordinatorLayout. The constructor fixes the image, size
 * and opacity. Placement waits for attachment, when the parent's layout params exist. Any other
 * parent type leaves the position unset and only logs a message.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.brabevel.core.R;
import com.brabevel.core.map.util.UnitUtil;
import com.brabevel.core.nativecore.wrappers.Plog;

public class WatermarkView extends ImageView {

    private final static String TAG = WatermarkView.class.getSimpleName();

    /**
     * Field initializers run in declaration order, so density must stay above the dp fields that
     * are converted with it.
     */
    private int density = getResources().getDisplayMetrics().densityDpi;

    private final int dp120 = (int) UnitUtil.convertDpToPixel (120F, density);
    private final int dp40 = (int) UnitUtil.convertDpToPixel (40F, density);
    private final int dp16 = (int) UnitUtil.convertDpToPixel (16F, density);

    public WatermarkView(Context context) {
        this(context, null);
    }

    public WatermarkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatermarkView(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);

        setImageResource(R.drawable.ic_logo_with_text);
        setLayoutParams(new ViewGroup.LayoutParams(dp120, dp40));
        setAlpha(0.75f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Margins and anchoring exist only on CoordinatorLayout params; with no map sibling the
        // view still gets margins and gravity but no anchor.
        if (getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) getLayoutParams();

            params.setMargins(dp16, dp16, dp16, dp16);
            BasePointrMapView map = findMap();
            if (map != null) params.setAnchorId(map.getId());
            params.anchorGravity = Gravity.START | Gravity.BOTTOM;

            // Assigning the modified params back makes the parent lay the view out again with the
            // new anchor and margins.
            setLayoutParams(params);
        } else {
            Plog.i("onAttachedToWindow: Map is not in a CoordinatorLayout - watermark location is undefined");
        }
    }

    /**
     * Scans only the direct children of the parent and returns the first map view found, or null
     * when there is none.
     */
    private BasePointrMapView findMap() {
        ViewGroup parent = (ViewGroup) getParent();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof BasePointrMapView) return (BasePointrMapView) child;
        }

        return null;
    }
}
