// Stand-in for the map host's MGRS point: hands the conversion on to the mil.nga mgrs library.
package com.galdetix.coremap.maps.coords;

import java.text.ParseException;

import mil.nga.mgrs.MGRS;

public class MGRSPoint {

    private final MGRS mgrs;

    public MGRSPoint(double latitude, double longitude) {
        this(MGRS.from(longitude, latitude));
    }

    private MGRSPoint(MGRS mgrs) {
        this.mgrs = mgrs;
    }

    // The ellipsoid and the reusable result object are not needed by the library (it works on WGS 84).
    public static MGRSPoint decode(String zoneBand, String square, String easting,
            String northing, Ellipsoid ellipsoid, MGRSPoint result) {
        String text = zoneBand + square + easting + northing;
        try {
            return new MGRSPoint(MGRS.parse(text));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not an MGRS coordinate: " + text, e);
        }
    }

    public UTMPoint toUTMPoint(UTMPoint result) {
        return new UTMPoint(mgrs.toUTM());
    }

    // Unspaced, 5-digit precision, zone always two digits (15 characters).
    @Override
    public String toString() {
        String text = mgrs.coordinate();
        return mgrs.getZone() < 10 ? "0" + text : text;
    }
}
