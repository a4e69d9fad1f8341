/*
 * Holds optional tuning values for positioning, heading, clone handling, map floors and GPS
 * tracking, each in a nullable field where null means the value was not given. Gson reads and
 * writes the fields under the JSON keys named in their annotations, and the nested instance
 * creator hands Gson a pre-filled object, so keys absent from the JSON keep default values. merge
 * overlays the non-null values of another configuration onto this one, and copy builds a
 * field-by-field duplicate. equals and hashCode compare the stored values pairwise. merge and the
 * setters for headingMode and mapFloorID change values in place.
 */
package com.brabevel.core.configuration;

import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brabevel.core.fusion.enums.HeadingMode;
import com.brabevel.core.fusion.enums.StepDistanceMode;
import com.brabevel.core.positioning.gps.GpsPriority;

import java.io.Serializable;
import java.lang.reflect.Type;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/*
 * Container for many configuration parameters of the position manager.
 * All fields are optional.
 */
public class PositionManagerConfiguration implements Serializable {
	@Expose
	@SerializedName("accuracyMultiplier")
	private Float accuracyMultiplier;

	@Expose
	@SerializedName("beaconSilenceTimeInSeconds")
	private Float beaconSilenceTimeInSeconds;

	@Expose
	@SerializedName("biasPower")
	private Float biasPower;

	@Expose
	@SerializedName("calculationTimeStep")
	private Float calculationTimeStep;

	@Expose
	@SerializedName("cellSizeInGridClustering")
	private Float cellSizeInGridClustering;

	@Expose
	@SerializedName("cloneDiversityThreshold")
	private Integer cloneDiversityThreshold;

	@Expose
	@SerializedName("compassHeadingWindowSize")
	private Integer compassHeadingWindowSize;

	@Expose
	@SerializedName("headingChangeNoiseSigma")
	private Float headingChangeNoiseSigma;

	@Expose
	@SerializedName("headingDelayWindowSize")
	private Integer headingDelayWindowSize;

	@Expose
	@SerializedName("headingDispersionEnabled")
	private Boolean headingDispersionEnabled;

	@Expose
	@SerializedName("headingDispersionThreshold")
	private Integer headingDispersionThreshold;

	@Expose
	@SerializedName("headingFilterCoefAccel")
	private Float headingFilterCoefAccel;

	@Expose
	@SerializedName("headingFilterCoefMagneto")
	private Float headingFilterCoefMagneto;

	/**
	 * One of two fields with a public setter; the instance creator defaults it to
	 * COMPLEMENTARY_FILTER, while the plain constructor leaves it null.
	 */
	@Expose
	@SerializedName("headingMode")
	private HeadingMode headingMode;

	@Expose
	@SerializedName("headingThrottlingThresholdInDegrees")
	private Float headingThrottlingThresholdInDegrees;

	@Expose
	@SerializedName("icCloneKillDistance")
	private Integer icCloneKillDistance;

	@Expose
	@SerializedName("icHeadingConfidenceThreshold")
	private Float icHeadingConfidenceThreshold;

	@Expose
	@SerializedName("icNumClones")
	private Integer icNumClones;

	@Expose
	@SerializedName("inCorrectionPeriod")
	private Integer inCorrectionPeriod;

	@Expose
	@SerializedName("inMeasNoiseSigma")
	private Float inMeasNoiseSigma;

	@Expose
	@SerializedName("inSpeedHeadingFusionEnabled")
	private Boolean inSpeedHeadingFusionEnabled;

	@Expose
	@SerializedName("inSpeedNoiseSigma")
	private Float inSpeedNoiseSigma;

	/**
	 * The JSON key keeps the is prefix, but the getter drops it and is named
	 * getBackgroundPositioningEnabled.
	 */
	@Expose
	@SerializedName("isBackgroundPositioningEnabled")
	private Boolean isBackgroundPositioningEnabled;

	@Expose
	@SerializedName("isCoreBluetoothEnabled")
	private Boolean isCoreBluetoothEnabled;

	@Expose
	@SerializedName("maSmoothingEnabled")
	private Boolean maSmoothingEnabled;

	@Expose
	@SerializedName("maSmoothingWindowSize")
	private Integer maSmoothingWindowSize;

	@Expose
	@SerializedName("mapFloorChangeEnabled")
	private Boolean mapFloorChangeEnabled;

	/**
	 * Written by setMapFloorID, which takes a primitive int, so that setter can store any int but
	 * never null.
	 */
	@Expose
	@SerializedName("mapFloorID")
	private Integer mapFloorID;

	@Expose
	@SerializedName("mapMagneticOffset")
	private Float mapMagneticOffset;

	@Expose
	@SerializedName("mapNumFloors")
	private Integer mapNumFloors;

	@Expose
	@SerializedName("maxAccuracyCircleRadius")
	private Integer maxAccuracyCircleRadius;

	@Expose
	@SerializedName("maxNumberOfClones")
	private Integer maxNumberOfClones;

	@Expose
	@SerializedName("maxWalkingSpeed")
	private Float maxWalkingSpeed;

	@Expose
	@SerializedName("measNoiseSigma")
	private Float measNoiseSigma;

	@Expose
	@SerializedName("measurementHistoryTimespan")
	private Integer measurementHistoryTimespan;

	@Expose
	@SerializedName("minAccuracyCircleRadius")
	private Integer minAccuracyCircleRadius;

	@Expose
	@SerializedName("minLevelChangeTime")
	private Float minLevelChangeTime;

	@Expose
	@SerializedName("minNumberOfClones")
	private Integer minNumberOfClones;

