/*
 * Obtains a Google Cloud Messaging registration id in the background. The id is kept both in
 * default shared preferences and in a static field, so other tasks can read it through
 * getRegisterId without registering again. onPostExecute reports the id, or the IOException if
 * registration failed.
 */
package com.dradaro.android.nearchat.task;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dradaro.android.nearchat.R;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMRegisterTask extends DradaroAsyncTask<Void, Void, String> {
	
	Exception exception = null;
	public static final String PREF_GCM_REGISTERID = "prefGCMRegisterId";
	/**
	 * Shared by all instances. It stays null until a registration succeeds or getRegisterId finds
	 * a stored value.
	 */
	private static String registerId = null;
	
	public GCMRegisterTask(Activity activity, DradaroTaskLauncher launcher) {
		super(activity, launcher, DradaroRequestIDs.REQUEST_GOOGLE_CLOUD_MESSAGING);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		String msg = null;
		try {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
			msg = gcm.register(activity.getString(R.string.gcm_sender_id));
			// Reached only when register returns without throwing, so a failed attempt never
			// overwrites a stored id.
			saveRegisterId(msg, activity);
		} catch (IOException ie) {
			exception = ie;
		}
		return msg;
	}

	@Override 
	protected void onPostExecute(String msg) {
		if (exception==null) {
			launcher.executeOk(msg, requestId);
		} else {
			launcher.executeError(exception, requestId);
		}
	}
	
	private static void saveRegisterId(String registerId, Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, which is acceptable here because the caller runs on the
		// background thread.
		prefs.edit().putString(PREF_GCM_REGISTERID, registerId).commit();
		GCMRegisterTask.registerId = registerId;
	}
	
	public static String getRegisterId(Context context) {
		// Lazily loaded on the first call. If nothing is stored, the field stays null and
		// preferences are read again on the next call.
		if (registerId==null) {
			registerId = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_GCM_REGISTERID, null);
		}
		return registerId;
	}
}
