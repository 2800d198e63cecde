/*
 * Outcome callback for a confirmation request: successful(), or error() with INTERNET_ERROR or
 * ERROR and a message.
 */
package com.fenrebex.trackkit.server;

public interface ServerManagerConfirmationHandler {
    void successful();

    void error(COMFIRMATION_ERROR code, String message);

    enum COMFIRMATION_ERROR {
        INTERNET_ERROR, ERROR
    }
}