	@Expose
	@SerializedName("movementInfoReportingEnabled")
	private Boolean movementInfoReportingEnabled;

	@Expose
	@SerializedName("numClonesInScope")
	private Integer numClonesInScope;

	@Expose
	@SerializedName("numConcatSamples")
	private Integer numConcatSamples;

	@Expose
	@SerializedName("numberOfNearestBeaconsToUse")
	private Integer numberOfNearestBeaconsToUse;

	@Expose
	@SerializedName("obstacleHandlingEnabled")
	private Boolean obstacleHandlingEnabled;

	/**
	 * The only String field; the instance creator sets it to null, so it stays unset unless the
	 * JSON names a resource or a merge supplies one.
	 */
	@Expose
	@SerializedName("replayResourceName")
	private String replayResourceName;

	@Expose
	@SerializedName("requiredMeasurementsForPositionReporting")
	private Integer requiredMeasurementsForPositionReporting;

	@Expose
	@SerializedName("resetStateAfterIdleTimeout")
	private Float resetStateAfterIdleTimeout;

	@Expose
	@SerializedName("rotationPrecision")
	private Float rotationPrecision;

	@Expose
	@SerializedName("scopeOfClones")
	private Integer scopeOfClones;

	@Expose
	@SerializedName("shouldPositionWithWallAwareness")
	private Boolean shouldPositionWithWallAwareness;

	@Expose
	@SerializedName("shouldResetFusionOnLevelChange")
	private Boolean shouldResetFusionOnLevelChange;

	@Expose
	@SerializedName("speedNoiseSigma")
	private Float speedNoiseSigma;

	@Expose
	@SerializedName("stepDistanceMode")
	private StepDistanceMode stepDistanceMode;

	@Expose
	@SerializedName("stepInterval")
	private Float stepInterval;

	@Expose
	@SerializedName("thresholdForFadingPositionInSeconds")
	private Float thresholdForFadingPositionInSeconds;

	@Expose
	@SerializedName("thresholdForLosingPositionInSeconds")
	private Float thresholdForLosingPositionInSeconds;

	@Expose
	@SerializedName("typicalLevelHeight")
	private Float typicalLevelHeight;

	/**
	 * The getter for this flag is getEventRecordingEnabled, without the is prefix that the field
	 * and JSON key carry.
	 */
	@Expose
	@SerializedName("isEventRecordingEnabled")
	private Boolean isEventRecordingEnabled;

	/**
	 * Unlike the other is-prefixed flags, its getter keeps the prefix and is named
	 * getIsGpsTrackingEnabled.
	 */
	@Expose
	@SerializedName("isGpsTrackingEnabled")
	private Boolean isGpsTrackingEnabled;

	@Expose
	@SerializedName("gpsTimeAccuracyInSecondsAndroid")
	private Integer gpsTimeAccuracyInSecondsAndroid;

	/**
	 * Read back through getGpsRequestPriority, which remaps the stored constant by its ordinal;
	 * equals, hashCode, merge and copy all work on the raw field instead.
	 */
	@Expose
	@SerializedName("gpsRequestPriority")
	private GpsPriority gpsRequestPriority;

	/**
	 * This getter and the plain getters after it return the stored value unchanged, including null
	 * for a value never set. Unboxing such a result into a float, int or boolean throws
	 * NullPointerException, so callers must check for null or rely on an instance built by the
	 * instance creator.
	 */
	public Float getAccuracyMultiplier() {
		return accuracyMultiplier;
	}

	public Float getBeaconSilenceTimeInSeconds() {
		return beaconSilenceTimeInSeconds;
	}

	public Float getBiasPower() {
		return biasPower;
	}

	public Float getCalculationTimeStep() {
		return calculationTimeStep;
	}

	public Float getCellSizeInGridClustering() {
		return cellSizeInGridClustering;
	}

	public Integer getCloneDiversityThreshold() {
		return cloneDiversityThreshold;
	}

	public Integer getCompassHeadingWindowSize() {
		return compassHeadingWindowSize;
	}

	public Float getHeadingChangeNoiseSigma() {
		return headingChangeNoiseSigma;
	}

	public Integer getHeadingDelayWindowSize() {
		return headingDelayWindowSize;
	}

	public Boolean getHeadingDispersionEnabled() {
		return headingDispersionEnabled;
	}

	public Integer getHeadingDispersionThreshold() {
		return headingDispersionThreshold;
	}

	public Float getHeadingFilterCoefAccel() {
		return headingFilterCoefAccel;
	}

	public Float getHeadingFilterCoefMagneto() {
		return headingFilterCoefMagneto;
	}

	public HeadingMode getHeadingMode() {
		return headingMode;
	}

	public Float getHeadingThrottlingThresholdInDegrees() {
		return headingThrottlingThresholdInDegrees;
	}

	public Integer getIcCloneKillDistance() {
		return icCloneKillDistance;
	}

	public Float getIcHeadingConfidenceThreshold() {
		return icHeadingConfidenceThreshold;
	}

	public Integer getIcNumClones() {
		return icNumClones;
	}

	public Integer getInCorrectionPeriod() {
		return inCorrectionPeriod;
	}

	public Float getInMeasNoiseSigma() {
		return inMeasNoiseSigma;
	}

	public Boolean getInSpeedHeadingFusionEnabled() {
		return inSpeedHeadingFusionEnabled;
	}

	public Float getInSpeedNoiseSigma() {
		return inSpeedNoiseSigma;
	}

	public Boolean getBackgroundPositioningEnabled() {
		return isBackgroundPositioningEnabled;
	}

