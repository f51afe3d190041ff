/*
 * Tells whether the running app was built debuggable by testing FLAG_DEBUGGABLE in its application
 * flags.
 */
package com.dradaro.android.nearchat.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DebugUtil {

	public static boolean isDebuggable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
