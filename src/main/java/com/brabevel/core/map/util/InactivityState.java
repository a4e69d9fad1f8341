package com.brabevel.core.map.util;

/**
 * Visibility stage of a view that fades out and disappears when no update comes.
 */
public enum InactivityState {
    VISIBLE,
    FADED,
    DISAPPEARED
}
