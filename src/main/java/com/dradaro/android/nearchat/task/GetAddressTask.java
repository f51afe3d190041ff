/*
 * Turns a Location into readable "street, city" text using Android's Geocoder. The last known city
 * is kept in a static field and in preferences, so a city can still be shown when the geocoder
 * returns no locality or when no location is given. onPostExecute reports the address, or the
 * stored exception.
 */
package com.dradaro.android.nearchat.task;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.preference.PreferenceManager;

import com.dradaro.android.nearchat.bean.GoogleAddress;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GetAddressTask extends DradaroAsyncTask<Location, Void, GoogleAddress> {

	/**
	 * Shared by all instances. The constructor loads it from preferences only while it is still
	 * null.
	 */
	private static String lastCity = null;
	private static final String PREF_LAST_CITY = "prefLastCity";
	
	public GetAddressTask(Activity activity, DradaroTaskLauncher launcher) {
		super(activity, launcher, DradaroRequestIDs.REQUEST_GOOGLE_ADDRESS);
		if (lastCity==null) {
			lastCity = PreferenceManager.getDefaultSharedPreferences(activity).getString(PREF_LAST_CITY, null);
		}
	} 
	
	@Override
	protected GoogleAddress doInBackground(Location... params) {
		GoogleAddress address = null;
		Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
		// Only the first Location passed to execute is used.
		Location loc = params[0];
		if (loc!=null) {
			List<Address> addresses = null;
			try {
				// Asks for at most one result, so only the best match is considered.
				addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			} catch (IOException ioException) {
				// Returning null makes onPostExecute report this stored exception through
				// executeError.
				exception = ioException;
				return null;
			} catch (IllegalArgumentException illegalArgumentException) {
				exception = illegalArgumentException;
				return null;
			}
			if (addresses != null && addresses.size() > 0) {
				Address thisAddress = addresses.get(0);
				String addressText;
				// A locality counts as missing when it is null, empty or the literal text "null".
				// Example: address line "Main St 1" with no locality and lastCity "Springfield"
				// gives "Main St 1, Springfield".
				if (thisAddress.getLocality()==null || thisAddress.getLocality().equals("") || thisAddress.getLocality().equals("null")) {
					addressText = String.format("%s, %s",
					thisAddress.getMaxAddressLineIndex() >= 0 ? thisAddress.getAddressLine(0) : "", lastCity);
				} else {
					addressText = String.format("%s, %s",
					thisAddress.getMaxAddressLineIndex() >= 0 ? thisAddress.getAddressLine(0) : "", thisAddress.getLocality());
					lastCity = thisAddress.getLocality();
					PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(PREF_LAST_CITY, lastCity).commit();
				}
				// The first argument is the raw locality, which can be null even when the text
				// used the lastCity fallback.
				address = new GoogleAddress(thisAddress.getLocality(),addressText);
			}
		} else {
			PreferenceManager.getDefaultSharedPreferences(activity).getString(PREF_LAST_CITY, null);
			// With no location, the last city fills both fields. If none is known, the result is
			// null and executeError receives a null exception.
			if (lastCity!=null) {
				address = new GoogleAddress(lastCity,lastCity);
			}
		}
		return address;
	}

	@Override
	protected void onPostExecute(GoogleAddress result) {
		if (result!=null && !result.equals("")) {
			launcher.executeOk(result, requestId);
		} else {
			launcher.executeError(exception, requestId);
		}
	}
}
