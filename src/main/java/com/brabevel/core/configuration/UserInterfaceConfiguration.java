/*
 * Holds display settings (zoom limits, path drawing, pins, accuracy circle, debug aids) as
 * nullable boxed fields that Gson reads and writes through their @Expose and @SerializedName
 * annotations. The nested instance creator builds an object with every field filled in, so when
 * Gson deserializes through it the JSON overrides only the keys it contains. merge then lays a
 * second configuration over this one field by field, and copy produces a shallow duplicate.
 * equals, hashCode, merge and copy each list the same 28 fields by hand, while toString finds them
 * by reflection.
 */
package com.brabevel.core.configuration;

import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brabevel.core.map.DebugTool;
import com.brabevel.core.map.model.MapMode;
import com.brabevel.core.map.model.PathMode;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.EnumSet;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

// TODO: Implement copy method that deep copies.

public class UserInterfaceConfiguration implements Serializable {

    private static final String TAG = UserInterfaceConfiguration.class.getSimpleName();

    /**
     * Every exposed field is a boxed type so that null can mean "not supplied"; merge relies on
     * this to tell an absent value from a real one such as false or 0.
     */
    @Expose
    @SerializedName("accuracyCircleMaxSize")
    private Float accuracyCircleMaxSize;
    @Expose
    @SerializedName("accuracyCircleMinSize")
    private Float accuracyCircleMinSize;
    @Expose
    @SerializedName("accuracyCirclePulseColour")
    private String accuracyCirclePulseColour;
    @Expose
    @SerializedName("accuracyCircleStaticColour")
    private String accuracyCircleStaticColour;
    @Expose
    private EnumSet<MapMode> enabledMapModes;
    @Expose
    @SerializedName("enabledDebugTools")
    private EnumSet<DebugTool> enabledDebugTools;
    @Expose
    @SerializedName("isAugmentedRealityEnabled")
    private Boolean isAugmentedRealityEnabled;
    @Expose
    @SerializedName("isLoadingScreenEnabled")
    private Boolean isLoadingScreenEnabled;
    @Expose
    @SerializedName("isMapMarkerInteractionEnabled")
    private Boolean isMapMarkerInteractionEnabled;
    @Expose
    @SerializedName("isPathSimplificationEnabled")
    private Boolean isPathSimplificationEnabled;
    @Expose
    @SerializedName("isOnScreenTranslationEnabled")
    private Boolean isOnScreenTranslationEnabled;
    @Expose
    @SerializedName("maximumMapDetailLevel")
    private Integer maximumMapDetailLevel;
    @Expose
    @SerializedName("maxZoomScale")
    private Float maxZoomScale;
    @Expose
    @SerializedName("minZoomScale")
    private Float minZoomScale;
    /**
     * Serialized under the key pathColor, although the field and getter spell it pathColour, so
     * JSON input must use the shorter spelling.
     */
    @Expose
    @SerializedName("pathColor")
    private String pathColour;
    /**
     * Can be null on an object made with the plain constructor; getPathDrawingMode substitutes a
     * value for callers, but equals, hashCode and merge see the raw null.
     */
    @Expose
    @SerializedName("pathDrawingMode")
    private PathMode pathDrawingMode;
    @Expose
    @SerializedName("pathWidth")
    private Float pathWidth;
    @Expose
    @SerializedName("pinDisappearTime")
    private Float pinDisappearTime;
    @Expose
    @SerializedName("pinFadeOutTime")
    private Float pinFadeOutTime;
    @Expose
    @SerializedName("shouldEnableAccuracyCircle")
    private Boolean shouldEnableAccuracyCircle;
    @Expose
    @SerializedName("shouldShowDebuggingPanel")
    private Boolean shouldShowDebuggingPanel;
    @Expose
    @SerializedName("shouldShowSimulationJoystick")
    private Boolean shouldShowSimulationJoystick;
    @Expose
    @SerializedName("willShowMapFooter")
    private Boolean willShowMapFooter;
    /**
     * This field and shouldShowPinHeading are public, so outside code can assign them directly;
     * merge, copy, equals and hashCode still treat them like the private fields.
     */
    @Expose
    @SerializedName("shouldShowLevelInformationToast")
    public Boolean shouldShowLevelInformationToast;
    @Expose
    @SerializedName("shouldShowPinHeading")
    public Boolean shouldShowPinHeading;
    @Expose
    @SerializedName("doubleTapZoomInScale")
    private Float doubleTapZoomInScale;
    @Expose
    @SerializedName("doubleTapZoomOutScale")
    private Float doubleTapZoomOutScale;
    /**
     * The only Long setting and the only one with a public setter; the instance creator gives it
     * 1500.
     */
    @Expose
    @SerializedName("mapScrollPeriodForTracking")
    private Long mapScrollPeriodForTracking;


