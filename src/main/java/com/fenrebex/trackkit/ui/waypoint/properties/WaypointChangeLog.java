package com.fenrebex.trackkit.ui.waypoint.properties;

import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.waypoint.Waypoint;

import java.io.File;
import java.util.ArrayList;

/**
 * The WaypointChangeLog class records the media files added to or deleted
 * from a waypoint.
 */
public class WaypointChangeLog
{
	private Waypoint sourceWaypoint = null;
	/**
	 * Both lists stay null until the first file is recorded, so the getters return null, not an
	 * empty list, when nothing was added or deleted.
	 */
	private ArrayList<File> deletedFiles = null;
	private ArrayList<File> addedFiles = null;

	/**
	 * @param sourceWaypoint the waypoint whose changes are recorded.
	 */
	public WaypointChangeLog(Waypoint sourceWaypoint)
	{
		this.sourceWaypoint = sourceWaypoint;
	}

	/* Get methods */
	public ArrayList<File> getDeletedFiles()
	{
		// Returns the live list, so changes made by the caller change this log.
		return deletedFiles;
	}

	public ArrayList<File> getAddedFiles()
	{
		return addedFiles;
	}

	/* Add methods */
	public void addDeletedFile(File file)
	{
		try {
			if (deletedFiles == null) {
				deletedFiles = new ArrayList<File>();
			}
			deletedFiles.add(file);
		} catch (Exception e) {
			// The failure is logged and not rethrown, so the file is simply left unrecorded.
			new Debugger(e, this);
		}
	}

	public void addFile(File file)
	{
		try {
			if (addedFiles == null) {
				addedFiles = new ArrayList<File>();
			}
			addedFiles.add(file);
			// A file deleted and then written again under the same name (sound, reused image id)
			// is no longer to be deleted on save.
			if (deletedFiles != null) {
				deletedFiles.remove(file);
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/* Utilities */
	/**
	 * Gets the associated waypoint.
	 *
	 * @return the source waypoint
	 */
	public Waypoint getSourceWaypoint()
	{
		return sourceWaypoint;
	}

	/**
	 * Sets the associated waypoint.
	 *
	 * @param sourceWaypoint the new source waypoint
	 */
	public void setSourceWaypoint(Waypoint sourceWaypoint)
	{
		this.sourceWaypoint = sourceWaypoint;
	}
}
