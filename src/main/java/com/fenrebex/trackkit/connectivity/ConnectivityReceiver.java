/*
 * Watches connectivity broadcasts on the application context and tells a handler only when the
 * internet state actually changes.
 */
package com.fenrebex.trackkit.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.debug.Debugger;

public class ConnectivityReceiver extends BroadcastReceiver {

	private boolean registered = false;

	public void start(ConnectivityReceiverHandler delegate) {
		try {
			this.delegate = delegate;
			IntentFilter intentFilter = new IntentFilter(
					android.net.ConnectivityManager.CONNECTIVITY_ACTION);
			LSApplication.getAppContext().registerReceiver(this, intentFilter);
			registered = true;
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Call only after start: Android's unregisterReceiver throws for a receiver that is not
	 * registered.
	 */
	public void stop() {
		LSApplication.getAppContext().unregisterReceiver(this);
		registered = false;
	}

	public boolean isRegistered() {
		return registered;
	}

	private ConnectivityReceiverHandler delegate = null;
	/**
	 * Starts false, so the first broadcast calls the handler only if the device is online.
	 */
	private boolean internetStatus = false;

	public boolean isInternet() {
		return this.internetStatus;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Example: states on, on, off produce callbacks true then false; the repeated on is
		// dropped.
		if (this.delegate != null) {
			boolean currentNetworkOn = ConnectionDetector
					.isConnectingToInternet();
			if (this.internetStatus != currentNetworkOn) {
				this.internetStatus = currentNetworkOn;
				this.delegate.internetStatus(this.internetStatus);
			}
		}
	}
}
