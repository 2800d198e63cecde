/*
 * Outcome callback for a delete request: successful(), or error() with a code and a message. Its
 * codes are the same as the access-change codes.
 */
package com.fenrebex.trackkit.server;

public interface ServerManagerDeleteHandler {
    void successful();

    void error(DELETE_ERRORS code, String message);

    enum DELETE_ERRORS {
        NOT_AUTHORIZED, READONLY, DELETED, NOT_FOUND, ERROR, INTERNET_ERROR, AUTHORIZATION_ERROR
    }
}
