package com.brabevel.core.map.interfaces;

import com.brabevel.core.positioning.model.Position;

/**
 * Told once, when the first position arrives.
 */
public interface FirstPositionUpdateListener {
    void onFirstPositionUpdate(Position position);
}
