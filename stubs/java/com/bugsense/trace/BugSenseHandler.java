/*
 * Stand-in for BugSense's crash reporter, which no registry serves: it writes to the log what
 * the app would have reported.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
	private static final String TAG = "BugSense";

	/**
	 * The API key is ignored in this stub, whereas BugSense's handler uses it to file reports
	 * under the app's project.
	 */
	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "Session started for " + context.getPackageName());
	}

	public static void sendException(Exception e) {
		Log.e(TAG, "Reported exception", e);
	}
}
