/*
 * Outcome callback for a password change: successful(), or error() with one of three codes and a
 * message.
 */
package com.fenrebex.trackkit.server;

public interface ServerManagerChangePasswordHandler {
    void successful();

    void error(CHANGE_PASSWORD_ERRORS code, String message);

    enum CHANGE_PASSWORD_ERRORS {
        WRONG_CREDENTIALS, INTERNET_ERROR, ERROR
    }
}
