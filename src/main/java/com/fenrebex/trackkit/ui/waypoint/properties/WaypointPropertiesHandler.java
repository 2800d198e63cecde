package com.fenrebex.trackkit.ui.waypoint.properties;

import com.fenrebex.trackkit.waypoint.Waypoint;

/**
 * The WaypointPropertiesHandler interface receives the events of a
 * WaypointPropertiesFragment.
 */
public interface WaypointPropertiesHandler
{
	/**
	 * The event handler for the cancel button.
	 *
	 * @param propertiesFragment the properties fragment that called the event.
	 */
	void cancelButtonClick(WaypointPropertiesFragment propertiesFragment);

	/**
	 * The event handler for the properties fragment's save button.
	 *
	 * @param propertiesFragment the properties fragment that called the event.
	 * @param saveWaypoint       the saved waypoint object.
	 */
	void saveButtonClick(
			WaypointPropertiesFragment propertiesFragment, Waypoint saveWaypoint
	);

	/**
	 * The event handler to get the next waypoint.
	 *
	 * @param propertiesFragment the properties fragment that called the event.
	 */
	void nextWaypoint(WaypointPropertiesFragment propertiesFragment);

	/**
	 * The event handler to get the previous waypoint.
	 *
	 * @param propertiesFragment the properties fragment that called the event.
	 */
	void previousWaypoint(WaypointPropertiesFragment propertiesFragment);

	/**
	 * The event handler for the properties fragment's intent to delete the
	 * current waypoint.
	 *
	 * @param propertiesFragment the properties fragment that called the event.
	 */
	void deleteButtonClick(WaypointPropertiesFragment propertiesFragment);

	/**
	 * Gets the waypoint count from the handler.
	 *
	 * @param propertiesFragment the properties fragment requesting this info.
	 * @return the waypoint count.
	 */
	int waypointCount(WaypointPropertiesFragment propertiesFragment);

	/**
	 * Gets the current waypoint index from the handler.
	 *
	 * @param propertiesFragment the properties fragment requesting this info.
	 * @return the waypoint's current index.
	 */
	int waypointNumber(WaypointPropertiesFragment propertiesFragment);

	/**
	 * The event handler for the properties fragment's back button.
	 *
	 * @param propertiesFragment the properties fragment that called the event.
	 */
	void backButtonClick(WaypointPropertiesFragment propertiesFragment);
}
