/*
 * Registers a new account on the server in the background and, when the server accepts it, stores
 * the new user locally before reporting to the launcher. doInBackground hashes the password and
 * builds the form parameters. It reads the server's reply as an integer status code and leaves
 * either a User or an exception in the task's fields. onPostExecute then calls executeOk or
 * executeError, depending on whether a User was produced.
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

import java.util.HashMap;
import java.util.Map;

public class CreateUserTask extends DradaroAsyncTask<String, Void, User> {
	String response = null;
	/**
	 * Set only on failure; onPostExecute forwards it whenever no user came back.
	 */
	Exception exception = null;
	String md5Password;
	String md5;
	String nick;
	String email;
	
	public CreateUserTask(Activity activity, DradaroTaskLauncher launcher) {
		super(activity, launcher, DradaroRequestIDs.REQUEST_CREATE_USER);
	}
	
	@Override
	protected User doInBackground(String... params) {
		nick = params[0];
		// Expects nick, plain password and email in that order. The plain password is replaced by
		// its salted MD5 before it is sent or stored.
		md5Password = Md5Util.encryptMD5WithSafeWord(params[1]);
		email = params[2];
		// Built from the nick plus the already hashed password, not the plain one.
		md5 = Md5Util.encryptMD5WithSafeWord(nick+md5Password);
		
		Map<String, String> hashMapParams = new HashMap<String, String>();
		hashMapParams.put("nick", nick);
		hashMapParams.put("password", md5Password);
		hashMapParams.put("mail", email);
		hashMapParams.put("md5", md5);
		Log.i("NearChat - Createuser", nick);
		
		User user = null;
		try {
			response = HttpUtils.requestData("user/new", hashMapParams, true, false, activity);
			// A non-numeric reply throws NumberFormatException, which the catch below turns into
			// an error result.
			int resposta = Integer.valueOf(response);
			if (resposta==Response.DONE) {
				Log.i("NearChat - CreateUser", response);
				
				user = new User();
				user.nick = nick;
				user.md5Password = md5Password;
				
				// Saved before returning, so later tasks can read it back through
				// PrefsManager.loadUser.
				PrefsManager.saveUser(activity, user);
			} else {
				// Any status other than Response.DONE is wrapped, so the launcher receives the
				// server's code.
				exception = new DradaroException(resposta);
			}
		} catch (Exception e) {
			Log.i("NearChat - CreateUser", e.toString());
			exception = e;
		}
		return user;
	}
	
	@Override
	protected void onPostExecute(User user) {
		if (user!=null) {
			launcher.executeOk(user, requestId);
		} else {
			launcher.executeError(exception, requestId);
		}
	}
	
}
