/*
 * Pairs a sensor type label with a growing list of raw reading arrays. The list is created on the
 * first addData, so getRawData returns null until something has been added.
 */
package com.fenrebex.trackkit.track;

import com.fenrebex.trackkit.debug.Debugger;

import java.util.ArrayList;

/**
 * Sensor descriptor and data keeper
 */
public class Sensor {

  /**
   * Type labels; neither the constructor nor setType checks a value against this list.
   */
  public static String[] TYPES = {"acceleration", "rotation rate", "magnetic field", "barometer", "temperature", "humidity"};

  private String type;
  private ArrayList<double[]> rawData;

  public Sensor(String _type) {
    type = _type;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public ArrayList<double[]> getRawData() {
    return rawData;
  }

  public void addData(double[] data) {
    try {
      if (rawData == null) {
        rawData = new ArrayList<double[]>();
      }
      // Stores the caller's array itself, and its length is not checked.
      rawData.add(data);
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }
}
