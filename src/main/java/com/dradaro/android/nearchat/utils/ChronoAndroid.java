/*
 * Times a span from construction to stop, logging Chrono slot 1's reading with the given title.
 */
package com.dradaro.android.nearchat.utils;

import android.util.Log;

public class ChronoAndroid {
	Chrono chrono = null;

	public ChronoAndroid() {
		chrono = new Chrono();
		chrono.start(1);
	}

	public void stop(String title) {
		Log.i("CHRONO", title + ": " + chrono.stop(1) + "ms");
	}

}
