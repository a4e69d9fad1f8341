/*
 * Converts density-independent pixels to pixels using a context's screen density or a given dpi.
 */
package com.brabevel.core.map.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Density-independent pixels to pixels.
 */
public class UnitUtil {

    public static float convertDpToPixel(float dp, Context context) {
        return convertDpToPixel(dp, context.getResources().getDisplayMetrics().densityDpi);
    }

    public static float convertDpToPixel(float dp, int densityDpi) {
        // The float cast keeps the ratio fractional: 10 dp at 240 dpi gives 15 px, not 10.
        return dp * ((float) densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
