/*
 * Receives the new internet state from ConnectivityReceiver whenever it changes.
 */
package com.fenrebex.trackkit.connectivity;

public interface ConnectivityReceiverHandler {
	public void internetStatus(boolean status);
}
