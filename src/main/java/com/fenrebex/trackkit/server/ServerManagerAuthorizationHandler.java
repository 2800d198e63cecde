/*
 * Outcome callback for an authorization request: successful() on success, or error() with one of
 * the codes below and a message.
 */
package com.fenrebex.trackkit.server;

public interface ServerManagerAuthorizationHandler {
    void successful();

    void error(AUTHORIZATION_ERRORS code, String message);

    enum AUTHORIZATION_ERRORS {
        WRONG_CREDENTIALS, EMPTY_CREDENTIALS, EMAIL_NOT_CONFIRMED, INTERNET_ERROR, ERROR
    }
}
