/*
 * Callback that receives each READY or NOT_READY transition from ARController.
 */
package com.brabevel.core.map;

public interface ARStateListener {
    public void onARStateChanged(ARController.ARState newState);
}