	/**
	 * Reads isCoreBluetoothEnabled; as with the background flag above, the getter name drops the
	 * is prefix.
	 */
	public Boolean getCoreBluetoothEnabled() {
		return isCoreBluetoothEnabled;
	}

	public Boolean getMaSmoothingEnabled() {
		return maSmoothingEnabled;
	}

	public Integer getMaSmoothingWindowSize() {
		return maSmoothingWindowSize;
	}

	public Boolean getMapFloorChangeEnabled() {
		return mapFloorChangeEnabled;
	}

	public Integer getMapFloorID() {
		return mapFloorID;
	}

	public Float getMapMagneticOffset() {
		return mapMagneticOffset;
	}

	public Integer getMapNumFloors() {
		return mapNumFloors;
	}

	public Integer getMaxAccuracyCircleRadius() {
		return maxAccuracyCircleRadius;
	}

	public Integer getMaxNumberOfClones() {
		return maxNumberOfClones;
	}

	public Float getMaxWalkingSpeed() {
		return maxWalkingSpeed;
	}

	public Float getMeasNoiseSigma() {
		return measNoiseSigma;
	}

	public Integer getMeasurementHistoryTimespan() {
		return measurementHistoryTimespan;
	}

	public Integer getMinAccuracyCircleRadius() {
		return minAccuracyCircleRadius;
	}

	public Float getMinLevelChangeTime() {
		return minLevelChangeTime;
	}

	public Integer getMinNumberOfClones() {
		return minNumberOfClones;
	}

	public Boolean getMovementInfoReportingEnabled() {
		return movementInfoReportingEnabled;
	}

	public Integer getNumClonesInScope() {
		return numClonesInScope;
	}

	public Integer getNumConcatSamples() {
		return numConcatSamples;
	}

	public Integer getNumberOfNearestBeaconsToUse() {
		return numberOfNearestBeaconsToUse;
	}

	public Boolean getObstacleHandlingEnabled() {
		return obstacleHandlingEnabled;
	}

	public Integer getRequiredMeasurementsForPositionReporting() {
		return requiredMeasurementsForPositionReporting;
	}

	public Float getResetStateAfterIdleTimeout() {
		return resetStateAfterIdleTimeout;
	}

	public Float getRotationPrecision() {
		return rotationPrecision;
	}

	public Integer getScopeOfClones() {
		return scopeOfClones;
	}

	public Boolean getShouldPositionWithWallAwareness() {
		return shouldPositionWithWallAwareness;
	}

	public Float getSpeedNoiseSigma() {
		return speedNoiseSigma;
	}

	public StepDistanceMode getStepDistanceMode() {
		return stepDistanceMode;
	}

	public Float getStepInterval() {
		return stepInterval;
	}

	/**
	 * Returns null whenever no replay resource was given, which is also the instance creator's
	 * default.
	 */
	public String getReplayResourceName() {
		return replayResourceName;
	}

	public Boolean getEventRecordingEnabled() {
		return isEventRecordingEnabled;
	}

	public Boolean getShouldResetFusionOnLevelChange() {
		return shouldResetFusionOnLevelChange;
	}

	public Boolean getIsGpsTrackingEnabled() {
		return isGpsTrackingEnabled;
	}

	/**
	 * Chooses the returned constant from the stored constant's position in GpsPriority's
	 * declaration order: position 0 gives noPower, 1 gives balancedPower, 2 gives highAccuracy,
	 * and anything later falls back to balancedPower. For example, a constant declared fourth
	 * (ordinal 3) reads back as balancedPower. Reordering or inserting enum constants therefore
	 * changes what callers receive for the same stored value. The field must be non-null here
	 * because ordinal() is called on it; the instance creator sets balancedPower, and merge never
	 * replaces a value with null.
	 */
	public GpsPriority getGpsRequestPriority() {
		if (gpsRequestPriority.ordinal() == 0) {
			return GpsPriority.noPower;
		} else if (gpsRequestPriority.ordinal() == 1) {
			return GpsPriority.balancedPower;
		} else if (gpsRequestPriority.ordinal() == 2) {
			return GpsPriority.highAccuracy;
		} else {
			// Reached for ordinal 3 or higher, so any added constant reads back as balancedPower.
			return GpsPriority.balancedPower;
		}
	}

	public Integer getGpsTimeAccuracyInSecondsAndroid() {
		return gpsTimeAccuracyInSecondsAndroid;
	}

	public Float getThresholdForLosingPositionInSeconds() {
		return thresholdForLosingPositionInSeconds;
	}

	public Float getThresholdForFadingPositionInSeconds() {
		return thresholdForFadingPositionInSeconds;
	}

	public Float getTypicalLevelHeight() {
		return typicalLevelHeight;
	}

	/**
	 * Prints six settings: biasPower, the nearest-beacon count, minLevelChangeTime, the required
	 * measurement count, the diversity threshold and the kill distance. Two configurations that
	 * differ only in other fields therefore print identically. Unset values appear as the text
	 * null through string concatenation.
	 */
	@Override
	public String toString() {
		return "PositionManagerConfiguration || biasPower ("+biasPower+") | Number of beacons ("+numberOfNearestBeaconsToUse+") " +
				"| Min level change time ("+minLevelChangeTime+") | Required measurements for reporting (" +
				requiredMeasurementsForPositionReporting + ") | Diversity threshold ("+cloneDiversityThreshold+")"+
				" | Kill distance ("+icCloneKillDistance+")";
	}

