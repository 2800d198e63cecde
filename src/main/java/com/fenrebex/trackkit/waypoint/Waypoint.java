package com.fenrebex.trackkit.waypoint;

import com.google.android.gms.maps.model.LatLng;
import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.server.track.ServerWaypointField;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * The Waypoint class stores the metadata of a map marker: name, note, type,
 * coordinate, altitude, sound, media items and URLs.
 */
public class Waypoint implements Cloneable
{
	private String name = null;
	private String note = null;
	private int type = 0;
	private String soundMD5 = null;
	private String soundLoadUrl = null;
	private ArrayList<WaypointMediaItem>
			mediaItems = null;
	private ArrayList<ServerWaypointField>
			URLs = null;
	private LatLng coordinate = null;
	private Date createDate = null;
	private int id = 0;
	private double altitude = 0;

	/**
	 * Constructs the waypoint and automatically initializes the create date.
	 *
	 * @param coordinate the coordinate to be set on the waypoint.
	 * @param altitude   altitude at which the waypoint was created.
	 * @param number     not used.
	 * @param id         the waypoint's ID.
	 */
	public Waypoint(LatLng coordinate, double altitude, int number, int id)
	{
		super();
		this.coordinate = coordinate;
		// Stamped with the construction time. setCreateDate can replace it later.
		createDate = new Date();
		this.id = id;
		this.altitude = altitude;
	}

	/**
	 * Constructs the waypoint and automatically initializes the create date.
	 *
	 * @param coordinate the coordinate to be set on the waypoint.
	 * @param altitude   altitude at which the waypoint was dropped.
	 * @param number     the waypoint's ID.
	 */
	public Waypoint(LatLng coordinate, double altitude, int number)
	{
		// The single number serves as both the ignored number argument and the ID.
		this(coordinate, altitude, number, number);
	}

	/**
	 * Gets the waypoint's description field.
	 *
	 * @return the waypoint's description.
	 */
	public String getNote()
	{
		return note;
	}

	/**
	 * Sets the waypoint's description field.
	 *
	 * @param note the new waypoint's description.
	 */
	public void setNote(String note)
	{
		this.note = note;
	}

	/**
	 * Gets the waypoint type.
	 *
	 * @return the waypoint type.
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Sets the waypoint type.
	 *
	 * @param type the new waypoint type.
	 */
	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Gets the coordinate corresponding to this waypoint.
	 *
	 * @return coordinate the waypoint's map coordinate.
	 */
	public LatLng getCoordinate()
	{
		return coordinate;
	}

	/**
	 * Sets the coordinate corresponding to this waypoint.
	 *
	 * @param coordinate the new waypoint coordinate.
	 */
	public void setCoordinate(LatLng coordinate)
	{
		this.coordinate = coordinate;
	}

	/**
	 * Gets the create date of this waypoint.
	 *
	 * @return createDate the date this waypoint was created.
	 */
	public Date getCreateDate()
	{
		return createDate;
	}

	/**
	 * Sets the waypoint's created date field.
	 *
	 * @param createDate the new created date.
	 */
	public void setCreateDate(Date createDate)
	{
		this.createDate = createDate;
	}

	/**
	 * Gets the waypoint's altitude stamp.
	 *
	 * @return altitude the altitude value.
	 */
	public double getAltitude()
	{
		return altitude;
	}

	/**
	 * Sets the waypoint's altitude stamp.
	 *
	 * @param altitude the new altitude value.
	 */
	public void setAltitude(double altitude)
	{
		this.altitude = altitude;
	}

	/**
	 * Adds a media item or creates the ArrayList object to hold media items.
	 *
	 * @param mediaItem the media item to add to the waypoint.
	 */
	public void addMediaItem(WaypointMediaItem mediaItem)
	{
		if (mediaItems == null) {
			// Created on the first add, so getMediaItems returns null, not an empty list, until a
			// media item has been added.
			mediaItems = new ArrayList<WaypointMediaItem>();
		}
		mediaItems.add(mediaItem);
	}

