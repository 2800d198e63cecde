/*
 * Lets a manager's owner learn when the service binding has connected.
 */
package com.fenrebex.trackkit.track.service;

public interface ITrackRecorderManagerDelegate {

    void serviceBound(TrackRecorderServiceManager sender);
}
