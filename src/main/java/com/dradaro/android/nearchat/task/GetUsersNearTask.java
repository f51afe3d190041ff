/*
 * Fetches the users near the device's last known location from the server and hands the sorted
 * list to the launcher. onPreExecute raises the static taskLaunched and taskRunning flags before
 * calling PagerActivity.gestionarLoading. doInBackground makes the request off the UI thread.
 * onPostExecute lowers only taskRunning and reports either the list or the stored exception.
 */
package com.dradaro.android.nearchat.task;

import android.app.Activity;
import android.location.Location;

import com.dradaro.android.nearchat.PagerActivity;
import com.dradaro.android.nearchat.bean.UserList;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;
import com.dradaro.android.nearchat.utils.GoogleLocationUtils;
import com.dradaro.android.nearchat.utils.HttpUtils;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GetUsersNearTask extends DradaroAsyncTask<Void, Void, UserList> {
	
	/**
	 * These flags are static, so all instances share them; taskLaunched is never reset in this
	 * class, so it stays true once any instance has started.
	 */
	public static boolean taskLaunched = false;
	public static boolean taskRunning = false;
	public GetUsersNearTask(Activity activity, DradaroTaskLauncher launcher) {
		super(activity, launcher, DradaroRequestIDs.REQUEST_GET_USERS_NEAR);
	}

	protected void onPreExecute() {
		super.onPreExecute();
	    GetUsersNearTask.taskLaunched = true;
	    GetUsersNearTask.taskRunning = true;
        PagerActivity.gestionarLoading(activity);
    }
	
	@Override
	protected UserList doInBackground(Void... unused) {
		UserList users = null;
		Map<String,String> hashMapParams = new HashMap<String,String>();
		
		Location loc = GoogleLocationUtils.getLastLocation(activity);
		// Without a fix no request is sent: the task returns null and reports an exception
		// instead.
		if (loc!=null) {
			hashMapParams.put("latitude", loc.getLatitude()+"");
			hashMapParams.put("longitude", loc.getLongitude()+"");
		
			try {
				String response = HttpUtils.requestData("/user/barri", hashMapParams, true, activity);
				Gson gson = new Gson();
				users = gson.fromJson(response, UserList.class);
				// Sorting uses UserList's own ordering. If the reply cannot be parsed, or parses
				// to null, fromJson or the sort throws, and that is stored as the task's
				// exception.
				Collections.sort(users);
			} catch (Exception e) {
				this.exception = e;
			}
		} else {
			this.exception = new Exception("Location was null");
		}
		
		return users;
	}

	protected void onPostExecute(UserList users) {
		GetUsersNearTask.taskRunning = false;
		// With no launcher the result is dropped.
		if (launcher != null) {
			if (this.exception == null) {
				launcher.executeOk(users, this.requestId);
			} else {
				launcher.executeError(this.exception, this.requestId);
			}
		}
	}
	
	
}
