/*
 * Checks a nick and password against the server and, when they are accepted, stores the user
 * locally through PrefsManager. doInBackground hashes the password, sends user/check and, on
 * Response.DONE, fetches the full profile with user/get. onPostExecute passes either the response
 * or the recorded exception to the launcher.
 */
package com.dradaro.android.nearchat.task;

import android.app.Activity;
import android.util.Log;

import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.constants.Response;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroException;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;
import com.dradaro.android.nearchat.utils.HttpUtils;
import com.dradaro.android.nearchat.utils.Md5Util;
import com.dradaro.android.nearchat.utils.PrefsManager;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class LoginUserTask extends DradaroAsyncTask<String, Void, String> {

	Exception exception = null;
	String md5;
	String md5Password;
	String nick;
	
	public LoginUserTask(Activity activity, DradaroTaskLauncher launcher) {
		super(activity, launcher, DradaroRequestIDs.REQUEST_CHECK_USER);
	}

	@Override
	protected String doInBackground(String... params) {
		nick = params[0];
		// The password is hashed once, then nick plus that hash is hashed again to form the md5
		// check value; this request carries only the hashed password, never the plain one.
		md5Password = Md5Util.encryptMD5WithSafeWord(params[1]);
		md5 = Md5Util.encryptMD5WithSafeWord(nick+md5Password);
		Map<String,String> hashMapParams = new HashMap<String,String>();	
		hashMapParams.put("nick", nick);
		hashMapParams.put("password", md5Password);
		hashMapParams.put("md5", md5);
		Log.i("NearChat - CheckUser", String.valueOf(nick));
		
		String response = null;
		try {
			response = HttpUtils.requestData("user/check", hashMapParams, true, false, activity);
			Log.i("NearChat - CheckUser", response);
			try {
				// The check reply must be a bare integer code; anything else ends in the
				// NumberFormatException branch.
				int result = Integer.valueOf(response);
				if (result == Response.DONE) {
					//Existing user ok:0
					try {
						hashMapParams.clear();
						hashMapParams.put("nick", nick);
						// response is overwritten here, so on success the launcher receives the
						// user/get body if that call returned, and the check code otherwise.
						response = HttpUtils.requestData("user/get", hashMapParams, true, false, activity);
						Log.i("NearChat - GetUser", response);
						Gson gson = new Gson();
						User user = gson.fromJson(response, User.class);
						// The hash computed above is copied onto the parsed user before saving, so
						// the stored user holds it whether it came from the server or was built
						// locally.
						user.md5Password = md5Password;
						PrefsManager.saveUser(activity, user);
					} catch (Exception e) {
						//Server user unavailable: store a local one
						User user = new User(nick, md5Password);
						PrefsManager.saveUser(activity, user);
					}
				} else {
					exception = new DradaroException(Integer.valueOf(response));
				}
			} catch (NumberFormatException e) {
				exception = e;
			}
		} catch (Exception e) {
			Log.e("NearChat - CreateUser", e.toString());
			exception = e;
			// A failed request leaves response null for onPostExecute.
			response = null;
		}
		return response;
	}

	protected void onPostExecute(String response) {
		if (exception == null) {
			launcher.executeOk(response, requestId);
		} else {
			launcher.executeError(exception, requestId);
		}
	}
}
