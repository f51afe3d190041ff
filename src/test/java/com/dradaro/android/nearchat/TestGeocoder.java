/*
 * Shadows Geocoder with static state, so every instance the app creates reads one address list
 * that a test fills in and adds to one shared lookup count.
 */
package com.dradaro.android.nearchat;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's geocoding service for the tests: every Geocoder answers with the addresses a test
 * gives (Robolectric's own ShadowGeocoder keeps them per instance, and the app makes a new one
 * for each lookup).
 */
@Implements(Geocoder.class)
public class TestGeocoder {
	/**
	 * Static so that the app's short-lived Geocoder instances all see it; the list itself is
	 * returned, so a change a test makes later shows in every later answer.
	 */
	public static List<Address> addresses = new ArrayList<Address>();
	public static int lookups = 0;

	@Implementation
	protected static boolean isPresent() {
		// Reporting the service as present lets callers that check it first go on to
		// getFromLocation.
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		lookups++;
		return addresses;
	}
}
