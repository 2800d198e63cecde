/*
 * Converts map coordinates between the ellipsoidal Mercator projection and the spherical Mercator
 * projection, both built on the equatorial radius. coordinateFix projects a point with the
 * ellipsoidal formulas and reads it back with the spherical inverse. coordinateUnFix does the
 * opposite and uses an iterative inverse for the ellipsoid. Longitude passes through unchanged and
 * only latitude shifts.
 */
package com.fenrebex.trackkit.map.projection;

import com.google.android.gms.maps.model.LatLng;

public class ProjectionConverter {

    private static final double R_MAJOR = 6378137.0;
    private static final double R_MINOR = 6356752.3142;
    private static final double RATIO = R_MINOR / R_MAJOR;
    /**
     * First eccentricity derived from the two radii, about 0.0818 for these values.
     */
    private static final double ECCENT = Math.sqrt(1.0 - (RATIO * RATIO));
    private static final double COM = 0.5 * ECCENT;
    private static final double EARTH_RADIUS = R_MAJOR;

    private static MapPoint coordToEllipse(double lon, double lat) {
        double x = merc_x(lon), y = merc_y(lat);
        return new MapPoint(x, y);
    }

    private static MapPoint coordToSpherical(double lon, double lat) {
        double x = lon2x_m(lon), y = lat2y_m(lat);
        return new MapPoint(x, y);
    }

    private static double merc_x(double lon) {
        double r_major = R_MAJOR;
        return r_major * Math.toRadians(lon);
    }

    private static double merc_lon(double x) {
        double r_major = 6378137.0000;
        return Math.toDegrees(x) / r_major;
    }

    /**
     * Inverts an ellipsoidal y by starting from the spherical latitude and correcting phi until
     * the step is under 1e-9 radians or 15 passes have run.
     */
    private static double merc_lat(double y) {
        double con;
        double phi;
        double dphi = 1;
        int i;

        double r_major = R_MAJOR;
        double ts = Math.exp(-y / r_major);
        phi = (Math.PI / 2) - (2 * Math.atan(ts));
        for (i = 0; Math.abs(dphi) > 0.000000001 && i < 15; i++) {
            con = ECCENT * Math.sin(phi);
            dphi = (Math.PI / 2) - 2 * Math.atan(ts * Math.pow((1.0 - con) / (1.0 + con), COM)) - phi;
            phi += dphi;
        }

        return Math.toDegrees(phi);
    }

    // Приведение к сферическим координатам от меркаторов
    private static double y2lat_m(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2);
    }


    private static double x2lon_m(double x) {
        return Math.toDegrees((x) / EARTH_RADIUS);
    }


    // Приведение эллиптических Меркаторных от сферических
    private static double lat2y_m(double lat) {

        return (EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + (Math.toRadians(lat) / 2))));
    }

    private static double lon2x_m(double lon) {
        return Math.toRadians(lon) * EARTH_RADIUS;
    }


    private static double merc_y(double lat) {
        double r_major = R_MAJOR;

        // Clamping to ±89.5 keeps the tangent and logarithm finite near the poles, so any input
        // beyond that projects as 89.5.
        lat = Math.min(89.5, Math.max(lat, -89.5));
        double phi = Math.toRadians(lat);
        double sinphi = Math.sin(phi);
        double con = ECCENT * sinphi;
        double com = 0.5 * ECCENT;
        con = Math.pow(((1.0 - con) / (1.0 + con)), com);
        double ts = Math.tan(0.5 * ((Math.PI * 0.5) - phi)) / con;
        double y = 0 - r_major * Math.log(ts);
        return y;
    }

    // Приводит к эллиптическим координатам меркатор преобразованных сферических
    public static LatLng coordinateFix(LatLng arg) {
        // A positive latitude gets a smaller ellipsoidal y than spherical y, so the spherical
        // inverse moves the result toward the equator, while latitude 0 stays 0.
        MapPoint mkPoint = coordToEllipse(arg.longitude, arg.latitude);
        LatLng coord2 = new LatLng(y2lat_m(mkPoint.y), x2lon_m(mkPoint.x));
        return coord2;
    }

    // приводит к сферическим координатам преобразованных эллиптических
    public static LatLng coordinateUnFix(LatLng arg) {
        // Spherical forward and then ellipsoidal inverse moves latitudes away from the equator,
        // which undoes coordinateFix within the iteration tolerance for latitudes inside ±89.5.
        MapPoint mkPoint = coordToSpherical(arg.longitude, arg.latitude);
        LatLng coord2 = new LatLng(merc_lat(mkPoint.y), merc_lon(mkPoint.x));
        return coord2;
    }

}
