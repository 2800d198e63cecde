/*
 * Server reply with status defaulting to "error", optional error text and a single body.
 */
package com.fenrebex.trackkit.realtimetracking.response;

public class RealtimeTrackingResponse2 {

    public String status = "error";

    public String error = null;

    public RealtimeTrackingBody body = null;
}
