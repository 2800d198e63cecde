/*
 * Lightweight summary of a Track that a list can show without loading the full track. It can be
 * built from a Track, refreshed by update, and sent through Android Parcels. writeToParcel and the
 * Parcel constructor must handle fields in the same order, which differs from the declaration
 * order. Dates travel as epoch milliseconds, with 0 standing for null. Field names double as the
 * JSON keys LocalTrackList writes, so renaming a field changes the saved format.
 */
package com.fenrebex.trackkit.track;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.fenrebex.trackkit.debug.Debugger;

import java.util.Date;

/**
 * Cache of Track that contains only minimal data to describe track displaying in list
 * and get some info about track without loading full track
 */
public class TrackCache implements Parcelable {

  private String name;
  private double distance;
  private int time;
  private LatLng firstCoordinate;

  /**
   * -1 marks a track with no server id; getTrackCacheWithServerID matches on this value.
   */
  private int serverId = -1;
  private int type;
  private String tag;
  private Date createDate;
  private Date editDate;
  private String fileName;
  private String note;

  /**
   * A null Parcel leaves every field at its default.
   */
  public TrackCache(Parcel in) {
    if (in != null) {
      try {
        name = in.readString();
        distance = in.readDouble();
        time = in.readInt();
        firstCoordinate = in.readParcelable(LatLng.class.getClassLoader());
        type = in.readInt();
        tag = in.readString();
        long readDate = in.readLong();
        // Any value of 0 or less becomes null; e.g. a null createDate written as 0 reads back as
        // null.
        if (readDate > 0) {
          createDate = new Date(readDate);
        }
        fileName = in.readString();
        // serverId comes after fileName here, exactly as writeToParcel writes it.
        serverId = in.readInt();
        readDate = in.readLong();
        if (readDate > 0) {
          editDate = new Date(readDate);
        }
        note = in.readString();
      }
      catch (Exception ex) {
        new Debugger(ex, this);
      }
    }
  }

  /**
   * editDate is set to the moment of creation, and serverId stays at -1.
   */
  public TrackCache(Track track, String _fileName) {
    try {
      name = track.getName();
      distance = track.getDistance();
      time = track.getTime();
      firstCoordinate = track.getStartCoordinate();
      type = track.getType();
      tag = track.getTag();
      createDate = track.getCreateDate();
      fileName = _fileName;
      editDate = new Date();
      note = track.getNote();
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    try {
      out.writeString(name);
      out.writeDouble(distance);
      out.writeInt(time);
      // LatLng is itself Parcelable; the reading side needs LatLng's class loader to rebuild it.
      out.writeParcelable(firstCoordinate, flags);
      out.writeInt(type);
      out.writeString(tag);
      if (createDate != null) {
        out.writeLong(createDate.getTime());
      }
      else {
        out.writeLong(0);
      }
      out.writeString(fileName);
      out.writeInt(serverId);
      if (editDate != null) {
        out.writeLong(editDate.getTime());
      }
      else {
        out.writeLong(0);
      }
      out.writeString(note);
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  public static final Parcelable.Creator<TrackCache> CREATOR = new Parcelable.Creator<TrackCache>() {
    public TrackCache createFromParcel(Parcel in) {
      return new TrackCache(in);
    }

    public TrackCache[] newArray(int size) {
      return new TrackCache[size];
    }
  };

  /**
   * Refreshes only the fields taken from the Track; createDate, fileName, serverId and editDate
   * keep their values, and editDate changes only through setEditDate.
   */
  public void update(Track track) {
    try {
      name = track.getName();
      distance = track.getDistance();
      time = track.getTime();
      firstCoordinate = track.getStartCoordinate();
      type = track.getType();
      tag = track.getTag();
      note = track.getNote();
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  public String getName() {
    String result = null;
    try {
      result = name;
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
    return result;
  }

  public double getDistance() {
    double result = 0;
    try {
      result = distance;
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
    return result;
  }

  public int getTime() {
    int result = 0;
    try {
      result = time;
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
    return result;
  }

  public LatLng getFirstCoordinate() {
    LatLng result = null;
    try {
      result = firstCoordinate;
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
    return result;
  }

  public String getFileName() {
    String result = null;
    try {
      result = fileName;
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
    return result;
  }

  public int getType() {
    return type;
  }

  public String getTag() {
    return tag;
  }

  public Date getCreateDate() {
    return createDate;
  }

  public int getServerId() {
    return serverId;
  }

  public void setServerId(int serverId) {
    this.serverId = serverId;
  }

  public Date getEditDate() {
    return editDate;
  }

  public void setEditDate(Date editDate) {
    this.editDate = editDate;
  }

  public String getNote() {
    return note;
  }
}
