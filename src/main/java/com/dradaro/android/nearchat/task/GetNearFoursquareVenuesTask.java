/*
 * Asks Foursquare for venues near the most accurate last known location. It flattens the venues
 * from every response group into a list of FoursquareVenue objects, then puts fixed entries at the
 * front. Static flags show whether a search has been launched and whether one is still running.
 * onPostExecute clears taskRunning and reports the list, or the failure, to the launcher.
 */
package com.dradaro.android.nearchat.task;

import android.app.Activity;
import android.location.Location;

import com.dradaro.android.nearchat.PagerActivity;
import com.dradaro.android.nearchat.bean.FoursquareVenue;
import com.dradaro.android.nearchat.bean.HardcodedVenue;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;
import com.dradaro.android.nearchat.utils.DebugUtil;
import com.dradaro.android.nearchat.utils.GoogleLocationUtils;
import com.dradaro.android.nearchat.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetNearFoursquareVenuesTask extends DradaroAsyncTask<Void, Void, List<FoursquareVenue>> {

	/**
	 * Static and shared by every instance: both are set in onPreExecute, and only taskRunning is
	 * cleared afterwards.
	 */
	public static boolean taskLaunched = false;
	public static boolean taskRunning = false;
	
	public GetNearFoursquareVenuesTask(Activity activity, DradaroTaskLauncher launcher) {
		super(activity, launcher, DradaroRequestIDs.REQUEST_GET_FOURSQUARE_VENUES_NEAR);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		taskLaunched = true;
		taskRunning = true;
		PagerActivity.gestionarLoading(activity);
	}
	
	@Override 
	protected List<FoursquareVenue> doInBackground(Void... params) {
		List<FoursquareVenue> resultList = null;
		
		Map<String, String> hashMapParams = new HashMap<String, String>();
		Location location = GoogleLocationUtils.getLastLocationAccurate(activity);
		if (location!=null) {
			// Foursquare expects latitude and longitude joined by a comma in a single "ll" value.
			hashMapParams.put("ll", location.getLatitude() + "," + location.getLongitude());
			hashMapParams.put("v", "20130726");
			// Caps the search at 20 venues, before the fixed entries are added.
			hashMapParams.put("limit", "20");
			hashMapParams.put("client_id", "YOUR_FOURSQUARE_CLIENT_ID");
			hashMapParams.put("client_secret", "YOUR_FOURSQUARE_CLIENT_SECRET");
			
			try {
				resultList = new ArrayList<FoursquareVenue>();
				
				String jsonString = HttpUtils.requestData(HttpUtils.GET_FOURSQUARE_NEAR_URL, hashMapParams, true, false, activity, false);
				JSONObject jsonLevel0 = new JSONObject(jsonString);
				// The expected shape is response.groups[].items[].venue. A missing key throws
				// JSONException, which discards the whole list.
				JSONArray groups = jsonLevel0.getJSONObject("response").getJSONArray("groups");
				for (int i = 0; i < groups.length(); i++) {
					JSONObject jsonGroup = groups.getJSONObject(i);
					JSONArray venuesJsonArray = jsonGroup.getJSONArray("items");
					for (int j = 0; j < venuesJsonArray.length(); j++) {
						JSONObject venueJson = venuesJsonArray.getJSONObject(j).getJSONObject("venue");
						FoursquareVenue venue = new FoursquareVenue();
						JSONObject locationVenueJson = venueJson.getJSONObject("location");
						
						venue.id = venueJson.getString("id");
						venue.name = venueJson.getString("name");
						// Only the address is optional; id, name, distance, likes and hereNow
						// count must all be present.
						if (locationVenueJson.has("address")) venue.address = locationVenueJson.getString("address");
						venue.distance = locationVenueJson.getDouble("distance");
						venue.likes = venueJson.getJSONObject("likes").getInt("count");
						venue.peopleHere = venueJson.getJSONObject("hereNow").getInt("count");
						
						resultList.add(venue);
					}
				}
				
				// Inserting at index 0 in this order gives: test venue first (debuggable builds
				// only), then the all-the-world venue, then the Foursquare venues in response
				// order.
				resultList.add(0, HardcodedVenue.getAllTheWorld());
				if (DebugUtil.isDebuggable(activity)) {
					resultList.add(0, HardcodedVenue.getTestVenue());
				}
			} catch (Exception e) {
				exception = e;
				// Reset so that the list built before the failure is never passed on.
				resultList = null;
			}
			
		} else {
			exception = new Exception("Location was null");
		}
		
		return resultList;
	}
	
	@Override 
	protected void onPostExecute(List<FoursquareVenue> result) {
		taskRunning = false;
		if (launcher!=null) {
			if (exception==null) {
				launcher.executeOk(result, requestId);
			} else {
				launcher.executeError(exception, requestId);
			}
		}
	}
}
