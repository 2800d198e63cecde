/*
 * Simplifies a track with the Douglas-Peucker method. The point farthest from the chord joining
 * the first and last points is kept when its distance exceeds the tolerance, and the two parts
 * split at that point are reduced recursively; otherwise only the two endpoints remain. Each
 * distance runs from a point to its nearest spot on the chord, found in plain longitude/latitude
 * degrees and clamped to the chord's ends, then measured by
 * GeolocationFunctions.distanceWithCoordinates. Input lists are not modified, and results are new
 * lists holding the same TrackPoint objects.
 */
package com.fenrebex.trackkit.track;

import com.google.android.gms.maps.model.LatLng;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.map.GeolocationFunctions;

import java.util.ArrayList;

/**
 * Douglas-Peucker reduction of track points
 */
public class TrackPointsReducer {

  public ArrayList<TrackPoint> reduce(double tolerance, ArrayList<TrackPoint> points) {
    ArrayList<TrackPoint> outputShape = null;
    // A tolerance of 0 or less, or fewer than 3 points, returns an unchanged copy; e.g. 2 points
    // come back as both.
    if (tolerance <= 0 || (points != null && points.size() < 3)) {
      outputShape = new ArrayList<TrackPoint>(points);
    }
    else {
      outputShape = new ArrayList<TrackPoint>();
      douglasPeuckerReduction(tolerance, points, outputShape);
    }
    return outputShape;
  }

  private void douglasPeuckerReduction(double tolerance, ArrayList<TrackPoint> points, ArrayList<TrackPoint> outputShape) {
    try {
      if (points != null && points.size() > 0) {
        double maxDistance = 0;
        int indexFarthest = 0;

        int end = points.size();
        TrackPoint firstPoint = points.get(0);
        TrackPoint lastPoint = points.get(points.size() - 1);

        for (int idx = 1; idx < end - 1; idx++) {
          TrackPoint point = points.get(idx);
          double distance = distanceToPoint(point, firstPoint, lastPoint);
          // With no interior point farther than 0, indexFarthest stays 0 and only the endpoints
          // are kept.
          if (distance > maxDistance) {
            maxDistance = distance;
            indexFarthest = idx;
          }
        }

        if (maxDistance > tolerance) {
          ArrayList<TrackPoint> newShape1 = new ArrayList<TrackPoint>();
          ArrayList<TrackPoint> newShape2 = new ArrayList<TrackPoint>();
          // Both parts include the farthest point; with 5 points and the farthest at 2, the parts
          // are indices 0..2 and 2..4. Because that point lies strictly between the ends, each
          // part has at least two points.
          douglasPeuckerReduction(tolerance, new ArrayList<TrackPoint>(points.subList(0, indexFarthest + 1)), newShape1);
          douglasPeuckerReduction(tolerance, new ArrayList<TrackPoint>(points.subList(indexFarthest, end)), newShape2);
          // Farthest point ends the first part and starts the second; keep it once
          newShape1.remove(newShape1.size() - 1);
          outputShape.addAll(newShape1);
          outputShape.addAll(newShape2);
        }
        else {
          outputShape.add(firstPoint);
          outputShape.add(lastPoint);
        }
      }
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  private double distanceToPoint(TrackPoint point, TrackPoint startPoint, TrackPoint endPoint) {
    // A,B run from start to point and C,D from start to end; param is how far along the chord the
    // point projects, 0 at start and 1 at end.
    double A = point.getCoordinate().longitude - startPoint.getCoordinate().longitude;
    double B = point.getCoordinate().latitude - startPoint.getCoordinate().latitude;
    double C = endPoint.getCoordinate().longitude - startPoint.getCoordinate().longitude;
    double D = endPoint.getCoordinate().latitude - startPoint.getCoordinate().latitude;

    double dot = A * C + B * D;
    double len_sq = C * C + D * D;
    // e.g. start (0,0), end (2,0), point (1,1): dot 2, len_sq 4, param 0.5, so the nearest chord
    // point is (1,0).
    double param = dot / len_sq;

    double xx, yy;

    // When start equals end, len_sq is 0 and param is NaN or infinite, and NaN fails both
    // comparisons, so the explicit equality test sends this case to the start point.
    if (param < 0 || (startPoint.getCoordinate().longitude == endPoint.getCoordinate().longitude &&
      startPoint.getCoordinate().latitude == endPoint.getCoordinate().latitude)) {
      xx = startPoint.getCoordinate().longitude;
      yy = startPoint.getCoordinate().latitude;
    } else if (param > 1) {
      xx = endPoint.getCoordinate().longitude;
      yy = endPoint.getCoordinate().latitude;
    } else {
      xx = startPoint.getCoordinate().longitude + param * C;
      yy = startPoint.getCoordinate().latitude + param * D;
    }

    // LatLng takes latitude first, so yy is passed before xx.
    return GeolocationFunctions.distanceWithCoordinates(new LatLng(point.getCoordinate().latitude, point.getCoordinate().longitude),
                                                        new LatLng(yy, xx));
  }
}
