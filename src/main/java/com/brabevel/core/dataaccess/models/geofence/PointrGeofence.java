/*
 * Describes one geofence: its identifier and name, a geometry type with coordinates and a radius,
 * the events attached to it, and an enclosing circle given by a centre and a radius. Every value
 * is stored as passed in, and nothing here derives the enclosing circle from the geometry. equals
 * compares every field except the geometry type. It uses a tolerance for the radius and an exact
 * comparison for the enclosing radius.
 */
package com.brabevel.core.dataaccess.models.geofence;

import java.io.Serializable;
import java.util.List;

public class PointrGeofence implements Serializable
{
	private long identifier;
	private String name;
	private PointrGeofenceGeometryType geometryType;
	private List<LatLon> geometryCoordinates;
	private double radius;
	private List<GeofenceEvent> events;
	private LatLon enclosingCircleCenter;
	private double enclosingCircleRadius;

	/**
	 * The enclosing radius comes before the enclosing centre in this parameter list, which is the
	 * reverse of the field order and the getter order, so callers must pass them radius first.
	 */
	public PointrGeofence(long identifier, String name, PointrGeofenceGeometryType geometryType, List<LatLon> geometryCoordinates, double radius, List<GeofenceEvent> events, double enclosingCircleRadius, LatLon enclosingCircleCenter)
	{
		this.identifier = identifier;
		this.name = name;
		this.geometryType = geometryType;
		this.geometryCoordinates = geometryCoordinates;
		this.radius = radius;
		this.events = events;
		this.enclosingCircleCenter = enclosingCircleCenter;
		this.enclosingCircleRadius = enclosingCircleRadius;
	}

	public LatLon getEnclosingCircleCenter()
	{
		return enclosingCircleCenter;
	}

	public void setEnclosingCircleCenter(LatLon enclosingCircleCenter)
	{
		this.enclosingCircleCenter = enclosingCircleCenter;
	}

	public double getEnclosingCircleRadius()
	{
		return enclosingCircleRadius;
	}

	public void setEnclosingCircleRadius(double enclosingCircleRadius)
	{
		this.enclosingCircleRadius = enclosingCircleRadius;
	}

	public long getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(long identifier)
	{
		this.identifier = identifier;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public PointrGeofenceGeometryType getGeometryType()
	{
		return geometryType;
	}

	public void setGeometryType(PointrGeofenceGeometryType geometryType)
	{
		this.geometryType = geometryType;
	}

	public List<LatLon> getGeometryCoordinates()
	{
		return geometryCoordinates;
	}

	public void setGeometryCoordinates(List<LatLon> geometryCoordinates)
	{
		this.geometryCoordinates = geometryCoordinates;
	}

	public double getRadius()
	{
		return radius;
	}

	public void setRadius(double radius)
	{
		this.radius = radius;
	}

	public List<GeofenceEvent> getEvents()
	{
		return events;
	}

	public void setEvents(List<GeofenceEvent> events)
	{
		this.events = events;
	}

	@Override
	public String toString()
	{
		return "PointrGeofence [identifier=" + identifier + ", name=" + name + ", geometryType=" + geometryType
				+ ", geometryCoordinates=" + geometryCoordinates + ", radius=" + radius + ", events=" + events
				+ ", enclosingCircleCenter=" + enclosingCircleCenter + ", enclosingCircleRadius="
				+ enclosingCircleRadius + "]";
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof PointrGeofence))
			return false;

		PointrGeofence geofence = (PointrGeofence) obj;

		// The argument's events, name, coordinates and centre are dereferenced directly, so each
		// must be non-null. Comparing events uses GeofenceEvent.equals, which does not look at an
		// event's geofence, so this comparison does not loop back here.
		boolean events = geofence.getEvents().equals(getEvents());
		boolean identifierEquals = geofence.getIdentifier() == getIdentifier();
		boolean nameEquals = geofence.getName().equals(getName());
		boolean geomentryCoordinatesEquals = geofence.getGeometryCoordinates().equals(getGeometryCoordinates());
		// The tolerance is absolute: radii 10.0 and 10.000004 count as equal, while 10.0 and
		// 10.00002 do not.
		boolean radiusEquals = Math.abs(geofence.getRadius() - getRadius()) < 0.00001;
		// This comparison is exact: 0.0 and -0.0 differ, while two NaN values match.
		boolean enclosingCircleRadiusEquals = Double.compare(geofence.getEnclosingCircleRadius(), getEnclosingCircleRadius()) == 0;
		boolean enclosingCircleCenterEquals = geofence.getEnclosingCircleCenter().equals(getEnclosingCircleCenter());

		// The geometry type is not part of the result, so two geofences that differ only in
		// geometry type are equal.
		return events && identifierEquals && nameEquals && geomentryCoordinatesEquals && radiusEquals && (enclosingCircleCenterEquals && enclosingCircleRadiusEquals);
	}
}
