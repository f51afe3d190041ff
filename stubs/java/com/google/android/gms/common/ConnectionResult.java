/*
 * Stand-in for Google Play services' ConnectionResult, which no registry serves. The stand-in
 * LocationClient never fails, so no result needs resolving.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SUCCESS = 0;

	public int getErrorCode() {
		return SUCCESS;
	}

	public boolean hasResolution() {
		return false;
	}

	/**
	 * Empty here, whereas Play services starts the resolution's intent for a result.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
	}
}
