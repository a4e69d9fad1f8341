/*
 * Callback that receives the new container state whenever the fragment's display state changes.
 */
package com.brabevel.core.map.interfaces;

import com.brabevel.core.map.model.ContainerFragmentState;

public interface OnFragmentDisplayStateChangedListener {
    void onDisplayStateChanged(ContainerFragmentState state);
}
