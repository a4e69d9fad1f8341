package com.brabevel.core.map.interfaces;

/**
 * A map component that can be shown or hidden.
 */
public interface Hideable {
    void setVisibility(boolean visible);
}
