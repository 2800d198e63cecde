/*
 * Outcome callback for changing access: successful(), or error() with a code such as READONLY or
 * NOT_FOUND and a message.
 */
package com.fenrebex.trackkit.server;

public interface ServerManagerChangeAccessHandler {
    void successful();

    void error(CHANGE_ACCESS_ERRORS code, String message);

    enum CHANGE_ACCESS_ERRORS {
        NOT_AUTHORIZED, READONLY, DELETED, NOT_FOUND, ERROR, INTERNET_ERROR, AUTHORIZATION_ERROR
    }
}
