/*
 * Callback for a track download: successful() carries the ServerDownloadedTrack, progressUpdate()
 * takes integer progress values, and canceled() or error() with a code and message report the
 * other outcomes.
 */
package com.fenrebex.trackkit.server;

import com.fenrebex.trackkit.server.track.ServerDownloadedTrack;

public interface ServerManagerGetTrackHandler {
    void successful(ServerDownloadedTrack track);

    void progressUpdate(int progress);

    void canceled();

    void error(GET_TRACK_ERRORS code, String message);

    enum GET_TRACK_ERRORS {
        API_NOT_SUPPORTED, WRONG_CREDENTIALS, AUTHORIZATION_ERROR, INTERNET_ERROR, ERROR
    }
}
