/*
 * Outcome callback for a password retrieval request: successful(), or error() with INTERNET_ERROR
 * or ERROR and a message.
 */
package com.fenrebex.trackkit.server;

public interface ServerManagerPasswordRetrieveHandler {
    void successful();

    void error(PASSWORD_RETRIEVE_ERRORS code, String message);

    enum PASSWORD_RETRIEVE_ERRORS {
        INTERNET_ERROR, ERROR
    }
}