    /**
     * Getters return the boxed field as stored, so a field that was never set comes back as null,
     * and unboxing such a Boolean or Float into a primitive throws NullPointerException.
     */
    public Float getAccuracyCircleMaxSize() {
        return accuracyCircleMaxSize;
    }

    public Float getAccuracyCircleMinSize() {
        return accuracyCircleMinSize;
    }

    public String getAccuracyCirclePulseColour() {
        return accuracyCirclePulseColour;
    }

    public String getAccuracyCircleStaticColour() {
        return accuracyCircleStaticColour;
    }

    /**
     * Returns the stored set itself, so a caller that adds or removes modes changes this
     * configuration and every other configuration sharing that set through copy or merge.
     */
    public EnumSet<MapMode> getEnabledMapModes() {
        return enabledMapModes;
    }

    public EnumSet<DebugTool> getEnabledDebugTools() {
        return enabledDebugTools;
    }

    public Boolean getAugmentedRealityEnabled() {
        return isAugmentedRealityEnabled;
    }

    public Boolean getLoadingScreenEnabled() {
        return isLoadingScreenEnabled;
    }

    public Boolean getMapMarkerInteractionEnabled() {
        return isMapMarkerInteractionEnabled;
    }

    /**
     * Returns the same field as getPathSimplificationEnabled below.
     */
    public Boolean getIsPathSimplificationEnabled() {
        return isPathSimplificationEnabled;
    }

    public Boolean getOnScreenTranslationEnabled() {
        return isOnScreenTranslationEnabled;
    }

    public Integer getMaximumMapDetailLevel() {
        return maximumMapDetailLevel;
    }

    public Float getMaxZoomScale() {
        return maxZoomScale;
    }

    public Float getMinZoomScale() {
        return minZoomScale;
    }

    public Boolean getPathSimplificationEnabled() {
        return isPathSimplificationEnabled;
    }

    public Float getDoubleTapZoomInScale() {
        return doubleTapZoomInScale;
    }

    public Float getDoubleTapZoomOutScale() {
        return doubleTapZoomOutScale;
    }

    public String getPathColour() {
        return pathColour;
    }

    public Boolean getShouldShowLevelInformationToast() {
        return shouldShowLevelInformationToast;
    }

    public PathMode getPathDrawingMode() {
        // Falls back to DashedLine, the same default the instance creator uses, and logs a
        // warning; the field itself stays null. Example: an object from new
        // UserInterfaceConfiguration() reports DashedLine here, yet it is not equal to one whose
        // field was set to DashedLine.
        if (pathDrawingMode == null) {
            Plog.w("pathDrawingMode is null, this is unexpected (but ok)");
            return PathMode.DashedLine;
        }

        return pathDrawingMode;
    }

    public Float getPathWidth() {
        return pathWidth;
    }

    public Float getPinDisappearTime() {
        return pinDisappearTime;
    }

    public Float getPinFadeOutTime() {
        return pinFadeOutTime;
    }

    public Boolean getShouldEnableAccuracyCircle() {
        return shouldEnableAccuracyCircle;
    }

    public Boolean getShouldShowDebuggingPanel() {
        return shouldShowDebuggingPanel;
    }

    public Boolean getShouldShowSimulationJoystick() {
        return shouldShowSimulationJoystick;
    }

    public Boolean getWillShowMapFooter() {
        return willShowMapFooter;
    }

    public Boolean getShouldShowPinHeading() {
        return shouldShowPinHeading;
    }

    public Long getMapScrollPeriodForTracking() {
        return mapScrollPeriodForTracking;
    }

