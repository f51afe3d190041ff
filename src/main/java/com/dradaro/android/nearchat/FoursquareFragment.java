/*
 * Shows nearby venues in a list and keeps the last venue list in a static field, so a new view can
 * show it again without a fetch. On view creation a cached list is passed to executeOk, the same
 * callback the async task calls. With no cached list, a fetch task starts, but only when a last
 * location is known. executeOk builds a new adapter only when no list is cached, no adapter exists
 * or the list differs, and then shows the list. The static instance field is set in onCreate and
 * cleared in onDestroy, so other code can reach the live fragment.
 */
package com.dradaro.android.nearchat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bugsense.trace.BugSenseHandler;
import com.dradaro.android.nearchat.adapter.VenueAdapter;
import com.dradaro.android.nearchat.bean.FoursquareVenue;
import com.dradaro.android.nearchat.task.GetNearFoursquareVenuesTask;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;
import com.dradaro.android.nearchat.utils.CommonAnimationsUtil;
import com.dradaro.android.nearchat.utils.GoogleLocationUtils;

import java.util.List;

public class FoursquareFragment extends Fragment implements DradaroTaskLauncher {
	/**
	 * Static, so it outlives the view and the fragment and is shared by every instance of this
	 * class.
	 */
	private static List<FoursquareVenue> lastFoursquareList = null;
	public static VenueAdapter foursquareAdapter = null;
	
	private ListView listView;
	
	/**
	 * Null whenever no fragment of this class is between onCreate and onDestroy.
	 */
	public static FoursquareFragment instance = null;
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        instance = this;
	    }

	    @Override
	    public void onDestroy()  {
	        super.onDestroy();
	        instance = null;
	    }
	    
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
	public View onCreateView(LayoutInflater infl, ViewGroup container, final Bundle savedInstanceState) {
    	CommonAnimationsUtil.loadAnimations(getActivity());
		View v = infl.inflate(R.layout.frg_venues, container, false);
		
	
		listView = (ListView) v.findViewById(R.id.listView);
		
		if (lastFoursquareList != null) {
			// Clearing the adapter forces executeOk to build one for the newly inflated ListView,
			// even when the cached list equals the new one.
			foursquareAdapter = null;
			executeOk(lastFoursquareList, DradaroRequestIDs.REQUEST_GET_FOURSQUARE_VENUES_NEAR);
		} else {
			// With no known location nothing is fetched and the list stays as inflated.
			if (GoogleLocationUtils.getLastLocation(getActivity()) != null) {	
				GetNearFoursquareVenuesTask taskFoursquare = new GetNearFoursquareVenuesTask(getActivity(), this); 
				taskFoursquare.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		
		return v;
	}

	@Override
	public void executeOk(Object object, Integer taskType) {	
		// Foursquare venues loaded
		if (taskType.equals(DradaroRequestIDs.REQUEST_GET_FOURSQUARE_VENUES_NEAR)) {
		try {
				if (listView != null) {
					// Unchecked cast: a payload of another type throws ClassCastException, which
					// the catch below logs.
					List<FoursquareVenue> newFoursquareList = (List<FoursquareVenue>) object;
				
					// List.equals compares element by element, so an identical list with an
					// existing adapter keeps that adapter and its scroll state untouched.
					if (lastFoursquareList == null || foursquareAdapter == null || !lastFoursquareList.equals(newFoursquareList)) {
						lastFoursquareList = newFoursquareList;
						
						foursquareAdapter = new VenueAdapter(getActivity(), R.layout.item_foursquare_venue, lastFoursquareList);
						listView.setAdapter(foursquareAdapter);
					} 
					
				}	
		} catch (Exception ex) {
			Log.e("ERROR", "Something bad happened");
			
			
		}
		// Runs even when listView was null or the cast failed; any exception from it is reported
		// inside the method.
		changeLayoutToShowingChat();
		}
		// The loading indicator is updated for every task type, not only REQUEST_GET_FOURSQUARE_VENUES_NEAR.
		PagerActivity.gestionarLoading(getActivity());
	}

	

	@Override
	public void executeError(Exception e, Integer taskType) {	
		// An error only updates the loading indicator; the list keeps whatever it showed before.
		PagerActivity.gestionarLoading(getActivity());
	}
	
	public void changeLayoutToShowingChat() {
		// If onCreateView has not run yet, listView is null and the exception is reported to
		// BugSense instead of being thrown.
		try {
			listView.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			BugSenseHandler.sendException(ex);
		}
	}
}
