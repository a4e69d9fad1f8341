/*
 * Callback receiving the map's display matrix whenever it changes.
 */
package com.brabevel.core.map.util;

import android.graphics.Matrix;

public interface DisplayMatrixListener {
    void onMatrixChange(Matrix matrix);
}