    public void setMapScrollPeriodForTracking(Long mapScrollPeriodForTracking) {
        // Passing null stores null here, and a later merge with a non-null remote value would
        // replace it.
        this.mapScrollPeriodForTracking = mapScrollPeriodForTracking;
    }


    @Override
    public String toString() {
        // Lists the instance fields by reflection, so a new field shows up here without edits,
        // unlike in hashCode, equals, merge and copy.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Appends exactly the fields that equals compares, which keeps equal objects hashing
        // alike; a field added to one of the two methods must be added to the other. Null fields
        // add a fixed contribution rather than throwing.
        return new HashCodeBuilder()
                .append(accuracyCircleMaxSize)
                .append(accuracyCircleMinSize)
                .append(accuracyCirclePulseColour)
                .append(accuracyCircleStaticColour)
                .append(enabledMapModes)
                .append(enabledDebugTools)
                .append(isAugmentedRealityEnabled)
                .append(isLoadingScreenEnabled)
                .append(isMapMarkerInteractionEnabled)
                .append(isPathSimplificationEnabled)
                .append(isOnScreenTranslationEnabled)
                .append(maximumMapDetailLevel)
                .append(maxZoomScale)
                .append(minZoomScale)
                .append(pathColour)
                .append(pathDrawingMode)
                .append(pathWidth)
                .append(pinDisappearTime)
                .append(pinFadeOutTime)
                .append(shouldEnableAccuracyCircle)
                .append(shouldShowDebuggingPanel)
                .append(shouldShowSimulationJoystick)
                .append(willShowMapFooter)
                .append(shouldShowLevelInformationToast)
                .append(shouldShowPinHeading)
                .append(doubleTapZoomInScale)
                .append(doubleTapZoomOutScale)
                .append(mapScrollPeriodForTracking)
                .toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Identity short-cut before the field-by-field comparison.
        if (other == this) {
            return true;
        }
        // instanceof also rejects null and lets a subclass instance compare equal if its fields
        // match.
        if (!(other instanceof UserInterfaceConfiguration)) {
            return false;
        }
        UserInterfaceConfiguration rhs = ((UserInterfaceConfiguration) other);
        // Compares each pair with equals, so two nulls match and null against a value does not;
        // the EnumSets compare by membership, not by identity.
        return new EqualsBuilder()
                .append(accuracyCircleMaxSize, rhs.accuracyCircleMaxSize)
                .append(accuracyCircleMinSize, rhs.accuracyCircleMinSize)
                .append(accuracyCirclePulseColour, rhs.accuracyCirclePulseColour)
                .append(accuracyCircleStaticColour, rhs.accuracyCircleStaticColour)
                .append(enabledMapModes, rhs.enabledMapModes)
                .append(enabledDebugTools, rhs.enabledDebugTools)
                .append(isAugmentedRealityEnabled, rhs.isAugmentedRealityEnabled)
                .append(isLoadingScreenEnabled, rhs.isLoadingScreenEnabled)
                .append(isMapMarkerInteractionEnabled, rhs.isMapMarkerInteractionEnabled)
                .append(isPathSimplificationEnabled, rhs.isPathSimplificationEnabled)
                .append(isOnScreenTranslationEnabled, rhs.isOnScreenTranslationEnabled)
                .append(maximumMapDetailLevel, rhs.maximumMapDetailLevel)
                .append(maxZoomScale, rhs.maxZoomScale)
                .append(minZoomScale, rhs.minZoomScale)
                .append(pathColour, rhs.pathColour)
                .append(pathDrawingMode, rhs.pathDrawingMode)
                .append(pathWidth, rhs.pathWidth)
                .append(pinDisappearTime, rhs.pinDisappearTime)
                .append(pinFadeOutTime, rhs.pinFadeOutTime)
                .append(shouldEnableAccuracyCircle, rhs.shouldEnableAccuracyCircle)
                .append(shouldShowDebuggingPanel, rhs.shouldShowDebuggingPanel)
                .append(shouldShowSimulationJoystick, rhs.shouldShowSimulationJoystick)
                .append(willShowMapFooter, rhs.willShowMapFooter)
                .append(shouldShowLevelInformationToast, rhs.shouldShowLevelInformationToast)
                .append(shouldShowPinHeading, rhs.shouldShowPinHeading)
                .append(doubleTapZoomInScale, rhs.doubleTapZoomInScale)
                .append(doubleTapZoomOutScale, rhs.doubleTapZoomOutScale)
                .append(mapScrollPeriodForTracking, rhs.mapScrollPeriodForTracking)
                .isEquals();
    }

