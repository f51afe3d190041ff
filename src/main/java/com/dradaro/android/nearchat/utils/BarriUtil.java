/*
 * Turns coordinates into a coarse area key and measures distances between points.
 */
package com.dradaro.android.nearchat.utils;

import android.location.Location;

public class BarriUtil {

	private static Location location1 = new Location("");
	private static Location location2 = new Location("");

	public static String getBarri(Double lat, Double lng) {
		// intValue truncates toward zero, so 41.9 and -2.7 give "41,-2", and every point in the
		// same whole-degree cell shares one key.
		return lat.intValue() + "," + lng.intValue();
	}

	public static float getDistance(double lat1, double long1, double lat2, double long2) {
		location1.setLatitude(lat1);
		location1.setLongitude(long1);

		location2.setLatitude(lat2);
		location2.setLongitude(long2);

		return location1.distanceTo(location2);
	}
}