	/**
	 * Feeds the field values to HashCodeBuilder in a fixed order; null fields are accepted, so two
	 * configurations with the same values and the same nulls hash alike. The set of fields must
	 * match equals, so that equal objects hash equally, and a new field belongs in both. Because
	 * merge and the setters change these fields, a configuration used as a hash key must not be
	 * changed while it is stored.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder().
				append(accuracyMultiplier).
				append(beaconSilenceTimeInSeconds).
				append(biasPower).
				append(calculationTimeStep).
				append(cellSizeInGridClustering).
				append(cloneDiversityThreshold).
				append(compassHeadingWindowSize).
				append(headingChangeNoiseSigma).
				append(headingDelayWindowSize).
				append(headingDispersionEnabled).
				append(headingDispersionThreshold).
				append(headingFilterCoefAccel).
				append(headingFilterCoefMagneto).
				append(headingMode).
				append(headingThrottlingThresholdInDegrees).
				append(icCloneKillDistance).
				append(icHeadingConfidenceThreshold).
				append(icNumClones).
				append(inCorrectionPeriod).
				append(inMeasNoiseSigma).
				append(inSpeedHeadingFusionEnabled).
				append(inSpeedNoiseSigma).
				append(isBackgroundPositioningEnabled).
				append(isCoreBluetoothEnabled).
				append(maSmoothingEnabled).
				append(maSmoothingWindowSize).
				append(mapFloorChangeEnabled).
				append(mapFloorID).
				append(mapMagneticOffset).
				append(mapNumFloors).
				append(maxAccuracyCircleRadius).
				append(maxNumberOfClones).
				append(maxWalkingSpeed).
				append(measNoiseSigma).
				append(measurementHistoryTimespan).
				append(minAccuracyCircleRadius).
				append(minLevelChangeTime).
				append(minNumberOfClones).
				append(movementInfoReportingEnabled).
				append(numClonesInScope).
				append(numConcatSamples).
				append(numberOfNearestBeaconsToUse).
				append(obstacleHandlingEnabled).
				append(requiredMeasurementsForPositionReporting).
				append(resetStateAfterIdleTimeout).
				append(rotationPrecision).
				append(scopeOfClones).
				append(shouldPositionWithWallAwareness).
				append(speedNoiseSigma).
				append(stepDistanceMode).
				append(stepInterval).
				append(replayResourceName).
				append(isEventRecordingEnabled).
				append(shouldResetFusionOnLevelChange).
				append(isGpsTrackingEnabled).
				append(gpsTimeAccuracyInSecondsAndroid).
				append(gpsRequestPriority).
				append(thresholdForFadingPositionInSeconds).
				append(thresholdForLosingPositionInSeconds).
				append(typicalLevelHeight).toHashCode();
	}

	/**
	 * Returns true for the same reference and false for null or any object that is not this class
	 * or a subclass. Otherwise it compares the fields pairwise with EqualsBuilder, where two nulls
	 * count as equal and a null against a value does not. For example, two instances fresh from
	 * the plain constructor are equal because every pair is null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof PositionManagerConfiguration)) {
			return false;
		}

		// The instanceof test above guarantees this cast succeeds.
		PositionManagerConfiguration config = (PositionManagerConfiguration) obj;
		// gpsRequestPriority is compared as stored, so two configurations whose getters return the
		// same fallback balancedPower can still be unequal.
		return new EqualsBuilder()
				.append(accuracyMultiplier, config.accuracyMultiplier)
				.append(beaconSilenceTimeInSeconds, config.beaconSilenceTimeInSeconds)
				.append(biasPower, config.biasPower)
				.append(calculationTimeStep, config.calculationTimeStep)
				.append(cellSizeInGridClustering, config.cellSizeInGridClustering)
				.append(cloneDiversityThreshold, config.cloneDiversityThreshold)
				.append(compassHeadingWindowSize, config.compassHeadingWindowSize)
				.append(headingChangeNoiseSigma, config.headingChangeNoiseSigma)
				.append(headingDelayWindowSize, config.headingDelayWindowSize)
				.append(headingDispersionEnabled, config.headingDispersionEnabled)
				.append(headingDispersionThreshold, config.headingDispersionThreshold)
				.append(headingFilterCoefAccel, config.headingFilterCoefAccel)
				.append(headingFilterCoefMagneto, config.headingFilterCoefMagneto)
				.append(headingMode, config.headingMode)
				.append(headingThrottlingThresholdInDegrees, config.headingThrottlingThresholdInDegrees)
				.append(icCloneKillDistance, config.icCloneKillDistance)
				.append(icHeadingConfidenceThreshold, config.icHeadingConfidenceThreshold)
				.append(icNumClones, config.icNumClones)
				.append(inCorrectionPeriod, config.inCorrectionPeriod)
				.append(inMeasNoiseSigma, config.inMeasNoiseSigma)
				.append(inSpeedHeadingFusionEnabled, config.inSpeedHeadingFusionEnabled)
				.append(inSpeedNoiseSigma, config.inSpeedNoiseSigma)
				.append(isBackgroundPositioningEnabled, config.isBackgroundPositioningEnabled)
				.append(isCoreBluetoothEnabled, config.isCoreBluetoothEnabled)
				.append(maSmoothingEnabled, config.maSmoothingEnabled)
				.append(maSmoothingWindowSize, config.maSmoothingWindowSize)
				.append(mapFloorChangeEnabled, config.mapFloorChangeEnabled)
				.append(mapFloorID, config.mapFloorID)
				.append(mapMagneticOffset, config.mapMagneticOffset)
				.append(mapNumFloors, config.mapNumFloors)
				.append(maxAccuracyCircleRadius, config.maxAccuracyCircleRadius)
				.append(maxNumberOfClones, config.maxNumberOfClones)
				.append(maxWalkingSpeed, config.maxWalkingSpeed)
				.append(measNoiseSigma, config.measNoiseSigma)
				.append(measurementHistoryTimespan, config.measurementHistoryTimespan)
				.append(minAccuracyCircleRadius, config.minAccuracyCircleRadius)
				.append(minLevelChangeTime, config.minLevelChangeTime)
				.append(minNumberOfClones, config.minNumberOfClones)
				.append(movementInfoReportingEnabled, config.movementInfoReportingEnabled)
				.append(numClonesInScope, config.numClonesInScope)
				.append(numConcatSamples, config.numConcatSamples)
				.append(numberOfNearestBeaconsToUse, config.numberOfNearestBeaconsToUse)
				.append(obstacleHandlingEnabled, config.obstacleHandlingEnabled)
				.append(requiredMeasurementsForPositionReporting, config.requiredMeasurementsForPositionReporting)
				.append(resetStateAfterIdleTimeout, config.resetStateAfterIdleTimeout)
				.append(rotationPrecision, config.rotationPrecision)
				.append(scopeOfClones, config.scopeOfClones)
				.append(shouldPositionWithWallAwareness, config.shouldPositionWithWallAwareness)
				.append(speedNoiseSigma, config.speedNoiseSigma)
				.append(stepDistanceMode, config.stepDistanceMode)
				.append(stepInterval, config.stepInterval)
				.append(replayResourceName, config.replayResourceName)
				.append(isEventRecordingEnabled, config.isEventRecordingEnabled)
				.append(shouldResetFusionOnLevelChange, config.shouldResetFusionOnLevelChange)
				.append(thresholdForFadingPositionInSeconds, config.thresholdForFadingPositionInSeconds)
				.append(thresholdForLosingPositionInSeconds, config.thresholdForLosingPositionInSeconds)
				.append(typicalLevelHeight, config.typicalLevelHeight)
				.append(gpsTimeAccuracyInSecondsAndroid, config.gpsTimeAccuracyInSecondsAndroid)
				.append(gpsRequestPriority, config.gpsRequestPriority)
				.append(isGpsTrackingEnabled, config.isGpsTrackingEnabled)
				.isEquals();
	}

	/**
	 * Replaces the heading mode in place and changes the hash code. Passing null clears it, after
	 * which a later merge takes the other configuration's mode if that one is non-null.
	 */
	public void setHeadingMode(HeadingMode headingMode) {
		this.headingMode = headingMode;
	}