    // Takes every non-null value of the given configuration; empty mode sets are ignored.
    public void merge(UserInterfaceConfiguration remoteUiConfiguration) {
        // Each line keeps the current value when the argument's field is null. For example, a
        // current pathWidth of 10 stays 10 against a remote null, and becomes 12 against a remote
        // 12. Passing a null argument throws NullPointerException on this first line, before any
        // field changes.
        accuracyCircleMaxSize = (remoteUiConfiguration.accuracyCircleMaxSize == null) ? accuracyCircleMaxSize : remoteUiConfiguration.accuracyCircleMaxSize;
        accuracyCircleMinSize = (remoteUiConfiguration.accuracyCircleMinSize == null) ? accuracyCircleMinSize : remoteUiConfiguration.accuracyCircleMinSize;
        accuracyCirclePulseColour = (remoteUiConfiguration.accuracyCirclePulseColour == null) ? accuracyCirclePulseColour : remoteUiConfiguration.accuracyCirclePulseColour;
        accuracyCircleStaticColour = (remoteUiConfiguration.accuracyCircleStaticColour == null) ? accuracyCircleStaticColour : remoteUiConfiguration.accuracyCircleStaticColour;
        isAugmentedRealityEnabled = (remoteUiConfiguration.isAugmentedRealityEnabled == null) ? isAugmentedRealityEnabled : remoteUiConfiguration.isAugmentedRealityEnabled;
        isLoadingScreenEnabled = (remoteUiConfiguration.isLoadingScreenEnabled == null) ? isLoadingScreenEnabled : remoteUiConfiguration.isLoadingScreenEnabled;
        isMapMarkerInteractionEnabled = (remoteUiConfiguration.isMapMarkerInteractionEnabled == null) ? isMapMarkerInteractionEnabled : remoteUiConfiguration.isMapMarkerInteractionEnabled;
        isPathSimplificationEnabled = (remoteUiConfiguration.isPathSimplificationEnabled == null) ? isPathSimplificationEnabled : remoteUiConfiguration.isPathSimplificationEnabled;
        isOnScreenTranslationEnabled = (remoteUiConfiguration.isOnScreenTranslationEnabled == null) ? isOnScreenTranslationEnabled : remoteUiConfiguration.isOnScreenTranslationEnabled;
        maximumMapDetailLevel = (remoteUiConfiguration.maximumMapDetailLevel == null) ? maximumMapDetailLevel : remoteUiConfiguration.maximumMapDetailLevel;
        maxZoomScale = (remoteUiConfiguration.maxZoomScale == null) ? maxZoomScale : remoteUiConfiguration.maxZoomScale;
        minZoomScale = (remoteUiConfiguration.minZoomScale == null) ? minZoomScale : remoteUiConfiguration.minZoomScale;
        pathColour = (remoteUiConfiguration.pathColour == null) ? pathColour : remoteUiConfiguration.pathColour;
        pathDrawingMode = (remoteUiConfiguration.pathDrawingMode == null) ? pathDrawingMode : remoteUiConfiguration.pathDrawingMode;
        pathWidth = (remoteUiConfiguration.pathWidth == null) ? pathWidth : remoteUiConfiguration.pathWidth;
        pinDisappearTime = (remoteUiConfiguration.pinDisappearTime == null) ? pinDisappearTime : remoteUiConfiguration.pinDisappearTime;
        pinFadeOutTime = (remoteUiConfiguration.pinFadeOutTime == null) ? pinFadeOutTime : remoteUiConfiguration.pinFadeOutTime;
        shouldEnableAccuracyCircle = (remoteUiConfiguration.shouldEnableAccuracyCircle == null) ? shouldEnableAccuracyCircle : remoteUiConfiguration.shouldEnableAccuracyCircle;
        shouldShowDebuggingPanel = (remoteUiConfiguration.shouldShowDebuggingPanel == null) ? shouldShowDebuggingPanel : remoteUiConfiguration.shouldShowDebuggingPanel;
        shouldShowSimulationJoystick = (remoteUiConfiguration.shouldShowSimulationJoystick == null) ? shouldShowSimulationJoystick : remoteUiConfiguration.shouldShowSimulationJoystick;
        willShowMapFooter = (remoteUiConfiguration.willShowMapFooter == null) ? willShowMapFooter : remoteUiConfiguration.willShowMapFooter;
        shouldShowLevelInformationToast = (remoteUiConfiguration.shouldShowLevelInformationToast == null) ? shouldShowLevelInformationToast : remoteUiConfiguration.shouldShowLevelInformationToast;
        shouldShowPinHeading = (remoteUiConfiguration.shouldShowPinHeading == null) ? shouldShowPinHeading : remoteUiConfiguration.shouldShowPinHeading;
        doubleTapZoomInScale = (remoteUiConfiguration.doubleTapZoomInScale == null) ? doubleTapZoomInScale : remoteUiConfiguration.doubleTapZoomInScale;
        doubleTapZoomOutScale = (remoteUiConfiguration.doubleTapZoomOutScale == null) ? doubleTapZoomOutScale : remoteUiConfiguration.doubleTapZoomOutScale;
        // Sets need more than a null check, because an empty set is skipped too, so a remote
        // configuration cannot clear every map mode. For example, current {all modes} and remote
        // {} leave all modes enabled. When the remote set is taken, the same set object is stored,
        // so later changes to it through either configuration show in both.
        if (remoteUiConfiguration.enabledMapModes != null && remoteUiConfiguration.enabledMapModes.size() != 0) {
            enabledMapModes = remoteUiConfiguration.enabledMapModes;
        }
        // Same rule for debug tools: with the creator's empty default, the only way a merge turns
        // tools on is a remote set that names at least one tool.
        if (remoteUiConfiguration.enabledDebugTools != null && remoteUiConfiguration.enabledDebugTools.size() != 0) {
            enabledDebugTools = remoteUiConfiguration.enabledDebugTools;
        }

        // Uses the same null-keeps-current rule as the other scalar fields. The order of the
        // assignments in this method does not matter, since each one touches only its own field.
        mapScrollPeriodForTracking = (remoteUiConfiguration.mapScrollPeriodForTracking == null) ? mapScrollPeriodForTracking : remoteUiConfiguration.mapScrollPeriodForTracking;

        // Logs the resulting path mode, which is still null if neither side had one.
        Plog.v("UIConfiguration merged -> " + pathDrawingMode);
    }

