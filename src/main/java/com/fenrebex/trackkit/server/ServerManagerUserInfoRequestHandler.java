/*
 * Outcome callback for a user-info request: successful(), or error() with a code and a message.
 */
package com.fenrebex.trackkit.server;

public interface ServerManagerUserInfoRequestHandler {
    void successful();

    void error(USER_INFO_ERRORS code, String message);

    enum USER_INFO_ERRORS {
        NOT_AUTHORIZED_ERROR, AUTHORIZATION_ERROR, INTERNET_ERROR, ERROR
    }
}
