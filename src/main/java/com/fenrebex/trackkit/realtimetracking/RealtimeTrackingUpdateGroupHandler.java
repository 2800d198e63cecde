/*
 * Callback that receives the parsed RealtimeTrackingResponse on success, or error text on failure.
 */
package com.fenrebex.trackkit.realtimetracking;

import com.fenrebex.trackkit.realtimetracking.response.RealtimeTrackingResponse;

public interface RealtimeTrackingUpdateGroupHandler {
    void successful(RealtimeTrackingResponse response);
    void error(String errorMessage);
}
