/*
 * Loads a user's profile by nick from the server and parses the JSON reply into a User with Gson.
 * Each fetched user is stored in a static cache keyed by lower-case nick, which the static helpers
 * read and remove without any network access. onPostExecute reports the user, or the stored
 * exception.
 */
package com.dradaro.android.nearchat.task;

import android.app.Activity;
import android.util.Log;

import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.bean.UserMap;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;
import com.dradaro.android.nearchat.utils.ChronoAndroid;
import com.dradaro.android.nearchat.utils.HttpUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class GetUserTask extends DradaroAsyncTask<String, Void, User> {
	
	// Users already fetched, keyed by lower-case nick
	public static UserMap CACHE = new UserMap();
	
	public static User getFromCache(String nick) {
		// Lower-casing the nick makes the lookup case-insensitive; a null nick throws
		// NullPointerException.
		return CACHE.get(nick.toLowerCase());
	}
	
	public static User removeFromCache(String nick) {
		return CACHE.remove(nick.toLowerCase());
	}
	
	String nick;
	String response = null;
	Exception exception = null;
	
	public GetUserTask(Activity activity, DradaroTaskLauncher launcher) {
		super(activity, launcher, DradaroRequestIDs.REQUEST_GET_USER);
	}
	
	@Override
	protected User doInBackground(String... params) {
		ChronoAndroid ca = new ChronoAndroid();
		nick = params[0];
		Map<String, String> hashMapParams = new HashMap<String, String>();
		hashMapParams.put("nick", nick);
		
		Log.i("NearChat - Getuser", nick);
		User user = null;
		try {
			response = HttpUtils.requestData("user/get", hashMapParams, true, false, activity);
			Log.i("NearChat - GetUser", response);
			user = new Gson().fromJson(response, User.class);
			// The key comes from the nick the server returned, not the one requested. A null parse
			// result throws here and is reported as an error.
			CACHE.put(user.nick.toLowerCase(), user);
		} catch (Exception e) {
			Log.i("NearChat - GetUser", e.toString());
			exception = e;
			user = null;
		} finally {
			// Stopping in finally means the timing is recorded on failure too.
			ca.stop("GetUserTask");
		}
		return user;
	}
	
	@Override
	protected void onPostExecute(User response) {
		// A null user means the request failed, and exception holds the reason.
		if (response != null) {
			launcher.executeOk(response, requestId);
		} else {
			launcher.executeError(exception, requestId);
		}
	}
}
