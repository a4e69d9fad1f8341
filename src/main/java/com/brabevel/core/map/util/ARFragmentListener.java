/*
 * Single callback that passes an implementer the new visibility state.
 */
package com.brabevel.core.map.util;

public interface ARFragmentListener {

    void onVisibilityChange(boolean visible);
}
