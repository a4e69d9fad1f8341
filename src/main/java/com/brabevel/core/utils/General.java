package com.brabevel.core.utils;

import com.brabevel.core.positioning.model.GeoPosition;
import com.brabevel.core.positioning.model.Position;

public class General {
    
    public static void sleep(long ms) {
        if (ms > 0) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
            }
        }
    }
    
    public static void sleepUntil(long timestamp) {
        long currentTimestamp = System.currentTimeMillis();
        long millis = timestamp - currentTimestamp;
        sleep(millis);
    }
    
    public static float limit(float lower_limit, float value, float higher_limit) {
        if (lower_limit > higher_limit) {
            throw new AssertionError("The lower limit is higher than the higher limit.");
        }
        if (value > higher_limit) {
            return higher_limit;
        }
        else if (value < lower_limit) {
            return lower_limit;
        }
        else {
            return value;
        }
    }
    
    public static double limit(double lower_limit, double value, double higher_limit) {
        if (lower_limit > higher_limit) {
            throw new AssertionError("The lower limit is higher than the higher limit.");
        }
        if (value > higher_limit) {
            return higher_limit;
        }
        else if (value < lower_limit) {
            return lower_limit;
        }
        else {
            return value;
        }
    }
    
    /**
     * Given a Latitude/Longitude, a Position, its scaling factor on X and on Y,
     * and the angle between Latitude (and Y-scale) and X scale (or East/North rotation), we compute the
     * Latitude and Longitude of the Position.
     * We assume that the angle is in degrees, and will convert it to radians.
     * @param p The Position for which we want the Latitude/Longitude.
     * @param latitude_origin A Latitude at an origin Position.
     * @param longitude_origin A Longitude at an origin Position.
     * @param x_scale A number by which we must multiply the Position's X to get its X distance to the origin Position (in meters).
     * @param y_scale A number by which we must multiply the Position's Y to get its Y distance to the origin Position (in meters).
     * @param rotation The number of degrees between the geographical Y axis (North) and the Position's Y axis.
     * @return A GeoPosition holding the computed Latitude/Longitude and the given Position.
     */
    public static GeoPosition convertToGeoPosition(Position p, double latitude_origin, double longitude_origin, double x_scale, double y_scale, double rotation) {
        float x = p.getX();
        float y = p.getY();
        
        final double RADIUS_EARTH_EQUATOR = 6378137.0;
        final double RADIUS_EARTH_POLES = 6356752.3;
        double rotation_radians = rotation * Math.PI/180;
        double direction;
        if(x != 0) {
            double direc_rad = Math.atan2(y * y_scale, x * x_scale);
            direction = -(direc_rad + rotation_radians);
        } else {
            double direc_rad = Math.atan2(y * y_scale, 0.0);
            direction = -(direc_rad + rotation_radians);
        }
        double position_distance = Math.sqrt(General.square(x * x_scale) + General.square(y * y_scale));
        double arc_distance = position_distance / RADIUS_EARTH_POLES;
        double delta_latitude = Math.sin(direction) * arc_distance;
        double latitude = latitude_origin + delta_latitude * 180/Math.PI;
        // Radius of the circle of latitude at the computed latitude
        double lon_radius = RADIUS_EARTH_EQUATOR * Math.cos(latitude * Math.PI / 180);
        double delta_longitude = 180/Math.PI * (Math.cos(direction) * position_distance) / lon_radius;
        double longitude = longitude_origin + delta_longitude;
        
        GeoPosition geopos = new GeoPosition("");
        geopos.setLatitude(latitude);
        geopos.setLongitude(longitude);
        
        geopos.appendPosition(p);
        
        return geopos;
    }
    
    public static int hex2Decimal(String s) {
        String digits = "0123456789ABCDEF";
        s = s.toUpperCase();
        int val = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int d = digits.indexOf(c);
            val = 16*val + d;
        }
        
        return val;
    }
    
    public static double square(double i) {
        return i * i;
    }
    
    public static float square(float i) {
        return i * i;
    }
    
}
