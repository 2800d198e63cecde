/*
 * Outcome callback for registration: successful(), or error() with EMAIL_ERROR, INTERNET_ERROR or
 * ERROR and a message.
 */
package com.fenrebex.trackkit.server;

public interface ServerManagerRegistrationHandler {
    void successful();

    void error(REGISTRATION_ERRORS code, String message);

    enum REGISTRATION_ERRORS {
        EMAIL_ERROR, INTERNET_ERROR, ERROR
    }
}
