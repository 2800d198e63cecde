/*
 * Outcome callback that passes a track's numeric id and name on success, or an error code and a
 * message otherwise.
 */
package com.fenrebex.trackkit.server;

public interface ServerManagerGetTrackIdHadler {
    void successful(int id, String name);

    void error(GET_TRACK_ID_HANDLER code, String message);

    enum GET_TRACK_ID_HANDLER {
        NOT_AUTHORIZED, NO_ENTITY_ID_PRESENTED, ERROR, INTERNET_ERROR
    }
}
