/*
 * Reacts to each location update: it stores the exact location and a copy that is rounded unless
 * the user enabled accurate location, then refreshes whatever screens exist. Each fetch task
 * starts on the shared thread pool only when its fragment's static instance is non-null and the
 * task class reports neither taskLaunched nor taskRunning, so frequent updates do not stack
 * duplicate requests. Last, an address lookup runs for the stored, possibly rounded, location.
 */
package com.dradaro.android.nearchat.utils;

import android.app.Activity;
import android.location.Location;

import com.dradaro.android.nearchat.FoursquareFragment;
import com.dradaro.android.nearchat.MessagesNearFragment;
import com.dradaro.android.nearchat.MessagesVenueFragment;
import com.dradaro.android.nearchat.PagerActivity;
import com.dradaro.android.nearchat.UsersNearFragment;
import com.dradaro.android.nearchat.bean.UserPreferences;
import com.dradaro.android.nearchat.task.GetAddressTask;
import com.dradaro.android.nearchat.task.GetMessagesNearTask;
import com.dradaro.android.nearchat.task.GetMessagesVenueTask;
import com.dradaro.android.nearchat.task.GetNearFoursquareVenuesTask;
import com.dradaro.android.nearchat.task.GetUsersNearTask;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.google.android.gms.location.LocationListener;

public class GoogleLocationListener implements LocationListener {

	Activity activity = null;

	public GoogleLocationListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onLocationChanged(Location location) {

		// A null location is ignored entirely: nothing is stored and no task starts.
		if (location != null) {

			UserPreferences userPreferences = PrefsManager.getUserPreferences(activity);

			// The exact location is always saved first, so getLastLocationAccurate keeps full
			// precision whatever the privacy setting.
			GoogleLocationUtils.setLastLocationAccurate(activity, location);

			if (!userPreferences.isAccurateLocationEnabled) {
				Location locationTruncated = new Location(location);
				// Rounds to two decimals on a copy, leaving the exact location untouched; 41.38791
				// becomes round(4138.791) = 4139, then 41.39, a grid of about 1.1 km in latitude.
				locationTruncated.setLatitude(Math.round(location.getLatitude() * 100d) / 100d);
				locationTruncated.setLongitude(Math.round(location.getLongitude() * 100d) / 100d);
				GoogleLocationUtils.setLastLocation(activity, locationTruncated);
			} else {
				GoogleLocationUtils.setLastLocation(activity, location);
			}

			// The loading layout is shown only when a fetch actually starts, right after the task
			// is queued.
			if (!GetMessagesNearTask.taskLaunched && !GetMessagesNearTask.taskRunning && MessagesNearFragment.instance != null) {
				GetMessagesNearTask getMessagesTask = new GetMessagesNearTask(activity, MessagesNearFragment.instance,
						DradaroRequestIDs.REQUEST_GET_MESSAGES_WITH_SCROLL);
				getMessagesTask.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
				MessagesNearFragment.instance.changeLayoutToLoadingMessages();
			}

			if (!GetUsersNearTask.taskLaunched && !GetUsersNearTask.taskRunning && UsersNearFragment.instance != null) {
				GetUsersNearTask getUsersNearTask = new GetUsersNearTask(activity, UsersNearFragment.instance);
				getUsersNearTask.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
				UsersNearFragment.instance.setLoadingLayout();
			}

			if (!GetNearFoursquareVenuesTask.taskLaunched && !GetNearFoursquareVenuesTask.taskRunning && FoursquareFragment.instance != null) {
				GetNearFoursquareVenuesTask getFoursquareVenuesNearTask = new GetNearFoursquareVenuesTask(activity, FoursquareFragment.instance);
				getFoursquareVenuesNearTask.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
			}

			if (!GetMessagesVenueTask.taskLaunched && !GetMessagesVenueTask.taskRunning && MessagesVenueFragment.instance != null) {
				// Venue messages additionally need a selected venue in the stored preferences;
				// without one nothing is fetched for that tab.
				if (PrefsManager.getUserPreferences(activity).selectedVenueId != null) {
					GetMessagesVenueTask getMessagesVenueTask = new GetMessagesVenueTask(activity, MessagesVenueFragment.instance,
							DradaroRequestIDs.REQUEST_GET_MESSAGES_WITH_SCROLL);
					getMessagesVenueTask.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
					MessagesVenueFragment.instance.changeLayoutToLoadingMessages();
				}
			}

			if (PagerActivity.instance != null) {
				GetAddressTask getAddressTask = new GetAddressTask(PagerActivity.instance, PagerActivity.instance);
				// The address is looked up from getLastLocation, which is the rounded copy when
				// accurate location is off.
				getAddressTask.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR, GoogleLocationUtils.getLastLocation(activity));
			}

		}
	}

}
