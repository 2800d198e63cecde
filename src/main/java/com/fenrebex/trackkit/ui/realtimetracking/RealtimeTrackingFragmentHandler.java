/*
 * Callbacks a realtime tracking fragment uses to ask its host to close it, refresh map markers or
 * show one member's marker, passing itself each time.
 */
package com.fenrebex.trackkit.ui.realtimetracking;

import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingUser;

public interface RealtimeTrackingFragmentHandler {
	public void closeReatimeTrackingFragment(RealtimeTrackingFragment fragment);
	public void updateMarkers(RealtimeTrackingFragment fragment);
	public void showMemberMarker(RealtimeTrackingFragment fragment, RealtimeTrackingUser member);
}