	/**
	 * The int argument is boxed into the Integer field; it is stored without any check against
	 * mapNumFloors, so negative or out-of-range ids are kept as given.
	 */
	public void setMapFloorID(int floorId) {
		this.mapFloorID = floorId;
	}

	/**
	 * Overlays other onto this in place: each field takes other's value when that value is
	 * non-null and otherwise keeps its own. Null in other therefore means "leave unchanged", and
	 * merge can never clear a value. For example, with this.biasPower 1.8, other.biasPower null
	 * leaves 1.8, while other.biasPower 2.0 replaces it with 2.0. other must not be null, since
	 * its fields are read directly. Merging a configuration into itself changes nothing.
	 */
	public void merge(PositionManagerConfiguration other) {
		// Each line reads one field of other before writing the same field of this, so the order
		// of lines does not matter, and a new field needs one more line of the same shape. The
		// boxed types, String and enums are immutable, so sharing a reference links no state
		// between the two objects.
		this.accuracyMultiplier = other.accuracyMultiplier == null ? this.accuracyMultiplier : other.accuracyMultiplier;
		this.beaconSilenceTimeInSeconds = other.beaconSilenceTimeInSeconds == null ? this.beaconSilenceTimeInSeconds : other.beaconSilenceTimeInSeconds;
		this.biasPower = other.biasPower == null ? this.biasPower : other.biasPower;
		this.calculationTimeStep = other.calculationTimeStep == null ? this.calculationTimeStep : other.calculationTimeStep;
		this.cellSizeInGridClustering = other.cellSizeInGridClustering == null ? this.cellSizeInGridClustering : other.cellSizeInGridClustering;
		this.cloneDiversityThreshold = other.cloneDiversityThreshold == null ? this.cloneDiversityThreshold : other.cloneDiversityThreshold;
		this.compassHeadingWindowSize = other.compassHeadingWindowSize == null ? this.compassHeadingWindowSize : other.compassHeadingWindowSize;
		this.headingChangeNoiseSigma = other.headingChangeNoiseSigma == null ? this.headingChangeNoiseSigma : other.headingChangeNoiseSigma;
		this.headingDelayWindowSize = other.headingDelayWindowSize == null ? this.headingDelayWindowSize : other.headingDelayWindowSize;
		this.headingDispersionEnabled = other.headingDispersionEnabled == null ? this.headingDispersionEnabled : other.headingDispersionEnabled;
		this.headingDispersionThreshold = other.headingDispersionThreshold == null ? this.headingDispersionThreshold : other.headingDispersionThreshold;
		this.headingFilterCoefAccel = other.headingFilterCoefAccel == null ? this.headingFilterCoefAccel : other.headingFilterCoefAccel;
		this.headingFilterCoefMagneto = other.headingFilterCoefMagneto == null ? this.headingFilterCoefMagneto : other.headingFilterCoefMagneto;
		this.headingMode = other.headingMode == null ? this.headingMode : other.headingMode;
		this.headingThrottlingThresholdInDegrees = other.headingThrottlingThresholdInDegrees == null ? this.headingThrottlingThresholdInDegrees : other.headingThrottlingThresholdInDegrees;
		this.icCloneKillDistance = other.icCloneKillDistance == null ? this.icCloneKillDistance : other.icCloneKillDistance;
		this.icHeadingConfidenceThreshold = other.icHeadingConfidenceThreshold == null ? this.icHeadingConfidenceThreshold : other.icHeadingConfidenceThreshold;
		this.icNumClones = other.icNumClones == null ? this.icNumClones : other.icNumClones;
		this.inCorrectionPeriod = other.inCorrectionPeriod == null ? this.inCorrectionPeriod : other.inCorrectionPeriod;
		this.inMeasNoiseSigma = other.inMeasNoiseSigma == null ? this.inMeasNoiseSigma : other.inMeasNoiseSigma;
		this.inSpeedHeadingFusionEnabled = other.inSpeedHeadingFusionEnabled == null ? this.inSpeedHeadingFusionEnabled :other.inSpeedHeadingFusionEnabled ;
		this.inSpeedNoiseSigma = other.inSpeedNoiseSigma == null ? this.inSpeedNoiseSigma : other.inSpeedNoiseSigma;
		this.isBackgroundPositioningEnabled = other.isBackgroundPositioningEnabled == null ? this.isBackgroundPositioningEnabled :other.isBackgroundPositioningEnabled ;
		this.isCoreBluetoothEnabled = other.isCoreBluetoothEnabled == null ? this.isCoreBluetoothEnabled :other.isCoreBluetoothEnabled ;
		this.maSmoothingEnabled = other.maSmoothingEnabled == null ? this.maSmoothingEnabled :other.maSmoothingEnabled ;
		this.maSmoothingWindowSize = other.maSmoothingWindowSize == null ? this.maSmoothingWindowSize : other.maSmoothingWindowSize;
		this.mapFloorChangeEnabled = other.mapFloorChangeEnabled == null ? this.mapFloorChangeEnabled :other.mapFloorChangeEnabled ;
		this.mapFloorID = other.mapFloorID == null ? this.mapFloorID : other.mapFloorID;
		this.mapMagneticOffset = other.mapMagneticOffset == null ? this.mapMagneticOffset : other.mapMagneticOffset;
		this.mapNumFloors = other.mapNumFloors == null ? this.mapNumFloors : other.mapNumFloors;
		this.maxAccuracyCircleRadius = other.maxAccuracyCircleRadius == null ? this.maxAccuracyCircleRadius : other.maxAccuracyCircleRadius;
		this.maxNumberOfClones = other.maxNumberOfClones == null ? this.maxNumberOfClones : other.maxNumberOfClones;
		this.maxWalkingSpeed = other.maxWalkingSpeed == null ? this.maxWalkingSpeed : other.maxWalkingSpeed;
		this.measNoiseSigma = other.measNoiseSigma == null ? this.measNoiseSigma : other.measNoiseSigma;
		this.measurementHistoryTimespan = other.measurementHistoryTimespan == null ? this.measurementHistoryTimespan : other.measurementHistoryTimespan;
		this.minAccuracyCircleRadius = other.minAccuracyCircleRadius == null ? this.minAccuracyCircleRadius : other.minAccuracyCircleRadius;
		this.minLevelChangeTime = other.minLevelChangeTime == null ? this.minLevelChangeTime : other.minLevelChangeTime;
		this.minNumberOfClones = other.minNumberOfClones == null ? this.minNumberOfClones : other.minNumberOfClones;
		this.movementInfoReportingEnabled = other.movementInfoReportingEnabled == null ? this.movementInfoReportingEnabled :other.movementInfoReportingEnabled ;
		this.numClonesInScope = other.numClonesInScope == null ? this.numClonesInScope : other.numClonesInScope;
		this.numConcatSamples = other.numConcatSamples == null ? this.numConcatSamples : other.numConcatSamples;
		this.numberOfNearestBeaconsToUse = other.numberOfNearestBeaconsToUse == null ? this.numberOfNearestBeaconsToUse : other.numberOfNearestBeaconsToUse;
		this.obstacleHandlingEnabled = other.obstacleHandlingEnabled == null ? this.obstacleHandlingEnabled :other.obstacleHandlingEnabled ;
		this.requiredMeasurementsForPositionReporting = other.requiredMeasurementsForPositionReporting == null ? this.requiredMeasurementsForPositionReporting : other.requiredMeasurementsForPositionReporting;
		this.resetStateAfterIdleTimeout = other.resetStateAfterIdleTimeout == null ? this.resetStateAfterIdleTimeout : other.resetStateAfterIdleTimeout;
		this.rotationPrecision = other.rotationPrecision == null ? this.rotationPrecision : other.rotationPrecision;
		this.scopeOfClones = other.scopeOfClones == null ? this.scopeOfClones : other.scopeOfClones;
		this.shouldPositionWithWallAwareness = other.shouldPositionWithWallAwareness == null ? this.shouldPositionWithWallAwareness :other.shouldPositionWithWallAwareness ;
		this.speedNoiseSigma = other.speedNoiseSigma == null ? this.speedNoiseSigma : other.speedNoiseSigma;
		this.stepDistanceMode = other.stepDistanceMode == null ? this.stepDistanceMode : other.stepDistanceMode;
		this.stepInterval = other.stepInterval == null ? this.stepInterval : other.stepInterval;
		this.replayResourceName = other.replayResourceName == null ? this.replayResourceName : other.replayResourceName;
		this.isEventRecordingEnabled = other.isEventRecordingEnabled == null ? this.isEventRecordingEnabled :other.isEventRecordingEnabled ;
		this.shouldResetFusionOnLevelChange = other.shouldResetFusionOnLevelChange == null ? this.shouldResetFusionOnLevelChange :other.shouldResetFusionOnLevelChange ;
		this.isGpsTrackingEnabled = other.isGpsTrackingEnabled == null ? this.isGpsTrackingEnabled :other.isGpsTrackingEnabled ;
		// Takes the raw constant, not the ordinal remapping that its getter applies.
		this.gpsRequestPriority = other.gpsRequestPriority == null ? this.gpsRequestPriority : other.gpsRequestPriority;
		this.gpsTimeAccuracyInSecondsAndroid = other.gpsTimeAccuracyInSecondsAndroid == null ? this.gpsTimeAccuracyInSecondsAndroid : other.gpsTimeAccuracyInSecondsAndroid;
		this.thresholdForFadingPositionInSeconds = other.thresholdForFadingPositionInSeconds == null ? this.thresholdForFadingPositionInSeconds : other.thresholdForFadingPositionInSeconds;
		this.thresholdForLosingPositionInSeconds = other.thresholdForLosingPositionInSeconds == null ? this.thresholdForLosingPositionInSeconds : other.thresholdForLosingPositionInSeconds;
		this.typicalLevelHeight = other.typicalLevelHeight == null ? this.typicalLevelHeight : other.typicalLevelHeight;
	}