	/**
	 * Gets a media item by an index corresponding to its position in the
	 * ArrayList. If media item does not exist, returns null. It is the
	 * responsibility of the calling routine to ensure the media item exists and
	 * properly handle when it does not.
	 *
	 * @param index the index corresponding to the index of this item in the
	 *              ArrayList.
	 * @return the WaypointMediaItem object or null if it does not exist.
	 */
	public WaypointMediaItem getMediaItem(int index)
	{
		WaypointMediaItem mediaItem = null;
		// A null list, or an index at or past the end, gives null instead of throwing.
		if (mediaItems != null && mediaItems.size() > index) {
			mediaItem = mediaItems.get(index);
		}
		return mediaItem;
	}

	/**
	 * Gets a media item by its ID.
	 *
	 * @param id the media item's ID.
	 * @return a media item object when the one is found, or null when not
	 *         found.
	 */
	public WaypointMediaItem getMediaItemWithId(int id)
	{
		try {
			if (mediaItems != null && mediaItems.size() > 0) {
				for (WaypointMediaItem mediaItem : mediaItems) {
					// Returns the first item with a matching ID. An exception is logged through
					// Debugger and the method then returns null.
					if (mediaItem.getId() == id) {
						return mediaItem;
					}
				}
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return null;
	}

	/**
	 * Removes a media item by an index corresponding to its position in the
	 * ArrayList.
	 *
	 * @param index the index corresponding to the index of this item in the
	 *              ArrayList.
	 */
	public void deleteMediaItem(int index)
	{
		// An index at or past the end is ignored.
		if (mediaItems != null && mediaItems.size() > index) {
			mediaItems.remove(index);
		}
	}

	/**
	 * Removes a media item by searching the WaypointMediaItem ArrayList.
	 *
	 * @param item the media item to remove.
	 */
	public void deleteMediaItem(WaypointMediaItem item)
	{
		if (mediaItems != null) {
			// ArrayList.remove(Object) removes only the first element that is equal by equals().
			mediaItems.remove(item);
		}
	}

	/**
	 * Returns the number of media items associated with this waypoint.
	 *
	 * @return number of media items. Returns 0 when there are none.
	 */
	public int getMediaItemCount()
	{
		int count = 0;
		if (mediaItems != null) {
			count = mediaItems.size();
		}
		return count;
	}

	/**
	 * Gets the new media item's ID (i.e. one higher than the ID of the last
	 * media item, or 1 when there are none).
	 *
	 * @return new media item's ID value.
	 */
	public int getNewMediaItemId()
	{
		int high = 1;
		try {
			if (mediaItems != null && mediaItems.size() > 0) {
				// The new ID is one past the ID of the last item in list order, not the highest
				// ID. With item IDs 1, 5, 3 it returns 4. A null or empty list gives 1.
				high = mediaItems.get(mediaItems.size() - 1).getId() + 1;
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return high;
	}

	/**
	 * Method used to delete the sound and image files associated with this
	 * waypoint.
	 *
	 * @param timestamp the directory holding the files, relative to the
	 *                  TrackKit directory.
	 */
	public void deleteContent(String timestamp)
	{
		try {
			// Only soundMD5 decides whether a sound file exists. soundLoadUrl plays no part.
			if (isSound()) {
				// Files sit in the timestamp directory under the TrackKit directory. For waypoint
				// 3 the sound is sound_3.m4a, and media item 2 is image_3_2.jpg.
				File sound = new File(
						AdditionalFunctions.trackKitDirectory(),
						timestamp + "/sound_" + getId() + ".m4a"
				);
				// The delete result is not checked, so a file that cannot be removed is passed
				// over without notice.
				sound.delete();
			}
			if (getMediaItemCount() > 0) {
				// getMediaItemCount above is only positive when the list exists, so this loop
				// never sees a null list.
				for (WaypointMediaItem mediaItem : mediaItems) {
					File image = new File(
							AdditionalFunctions.trackKitDirectory(),
							timestamp + "/image_" + getId() + "_" +
							mediaItem.getId() + ".jpg"
					);
					image.delete();
				}
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Gets all media items associated with this waypoint.
	 *
	 * @return array list of media items.
	 */
	public ArrayList<WaypointMediaItem> getMediaItems()
	{
		// Returns the live list, or null if no item was ever added. Changes made by the caller
		// alter this waypoint.
		return mediaItems;
	}

	/**
	 * Gets the waypoint's name.
	 *
	 * @return the waypoint's name field.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the waypoint's name.
	 *
	 * @param name the new name field.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Determines if there is an associated sound file.
	 *
	 * @return true if there is a sound file, false if not.
	 */
	public boolean isSound()
	{
		return soundMD5 != null;
	}

	/**
	 * Sets the MD5 of the waypoint's sound file; a non-null value marks the
	 * waypoint as having sound.
	 *
	 * @param soundMD5 the MD5 signature key.
	 */
	public void setSoundMD5(String soundMD5)
	{
		this.soundMD5 = soundMD5;
	}

	/**
	 * Gets the waypoint's audio file MD5.
	 *
	 * @return soundMD5 the MD5 value.
	 */
	public String getSoundMD5()
	{
		return soundMD5;
	}

	/**
	 * Gets the ID of this waypoint.
	 *
	 * @return the waypoint's ID.
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * Gets all associated URLs.
	 *
	 * @return all URLs.
	 */
	public ArrayList<ServerWaypointField> getURLs()
	{
		return URLs;
	}

	/**
	 * Adds a URL Element to the URL list.
	 *
	 * @param addObject the URL field to add to the list.
	 */
	public void addURL(ServerWaypointField addObject)
	{
		if (URLs == null) {
			// Created on the first add, so getURLs returns null until then.
			URLs = new ArrayList<ServerWaypointField>();
		}
		URLs.add(addObject);
	}

	/**
	 * Replaces the URL at the given index.
	 *
	 * @param oldObject the index of the URL field to replace.
	 * @param newObject the URL field to put at that index.
	 */
	public void updateURL(int oldObject, ServerWaypointField newObject)
	{
		if (URLs != null) {
			// Unlike getURL, this checks no bounds. An index past the end makes ArrayList.set
			// throw IndexOutOfBoundsException. When no URL was ever added, nothing happens.
			URLs.set(oldObject, newObject);
		}
	}

	/**
	 * Gets a URL at a specific index value, or null when not found.
	 *
	 * @param index the location of the URL item.
	 * @return a ServerWaypointField for that index value or null
	 */
	public ServerWaypointField getURL(int index)
	{
		ServerWaypointField url = null;
		if (URLs != null && URLs.size() > index) {
			url = URLs.get(index);
		}
		return url;
	}

	/**
	 * Removes a URL by an index corresponding to its position in the ArrayList.
	 *
	 * @param index the index corresponding to the index of this item in the
	 *              ArrayList.
	 */
	public void deleteURL(int index)
	{
		if (URLs != null && URLs.size() > index) {
			URLs.remove(index);
		}
	}

	/**
	 * Removes a URL by searching the URL ArrayList.
	 *
	 * @param item the URL field to remove.
	 */
	public void deleteURL(ServerWaypointField item)
	{
		if (URLs != null) {
			URLs.remove(item);
		}
	}

	/**
	 * Returns the number of URLs associated with this waypoint.
	 *
	 * @return number of URLs. Returns 0 when there are none.
	 */
	public int getURLCount()
	{
		int count = 0;
		if (URLs != null) {
			count = URLs.size();
		}
		return count;
	}

	/**
	 * Gets the sound file load url for the waypoint.
	 *
	 * @return soundLoadUrl the sound load url value
	 */
	public String getSoundLoadUrl()
	{
		return soundLoadUrl;
	}

	/**
	 * Sets the sound file load url.
	 *
	 * @param soundLoadUrl the new sound load url value
	 */
	public void setSoundLoadUrl(String soundLoadUrl)
	{
		this.soundLoadUrl = soundLoadUrl;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone copies fields shallowly. The two lists are copied again so that adding to or
		// removing from the clone's lists leaves this waypoint's lists unchanged. The items
		// inside, the coordinate and the create date are still shared objects.
		Waypoint waypoint = (Waypoint) super.clone();
		if (mediaItems != null) {
			waypoint.mediaItems = (ArrayList<WaypointMediaItem>) mediaItems.clone();
		}
		if (URLs != null) {
			waypoint.URLs = (ArrayList<ServerWaypointField>) URLs.clone();
		}
		return waypoint;
	}

}
