/*
 * Keeps two last-known locations, the shared one (possibly rounded) and the exact one, each cached
 * in a static field and mirrored as Gson JSON in the default shared preferences so it outlives the
 * process. Getters read preferences only while their cache is null; setters update the cache, then
 * commit. It also builds the periodic high-accuracy location request.
 */
package com.dradaro.android.nearchat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.location.LocationRequest;
import com.google.gson.Gson;

public class GoogleLocationUtils {

	private static final int MILLISECONDS_PER_SECOND = 1000;
	public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
	/**
	 * 1000 times 5 gives 5000 ms; the fastest interval is the same, so updates are delivered no
	 * more often than every 5 seconds.
	 */
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	private static final int FASTEST_INTERVAL_IN_SECONDS = 5;
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
	/**
	 * Public, so writing it directly changes what getLastLocation returns without persisting
	 * anything.
	 */
	public static Location lastLocation = null;

	public static final String PREF_LAST_LOCATION = "prefLastLocation";
	public static final String PREF_LAST_LOCATION_ACCURATE = "prefLastLocationAccurate";

	private static final Gson GSON = new Gson();
	private static Location lastAccurateLocation = null;

	public static LocationRequest createLocationRequest() {
		LocationRequest mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(UPDATE_INTERVAL);
		mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

		return mLocationRequest;
	}

	public static Location getLastLocation(final Context context) {
		if (lastLocation == null) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			final String jsonLastNearUsers = prefs.getString(PREF_LAST_LOCATION, null);
			// With nothing stored, Gson returns null, the cache stays null and later calls read
			// preferences again.
			lastLocation = GSON.fromJson(jsonLastNearUsers, Location.class);
		}

		return lastLocation;
	}

	public static Location getLastLocationAccurate(final Context context) {
		if (lastAccurateLocation == null) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			final String jsonLastNearUsers = prefs.getString(PREF_LAST_LOCATION_ACCURATE, null);
			lastAccurateLocation = GSON.fromJson(jsonLastNearUsers, Location.class);
		}

		return lastAccurateLocation;
	}

	public static void setLastLocation(final Context context, Location location) {
		lastLocation = location;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so the stored JSON is in place before this returns.
		prefs.edit().putString(PREF_LAST_LOCATION, GSON.toJson(location)).commit();
	}

	public static void setLastLocationAccurate(final Context context, Location location) {
		lastAccurateLocation = location;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_LAST_LOCATION_ACCURATE, GSON.toJson(location)).commit();
	}

	public static String getLastBarri(Context context) {
		// Null when no location has been stored; otherwise the whole-degree area key of the shared
		// location.
		return getLastLocation(context) != null ? BarriUtil.getBarri(getLastLocation(context).getLatitude(), getLastLocation(context).getLongitude()) : null;
	}
}
