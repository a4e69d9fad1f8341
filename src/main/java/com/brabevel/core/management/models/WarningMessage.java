/*
 * Immutable wrapper around a warning text; toString returns the bare text.
 */
package com.brabevel.core.management.models;

/**
 * A warning delivered with PointrListener.onStateUpdated.
 */
public class WarningMessage {

    private final String message;

    public WarningMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
