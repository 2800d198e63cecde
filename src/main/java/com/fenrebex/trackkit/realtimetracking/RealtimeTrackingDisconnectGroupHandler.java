/*
 * Callback for an operation that ends in either a plain success or an error message.
 */
package com.fenrebex.trackkit.realtimetracking;

public interface RealtimeTrackingDisconnectGroupHandler {
    void successful();
    void error(String errorMessage);
}
