/*
 * Outcome callback for a track-list request: successful() takes no data, or error() with a code
 * and a message.
 */
package com.fenrebex.trackkit.server;

public interface ServerManagerTrackListHandler {
    void successful();

    void error(TRACK_LIST_ERRORS code, String message);

    enum TRACK_LIST_ERRORS {
        WRONG_CREDENTIALS, AUTHORIZATION_ERROR, INTERNET_ERROR, API_NOT_SUPPORTED, ERROR
    }
}
