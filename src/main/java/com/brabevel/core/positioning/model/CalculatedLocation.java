/*
 * Extends Location with a computed fix's accuracy, heading, heading-accuracy class, tracking state
 * and timestamp. It is built from defaults, from a Location plus quality values, from flat
 * primitives with integer codes for class and state, or by copying another instance;
 * convertToPosition then flattens it into a Position.
 */
package com.brabevel.core.positioning.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CalculatedLocation extends Location implements Serializable, Cloneable {

	public enum LocationState {
		LOST, FADED, ACTIVE, UNKNOWN
	}

	public enum OrientationAccuracyClass {
		@SerializedName("HIGH")
		HIGH,
		@SerializedName("LOW")
		LOW
	}

	private float accuracy;
	private int orientation;
	private int orientationAccuracy;
	private OrientationAccuracyClass orientationAccuracyClass;
	private LocationState state;
	private long timeStamp;

	/**
	 * Defaults match PositioningTypes INVALID_ACCURACY, INVALID_ORIENTATION and
	 * DEFAULT_ORIENTATION_ACCURACY, with LOW class and LOST state; timeStamp stays 0.
	 */
	public CalculatedLocation() {
		super();
		this.accuracy = -1.0f;
		this.orientation = -999;
		this.orientationAccuracy = 180;
		this.orientationAccuracyClass = OrientationAccuracyClass.LOW;
		this.state = LocationState.LOST;
	}

	/**
	 * timeStamp is left at 0 here; callers needing a time must call setTimeStamp afterwards.
	 */
	public CalculatedLocation(Location location, LocationState state, float accuracy, int orientation, int orientationAccuracy, OrientationAccuracyClass orientationAccuracyClass) {
		super(location);
		this.accuracy = accuracy;
		this.orientation = orientation;
		this.orientationAccuracy = orientationAccuracy;
		this.orientationAccuracyClass = orientationAccuracyClass;
		this.state = state;
	}

	/**
	 * Builds the base from the seven location values, then decodes the codes:
	 * orientationAccuracyClass 1 gives HIGH, and any other value, such as 2, gives LOW.
	 */
	public CalculatedLocation(float x, float y, double latitude, double longitude, int level, int venueId, int facilityId, float accuracy, int orientation, int orientationAccuracy, int orientationAccuracyClass, long timeStamp, int state) {
		super(new Location(x, y, latitude, longitude, level, venueId, facilityId));
		this.accuracy = accuracy;
		this.orientation = orientation;
		this.orientationAccuracy = orientationAccuracy;
		this.timeStamp = timeStamp;

		/*
			HIGH(1)
			LOW(0)
		 */
		this.orientationAccuracyClass = (orientationAccuracyClass == 1)
				? OrientationAccuracyClass.HIGH
				: OrientationAccuracyClass.LOW;

		/*
			FADED(1),
		    ACTIVE(2),
			UNKNOWN(3),
			LOST(0);
		 */
		this.state = LocationState.LOST;
		// Codes outside 1 to 3, including negatives, keep the LOST default assigned just above.
		if (state == 1) {
			this.state = LocationState.FADED;
		} else if (state == 2) {
			this.state = LocationState.ACTIVE;
		} else if (state == 3) {
			this.state = LocationState.UNKNOWN;
		}
	}

	/**
	 * Copies every field including timeStamp; copy() depends on this, so a new field must be added
	 * here too.
	 */
	public CalculatedLocation(CalculatedLocation calculatedLocation) {
		super(calculatedLocation);
		this.accuracy = calculatedLocation.accuracy;
		this.orientation = calculatedLocation.orientation;
		this.orientationAccuracy = calculatedLocation.orientationAccuracy;
		this.orientationAccuracyClass = calculatedLocation.orientationAccuracyClass;
		this.state = calculatedLocation.state;
		this.timeStamp = calculatedLocation.timeStamp;
	}

    @Override
	public CalculatedLocation copy() {
		return new CalculatedLocation(this);
	}

    /**
     * Adds no check: accuracy and state do not affect validity, so a LOST fix with usable
     * coordinates is valid.
     */
    @Override
	public boolean isValid() {
		return super.isValid();
	}

    @Override
	public String toString() {
		return "";
	}

	public float getAccuracy() {
		return accuracy;
	}

	public int getOrientation() {
		return orientation;
	}

	public int getOrientationAccuracy() {
		return orientationAccuracy;
	}

	public OrientationAccuracyClass getOrientationAccuracyClass() {
		return orientationAccuracyClass;
	}

	public LocationState getState() {
		return state;
	}

	public long getTimestamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * HIGH becomes 1 and LOW 0; orientationAccuracy, state, venueId and facilityId are not passed
	 * to the Position.
	 */
	public Position convertToPosition() {
		int highOrientationAccuracy = orientationAccuracyClass == OrientationAccuracyClass.HIGH ? 1 : 0;
		Position position = new Position(getX(), getY(), accuracy, getLevel(), orientation, highOrientationAccuracy);
		position.setTimeStamp(this.timeStamp);
		position.setLatitude(getLatitude());
		position.setLongitude(getLongitude());

		return position;
	}

	/**
	 * Compares base fields plus accuracy, orientation, heading accuracy, class and state, but not
	 * timeStamp, so fixes differing only in time are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CalculatedLocation)) {
			return false;
		}

		CalculatedLocation location = (CalculatedLocation)obj;
		return super.equals(location) &&
				accuracy == location.getAccuracy() &&
				orientation == location.getOrientation() &&
				orientationAccuracy == location.getOrientationAccuracy() &&
				orientationAccuracyClass == location.getOrientationAccuracyClass() &&
				state == location.getState();
	}
}
