/*
 * Server reply with status defaulting to "error", optional error text and an array of bodies.
 */
package com.fenrebex.trackkit.realtimetracking.response;

public class RealtimeTrackingResponse {

    public String status = "error";

    public String error = null;

    public RealtimeTrackingBody[] body = null;
}