	/**
	 * Builds a new instance through the plain constructor, whose fields all start null, then
	 * assigns each listed field from this one. The result equals this under equals as long as the
	 * list covers the fields that equals compares. A field left out of this list would come back
	 * null in the copy. The copy shares only immutable values, so a later merge or setter call on
	 * either object leaves the other unchanged. It does not pass through the instance creator, so
	 * a null here stays null rather than taking a default.
	 */
	public PositionManagerConfiguration copy() {
		PositionManagerConfiguration config = new PositionManagerConfiguration();
		config.accuracyMultiplier = this.accuracyMultiplier;
		config.beaconSilenceTimeInSeconds = this.beaconSilenceTimeInSeconds;
		config.biasPower = this.biasPower;
		config.calculationTimeStep = this.calculationTimeStep;
		config.cellSizeInGridClustering = this.cellSizeInGridClustering;
		config.cloneDiversityThreshold = this.cloneDiversityThreshold;
		config.compassHeadingWindowSize = this.compassHeadingWindowSize;
		config.headingChangeNoiseSigma = this.headingChangeNoiseSigma;
		config.headingDelayWindowSize = this.headingDelayWindowSize;
		config.headingDispersionEnabled = this.headingDispersionEnabled;
		config.headingDispersionThreshold = this.headingDispersionThreshold;
		config.headingFilterCoefAccel = this.headingFilterCoefAccel;
		config.headingFilterCoefMagneto = this.headingFilterCoefMagneto;
		config.headingMode = this.headingMode;
		config.headingThrottlingThresholdInDegrees = this.headingThrottlingThresholdInDegrees;
		config.icCloneKillDistance = this.icCloneKillDistance;
		config.icHeadingConfidenceThreshold = this.icHeadingConfidenceThreshold;
		config.icNumClones = this.icNumClones;
		config.inCorrectionPeriod = this.inCorrectionPeriod;
		config.inMeasNoiseSigma = this.inMeasNoiseSigma;
		config.inSpeedHeadingFusionEnabled = this.inSpeedHeadingFusionEnabled;
		config.inSpeedNoiseSigma = this.inSpeedNoiseSigma;
		config.isBackgroundPositioningEnabled = this.isBackgroundPositioningEnabled;
		config.isCoreBluetoothEnabled = this.isCoreBluetoothEnabled;
		config.maSmoothingEnabled = this.maSmoothingEnabled;
		config.maSmoothingWindowSize = this.maSmoothingWindowSize;
		config.mapFloorChangeEnabled = this.mapFloorChangeEnabled;
		config.mapFloorID = this.mapFloorID;
		config.mapMagneticOffset = this.mapMagneticOffset;
		config.mapNumFloors = this.mapNumFloors;
		config.maxAccuracyCircleRadius = this.maxAccuracyCircleRadius;
		config.maxNumberOfClones = this.maxNumberOfClones;
		config.maxWalkingSpeed = this.maxWalkingSpeed;
		config.measNoiseSigma = this.measNoiseSigma;
		config.measurementHistoryTimespan = this.measurementHistoryTimespan;
		config.minAccuracyCircleRadius = this.minAccuracyCircleRadius;
		config.minLevelChangeTime = this.minLevelChangeTime;
		config.minNumberOfClones = this.minNumberOfClones;
		config.movementInfoReportingEnabled = this.movementInfoReportingEnabled;
		config.numClonesInScope = this.numClonesInScope;
		config.numConcatSamples = this.numConcatSamples;
		config.numberOfNearestBeaconsToUse = this.numberOfNearestBeaconsToUse;
		config.obstacleHandlingEnabled = this.obstacleHandlingEnabled;
		config.requiredMeasurementsForPositionReporting = this.requiredMeasurementsForPositionReporting;
		config.resetStateAfterIdleTimeout = this.resetStateAfterIdleTimeout;
		config.rotationPrecision = this.rotationPrecision;
		config.scopeOfClones = this.scopeOfClones;
		config.shouldPositionWithWallAwareness = this.shouldPositionWithWallAwareness;
		config.speedNoiseSigma = this.speedNoiseSigma;
		config.stepDistanceMode = this.stepDistanceMode;
		config.stepInterval = this.stepInterval;
		config.replayResourceName = this.replayResourceName;
		config.isEventRecordingEnabled = this.isEventRecordingEnabled;
		config.shouldResetFusionOnLevelChange = this.shouldResetFusionOnLevelChange;
		config.isGpsTrackingEnabled = this.isGpsTrackingEnabled;
		config.gpsTimeAccuracyInSecondsAndroid = this.gpsTimeAccuracyInSecondsAndroid;
		config.gpsRequestPriority = this.gpsRequestPriority;
		config.typicalLevelHeight = this.typicalLevelHeight;
		config.thresholdForLosingPositionInSeconds = this.thresholdForLosingPositionInSeconds;
		config.thresholdForFadingPositionInSeconds = this.thresholdForFadingPositionInSeconds;

		return config;
	}

