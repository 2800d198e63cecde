package com.fenrebex.trackkit.ui.waypoint.list.row;

/**
 * Interface for the listener of a WaypointListRow
 */
public interface IWaypointListRowListener {

    /** Called when row right is swipe */
    public void rightSwipe(WaypointListRow row);

    /** Called when row left is swipe */
    public void leftSwipe(WaypointListRow row);

    /** Called when delete button is click */
    public void deleteButtonClick(WaypointListRow row);

    /** Called when a row is selected */
    public void selectRow(WaypointListRow row);

    /** Called when the delete button is toggled */
    public void deleteButtonChangeState(WaypointListRow row, boolean checked);

    /** Called when the map button is click */
    public void mapButtonClick(WaypointListRow row);
}
