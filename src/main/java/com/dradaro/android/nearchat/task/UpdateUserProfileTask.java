/*
 * Sends the user's editable profile fields to user/edit, together with nick, password hash and,
 * when known, the current coordinates. doInBackground builds the request and records any failure
 * in exception. onPostExecute passes the sent User object, or that exception, to the launcher.
 */
package com.dradaro.android.nearchat.task;

import android.app.Activity;
import android.location.Location;

import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.constants.Response;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroException;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;
import com.dradaro.android.nearchat.utils.GoogleLocationUtils;
import com.dradaro.android.nearchat.utils.HttpUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class UpdateUserProfileTask extends DradaroAsyncTask<User, Void, Void> {

	String response = null;
	User user = null;
	Exception exception = null;

	@Override
	protected Void doInBackground(User... params) {
		this.user = new User(params[0]);
		Gson gson = new Gson();
		
		Map<String,String> hashMapParams = new HashMap<String,String>();

		Location loc = GoogleLocationUtils.getLastLocation(activity);
		if (loc != null){
			hashMapParams.put("latitude", loc.getLatitude()+"");
			hashMapParams.put("longitude", loc.getLongitude()+"");
		}

		// Credentials are read here, before the lines below null nick and md5Password on the
		// object that gets serialised.
		hashMapParams.put("nick", user.nick);
		hashMapParams.put("password", user.md5Password);
		// Dates, location, avatar and credentials are blanked so the data JSON holds only the rest
		// of the profile; the User later given to executeOk still has these fields blanked.
		user.date = null;
		user.lastEditDate = 0L;
		user.lastSyncDate = 0L;
		user.location = null;
		user.avatarLocal=null;
		user.avatar=null;
		user.nick=null;
		user.md5Password=null;
		hashMapParams.put("data", gson.toJson(user));
		
		try {
			this.response = HttpUtils.requestData("user/edit", hashMapParams, false, false, activity);
			// A reply that is not an integer throws and is stored like a network error.
			int result = Integer.valueOf(this.response);
			if (result != Response.DONE) {
				exception = new DradaroException(result);
			}
		} catch (Exception e) {
			exception = e;
		}
		
		return null;
	}
	
	public UpdateUserProfileTask(Activity activity, DradaroTaskLauncher launcher) {
		super(activity, launcher, DradaroRequestIDs.REQUEST_UPDATE_PROFILE_USER);
	}

	protected void onPostExecute(Void unused) {
		if (exception==null) {
			launcher.executeOk(user, requestId);
		} else {
			launcher.executeError(exception, requestId);
		}
	}

}
