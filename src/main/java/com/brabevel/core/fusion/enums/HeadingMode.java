/*
 * Lists the heading-source choices, each carrying a text name, and maps incoming text back to a
 * constant case-insensitively.
 */
package com.brabevel.core.fusion.enums;

public enum HeadingMode {
    ROTATION_VECTOR("ROTATION_VECTOR"),
    COMPLEMENTARY_FILTER("COMPLEMENTARY_FILTER"),
    NOT_AVAILABLE("NOT_AVAILABLE");

    private String headingMode;

    HeadingMode(String headingMode) {
        this.headingMode = headingMode;
    }

    public final String getName() {
        return headingMode;
    }

    /**
     * Enum constants are single shared instances, so this rename affects every user and changes
     * what getName returns and fromString matches from then on.
     */
    public final void setHeadingMode(String headingMode) {
        this.headingMode = headingMode;
    }

    public static HeadingMode fromString(String headingMode) {
        if (headingMode != null) {
            for (HeadingMode hm : HeadingMode.values()) {
                if (headingMode.equalsIgnoreCase(hm.headingMode)) {
                    return hm;
                }
            }
        }
        // Null or unmatched text falls back here, so "rotation_vector" gives ROTATION_VECTOR but
        // "gyro" gives COMPLEMENTARY_FILTER.
        return COMPLEMENTARY_FILTER;
    }
}
