/*
 * Lists the step-distance choices, each carrying a text name, and maps incoming text back to a
 * constant case-insensitively.
 */
package com.brabevel.core.fusion.enums;

public enum StepDistanceMode {

    WEINBERG("WEINBERG"),
    SCARLET1("SCARLET1"),
    SCARLET2("SCARLET2");

    private String stepDistanceMode;

    StepDistanceMode(String stepDistanceMode) {
        this.stepDistanceMode = stepDistanceMode;
    }

    public final String getName() {
        return stepDistanceMode;
    }

    /**
     * Enum constants are single shared instances, so this rename affects every user and changes
     * what getName returns and fromString matches from then on.
     */
    public final void setStepDistanceMode(String stepDistanceMode) {
        this.stepDistanceMode = stepDistanceMode;
    }

    public static StepDistanceMode fromString(String stepDistanceMode) {
        if (stepDistanceMode != null) {
            for (StepDistanceMode sdm : StepDistanceMode.values()) {
                if (stepDistanceMode.equalsIgnoreCase(sdm.stepDistanceMode)) {
                    return sdm;
                }
            }
        }
        // Null or unmatched text falls back to SCARLET2, so "weinberg" gives WEINBERG but "other"
        // gives SCARLET2.
        return SCARLET2;
    }
}