	/**
	 * Fills missing values with default values.
	 */
	static class PositionManagerConfigurationInstanceCreator implements InstanceCreator<PositionManagerConfiguration> {
		/**
		 * Gson calls this to obtain the object it then fills from JSON, so each value set here
		 * survives only when the JSON has no key for it, and a key that is present replaces it.
		 * The type argument is not used, and every call returns a fresh instance, so parsed
		 * configurations never share one default object.
		 */
		@Override
		public PositionManagerConfiguration createInstance(Type type) {
			// Starts from the constructor's all-null state. Each field is assigned below, so a key
			// missing from the JSON leaves a null only for replayResourceName, whose default is
			// null.
			PositionManagerConfiguration config = new PositionManagerConfiguration();

			// Among the flags, these defaults enable isCoreBluetoothEnabled, maSmoothingEnabled,
			// obstacleHandlingEnabled, headingDispersionEnabled and mapFloorChangeEnabled, and set
			// the other flags to false.
			config.isCoreBluetoothEnabled = true;
			config.isBackgroundPositioningEnabled = false;
			config.beaconSilenceTimeInSeconds = 40.f;
			config.numberOfNearestBeaconsToUse = 4;
			config.requiredMeasurementsForPositionReporting = 10;
			config.measurementHistoryTimespan = 8;
			config.biasPower = 1.8f;
			config.maxWalkingSpeed = 5.f;
			config.minLevelChangeTime = 3.6f;
			config.calculationTimeStep = 1.f;
			config.accuracyMultiplier = 1.f;
			config.resetStateAfterIdleTimeout = 5.f;
			config.shouldPositionWithWallAwareness = false;
			config.headingMode = HeadingMode.COMPLEMENTARY_FILTER;
			config.inSpeedHeadingFusionEnabled = false;
			config.stepDistanceMode = StepDistanceMode.SCARLET2;
			config.headingDelayWindowSize = 60;
			config.inCorrectionPeriod = 30;
			config.inSpeedNoiseSigma = 0.1f;
			config.inMeasNoiseSigma = 0.1f;
			config.compassHeadingWindowSize = 0;
			config.headingFilterCoefAccel = 0.001f;
			config.headingFilterCoefMagneto = 0.f;
			config.numConcatSamples = 10;
			config.movementInfoReportingEnabled = false;
			config.speedNoiseSigma = 0.1f;
			config.headingChangeNoiseSigma = 1.f;
			config.measNoiseSigma = 0.8f;
			config.maSmoothingEnabled = true;
			config.maSmoothingWindowSize = 10;
			config.icNumClones = 100;
			config.icCloneKillDistance = 15;
			config.icHeadingConfidenceThreshold = 0.8f;
			config.obstacleHandlingEnabled = true;
			config.scopeOfClones = 6;
			config.numClonesInScope = 8;
			config.headingDispersionEnabled = true;
			config.headingDispersionThreshold = 30;
			// The defaults keep minNumberOfClones (3) below maxNumberOfClones (180), and
			// minAccuracyCircleRadius (2) below maxAccuracyCircleRadius (6). merge replaces each
			// value of a pair independently, so a merged pair can end up in either order.
			config.minNumberOfClones = 3;
			config.maxNumberOfClones = 180;
			config.cellSizeInGridClustering = 0.5f;
			config.cloneDiversityThreshold = 4;
			config.minAccuracyCircleRadius = 2;
			config.maxAccuracyCircleRadius = 6;
			// With a single floor, the default floor id is 0, and setMapFloorID or a JSON key can
			// change it independently of mapNumFloors.
			config.mapNumFloors = 1;
			config.mapFloorID = 0;
			config.mapFloorChangeEnabled = true;
			config.mapMagneticOffset = 0.f;
			config.rotationPrecision = 4.f;
			config.headingThrottlingThresholdInDegrees = 10.f;
			config.stepInterval = 5.f;
			// Equals the constructor's null and only makes the "no replay resource" default
			// explicit.
			config.replayResourceName = null;
			config.isEventRecordingEnabled = false;
			config.shouldResetFusionOnLevelChange = false;
			config.isGpsTrackingEnabled = false;
			// balancedPower is also the value getGpsRequestPriority falls back to for ordinals
			// above 2, so the default and the fallback agree.
			config.gpsRequestPriority = GpsPriority.balancedPower;
			config.gpsTimeAccuracyInSecondsAndroid = 1800;
			// With these defaults, the fading threshold (5) lies below the losing threshold (30);
			// merge or JSON can set either independently.
			config.thresholdForLosingPositionInSeconds = 30.f;
			config.thresholdForFadingPositionInSeconds = 5.f;
			config.typicalLevelHeight = 3.f;

			return config;
		}
	}
}
