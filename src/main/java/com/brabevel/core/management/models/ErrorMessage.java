package com.brabevel.core.management.models;

/**
 * An error reported to PointrListener.onFailure and to the DataManager listeners.
 */
public class ErrorMessage {

    private final String message;

    public ErrorMessage(String message) {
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
