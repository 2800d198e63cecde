/*
 * Callback for a track upload: successful() carries an int id, progressUpdate() takes integer
 * progress values, and canceled() or error() with a code and message report the other outcomes.
 */
package com.fenrebex.trackkit.server;

public interface ServerManagerSendTrackHandler {
    void successful(int id);

    void progressUpdate(int progress);

    void canceled();

    void error(SEND_TRACK_ERRORS code, String message);

    enum SEND_TRACK_ERRORS {
        API_NOT_SUPPORTED, WRONG_CREDENTIALS, AUTHORIZATION_ERROR, INTERNET_ERROR, ERROR
    }
}
