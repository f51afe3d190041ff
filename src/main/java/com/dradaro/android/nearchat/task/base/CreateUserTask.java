/*
 * Registers a new account: doInBackground hashes the password, sends nick, hashed password, email
 * and a check hash to the create-user endpoint, and on a success code saves the user locally.
 * onPostExecute passes a non-null User to executeOk; null means failure, and every failing path
 * sets the exception field that executeError receives.
 */
package com.dradaro.android.nearchat.task.base;

import android.app.Activity;
import android.util.Log;

import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.constants.Response;
import com.dradaro.android.nearchat.utils.HttpUtils;
import com.dradaro.android.nearchat.utils.Md5Util;
import com.dradaro.android.nearchat.utils.PrefsManager;

import java.util.HashMap;
import java.util.Map;

public class CreateUserTask extends DradaroAsyncTask<String, Void, User> {

	String response = null;
	String nick;
	String md5Password;
	String email;
	String md5;
	Exception exception = null;

	public CreateUserTask(Activity activity, DradaroTaskLauncher launcher) {
		super(activity, launcher, DradaroRequestIDs.REQUEST_CREATE_USER);
	}

	@Override
	protected User doInBackground(String... params) {

		this.nick = params[0];
		this.md5Password = Md5Util.encryptMD5WithSafeWord(params[1]);
		this.email = params[2];

		// The check hash covers the nick followed by the already hashed password, not the plain
		// one.
		this.md5 = Md5Util.encryptMD5WithSafeWord(nick + md5Password);

		Map<String, String> urlParams = new HashMap<String, String>();
		urlParams.put("nick", this.nick);
		urlParams.put("password", this.md5Password);
		urlParams.put("mail", this.email);
		urlParams.put("md5", this.md5);

		User user = null;
		Log.i("NearChat - Createuser", nick);
		try {
			response = HttpUtils.requestData(HttpUtils.CREATE_USER_URL, urlParams, HttpUtils.CREATE_USER_METHOD, false, activity);

			// The server answers with a numeric code, 0 meaning success
			int responseCode = Integer.valueOf(response);
			// A non-numeric body makes Integer.valueOf throw, so it reaches the catch below just
			// like a network failure.
			if (responseCode == Response.DONE) {
				Log.i("NearChat - CreateUser", response);
				user = new User();
				user.nick = this.nick;
				user.md5Password = this.md5Password;

				PrefsManager.saveUser(activity, user);
			} else {
				// Any other code becomes a DradaroException whose errorCode holds that number.
				this.exception = new DradaroException(responseCode);
			}

		} catch (Exception e) {
			Log.i("NearChat - CreateUser", e.toString());
			this.exception = e;
		}

		return user;
	}

	@Override
	protected void onPostExecute(User user) {
		if (user != null) {
			launcher.executeOk(user, requestId);
		} else {
			launcher.executeError(this.exception, requestId);
		}
	}
}
