/*
 * Callback for an operation that ends in either a plain success or an error message.
 */
package com.fenrebex.trackkit.realtimetracking;

public interface RealtimeTrackingCreateGroupHandler {
    void successful();
    void error(String errorMessage);
}
