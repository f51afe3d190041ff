/*
 * Times work per integer id with the wall clock; calling start again with an id restarts it.
 */
package com.dradaro.android.nearchat.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stopwatches kept apart by number.
 */
public class Chrono {
	private Map<Integer, Long> starts = new HashMap<Integer, Long>();

	public void start(int id) {
		starts.put(id, System.currentTimeMillis());
	}

	/**
	 * Milliseconds since start was called with the same id.
	 */
	public long stop(int id) {
		// Calling this for an id that was never started fails, because the missing start unboxes
		// from null.
		return System.currentTimeMillis() - starts.get(id);
	}
}