    /**
     * Builds an object with the plain constructor, then assigns each of the 28 fields. The boxed
     * values and Strings are immutable, so sharing them cannot carry changes across, but both
     * instances hold the same two EnumSet objects. Adding a mode through one configuration
     * therefore shows in the other.
     */
    public UserInterfaceConfiguration copy(){
        UserInterfaceConfiguration newUIConf = new UserInterfaceConfiguration();

        newUIConf.accuracyCircleMaxSize = accuracyCircleMaxSize;
        newUIConf.accuracyCircleMinSize= accuracyCircleMinSize;
        newUIConf.accuracyCirclePulseColour = accuracyCirclePulseColour;
        newUIConf.accuracyCircleStaticColour = accuracyCircleStaticColour;
        // Reference assignment: the original and the copy hold one EnumSet between them, and the
        // same goes for enabledDebugTools below.
        newUIConf.enabledMapModes = enabledMapModes;
        newUIConf.enabledDebugTools = enabledDebugTools;
        newUIConf.isAugmentedRealityEnabled = isAugmentedRealityEnabled;
        newUIConf.isLoadingScreenEnabled = isLoadingScreenEnabled;
        newUIConf.isMapMarkerInteractionEnabled = isMapMarkerInteractionEnabled;
        newUIConf.isPathSimplificationEnabled = isPathSimplificationEnabled;
        newUIConf.isOnScreenTranslationEnabled = isOnScreenTranslationEnabled;
        newUIConf.maximumMapDetailLevel = maximumMapDetailLevel;
        newUIConf.maxZoomScale = maxZoomScale;
        newUIConf.minZoomScale = minZoomScale;
        newUIConf.pathColour = pathColour;
        newUIConf.pathDrawingMode = pathDrawingMode;
        newUIConf.pathWidth = pathWidth;
        newUIConf.pinDisappearTime = pinDisappearTime;
        newUIConf.pinFadeOutTime = pinFadeOutTime;
        newUIConf.shouldEnableAccuracyCircle = shouldEnableAccuracyCircle;
        newUIConf.shouldShowDebuggingPanel = shouldShowDebuggingPanel;
        newUIConf.shouldShowSimulationJoystick = shouldShowSimulationJoystick;
        newUIConf.willShowMapFooter = willShowMapFooter;
        newUIConf.shouldShowPinHeading = shouldShowPinHeading;
        newUIConf.shouldShowLevelInformationToast = shouldShowLevelInformationToast;
        newUIConf.doubleTapZoomInScale = doubleTapZoomInScale;
        newUIConf.doubleTapZoomOutScale = doubleTapZoomOutScale;
        newUIConf.mapScrollPeriodForTracking = mapScrollPeriodForTracking;
        // Logs the copied path mode, which can be null when the source came from the plain
        // constructor.
        Plog.v("UIConfiguration copied -> " + pathDrawingMode);
        return newUIConf;
    }


