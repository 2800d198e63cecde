/*
 * One recorded track position with optional altitude, speed, vertical speed and timestamp. Each
 * optional value has a has-flag, so a real 0 can be told apart from a missing value. The Location
 * constructor fills the coordinate, whichever optional values the fix reports, and the distance
 * and time offsets passed by the caller. Setters for the optional values raise their flags, and
 * nothing in this class lowers them.
 */
package com.fenrebex.trackkit.track;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.fenrebex.trackkit.debug.Debugger;

/**
 * Point of track with coordinate, altitude, speed, and distance from track start
 */
public class TrackPoint {

  private LatLng coordinate = null;
  private double altitude = 0;
  private double speed = 0;
  private double distanceFromStart = 0;
  private double verticalSpeed = 0;
  private int timeFromStart = 0;
  private boolean hasAltitude = false;
  private boolean hasSpeed = false;
  private boolean hasVerticalSpeed = false;
  private boolean hasDate = false;
  /**
   * Epoch milliseconds; 0 while hasDate is false.
   */
  private long date = 0;

  public TrackPoint() {

  }

  /**
   * A fix without altitude leaves altitude at 0 and hasAltitude false, and likewise for speed.
   */
  public TrackPoint(Location location, double distanceFromStart, int timeFromStart) {
    try {
      coordinate = new LatLng(location.getLatitude(), location.getLongitude());
      if (location.hasAltitude()) {
        setAltitude(location.getAltitude());
      }
      if (location.hasSpeed()) {
        // Location.getSpeed is a float in metres per second, widened here to double.
        setSpeed(location.getSpeed());
      }
      // setDate ignores values of 0 or less, so a fix with no time leaves hasDate false.
      setDate(location.getTime());
      this.distanceFromStart = distanceFromStart;
      this.timeFromStart = timeFromStart;
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  public LatLng getCoordinate() {
    return coordinate;
  }

  public void setCoordinate(LatLng coordinate) {
    try {
      this.coordinate = coordinate;
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  public double getAltitude() {
    return altitude;
  }

  public void setAltitude(double altitude) {
    try {
      this.altitude = altitude;
      hasAltitude = true;
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  public double getSpeed() {
    return speed;
  }

  public void setSpeed(double speed) {
    try {
      this.speed = speed;
      hasSpeed = true;
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  public double getVerticalSpeed() {
    return verticalSpeed;
  }

  public void setVerticalSpeed(double verticalSpeed) {
    try {
      this.verticalSpeed = verticalSpeed;
      hasVerticalSpeed = true;
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  public boolean hasAltitude() {
    return hasAltitude;
  }

  public boolean hasSpeed() {
    return hasSpeed;
  }

  public boolean hasVerticalSpeed() {
    return hasVerticalSpeed;
  }

  public boolean hasDate() {
    return hasDate;
  }

  public long getDate() {
    return date;
  }

  public void setDate(long date) {
    // A time of 0 or less leaves the previous date and flag unchanged.
    if (date > 0) {
      this.date = date;
      hasDate = true;
    }
  }

  public int getTimeFromStart() {
    return timeFromStart;
  }

  public void setTimeFromStart(int timeFromStart) {
    // timeFromStart and distanceFromStart have no flags, so 0 is read as a real value.
    this.timeFromStart = timeFromStart;
  }

  public double getDistanceFromStart() {
    return distanceFromStart;
  }

  public void setDistanceFromStart(double distanceFromStart) {
    this.distanceFromStart = distanceFromStart;
  }
}
