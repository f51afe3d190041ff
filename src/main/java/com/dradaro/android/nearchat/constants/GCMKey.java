/*
 * Holds the GCM API key as one shared string constant.
 */
package com.dradaro.android.nearchat.constants;

public class GCMKey {
	public static final String GCM_API_KEY = "YOUR_GCM_API_KEY";
}