    /**
     * A Gson InstanceCreator: Gson calls createInstance to get the object it then fills from JSON,
     * so any key missing from the JSON keeps the value assigned here. The class is package-private
     * and static, so only code in this package can name it.
     */
    static class UserInterfaceConfigurationInstanceCreator implements InstanceCreator<UserInterfaceConfiguration> {

        @Override
        public UserInterfaceConfiguration createInstance(Type type) {

            // Gives all 28 fields a non-null value, so an object built here never reaches the null
            // fallback in getPathDrawingMode. Used as the base of merge, it always has some value
            // for every setting.
            UserInterfaceConfiguration uiConfiguration = new UserInterfaceConfiguration();
            uiConfiguration.accuracyCircleMaxSize = 8f;
            uiConfiguration.accuracyCircleMinSize = 1f;
            uiConfiguration.pinFadeOutTime = 10f;
            uiConfiguration.pinDisappearTime = 30f;
            uiConfiguration.pathColour = "#0B2A4A";
            uiConfiguration.accuracyCircleStaticColour = "#736EB2C8";
            uiConfiguration.accuracyCirclePulseColour = "#736EB2C8";
            uiConfiguration.pathDrawingMode = PathMode.DashedLine;
            uiConfiguration.shouldShowSimulationJoystick = false;
            // All map modes enabled and no debug tools by default; since merge ignores empty sets,
            // a remote configuration can change which modes are on but cannot switch them all off.
            uiConfiguration.enabledMapModes = EnumSet.allOf(MapMode.class);
            uiConfiguration.enabledDebugTools = EnumSet.noneOf(DebugTool.class);
            // Nothing in this class keeps minZoomScale below maxZoomScale. merge sets each one on
            // its own, so a remote minZoomScale of 5 over this maxZoomScale of 3 leaves the
            // minimum above the maximum.
            uiConfiguration.minZoomScale = 0f;
            uiConfiguration.maxZoomScale = 3f;
            uiConfiguration.doubleTapZoomInScale = 0.3f;
            uiConfiguration.doubleTapZoomOutScale = 0.15f;
            uiConfiguration.pathWidth = 10f;
            uiConfiguration.isAugmentedRealityEnabled = false;
            uiConfiguration.isLoadingScreenEnabled = true;
            uiConfiguration.isMapMarkerInteractionEnabled = false;
            uiConfiguration.isPathSimplificationEnabled = true;
            uiConfiguration.isOnScreenTranslationEnabled = false;
            uiConfiguration.maximumMapDetailLevel = 3;
            uiConfiguration.willShowMapFooter = true;
            uiConfiguration.shouldEnableAccuracyCircle = true;
            uiConfiguration.shouldShowDebuggingPanel = false;
            uiConfiguration.shouldShowPinHeading = true;
            uiConfiguration.shouldShowLevelInformationToast = true;
            // The L suffix is required because an int literal cannot be boxed into a Long field.
            uiConfiguration.mapScrollPeriodForTracking = 1500L;
            Plog.v("UIConfiguration createInstance -> " + uiConfiguration.pathDrawingMode);

            return uiConfiguration;
        }

    }
}
