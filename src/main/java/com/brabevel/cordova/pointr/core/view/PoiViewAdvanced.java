/*
 * A POI view whose setIconView swaps in a caller-supplied ImageView as the icon. The new icon is
 * placed to the right of the left label and keeps the old icon's view id.
 */
package com.brabevel.cordova.pointr.core.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brabevel.core.map.ui.POIView;

public class PoiViewAdvanced extends POIView {

    public PoiViewAdvanced(Context context) {
        super(context);
    }

    @Override
    public void setIconView(ImageView imageView) {
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Positions the icon from the left label's id, so that label must already have an id set.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, getLabelView(LabelLocation.left).getId());
        if (iconView.getParent() != null)
            ((ViewGroup) iconView.getParent()).removeView(iconView);
        // The old icon is detached from whatever parent holds it, then removed from this view,
        // before the reference is replaced.
        removeView(iconView);

        int tempId  = iconView.getId();
        iconView = imageView;
        setIconVisible();

        iconView.setVisibility(VISIBLE);
        // Reusing the old id keeps any RelativeLayout rules that point at the icon's id valid.
        iconView.setId(tempId);
        iconView.setLayoutParams(layoutParams);
        // A view can have only one parent, so the new image is first taken out of its current
        // container before addView.
        if (iconView.getParent() != null)
            ((ViewGroup) iconView.getParent()).removeView(iconView);
        addView(iconView);
    }
}
