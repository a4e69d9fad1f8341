package com.brabevel;

/**
 * Enumerates an Android resource type, and defines a string version, as defined in R.
 */
public enum ResourceType {
    DRAWABLE("drawable"), RAW("raw"), STRING("string");

    private final String label;

    private ResourceType(final String label) {
        this.label = label;
    }

    /**
     * Returns the lowercase label that getIdentifier expects as its resource type name.
     */
    @Override
    public final String toString() {
        return label;
    }
}
