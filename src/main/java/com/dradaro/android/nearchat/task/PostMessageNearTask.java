/*
 * Sends one queued chat message to the server, tagged with the device's position, and keeps the
 * local OutBox in step with the result. doInBackground builds the request from the saved user, the
 * last location, and the text and place passed as params[0] and params[1]. A DONE reply removes
 * the message from the OutBox; anything else flags it as failed. onPostExecute reports the same
 * ChatMessage back to the launcher on either path.
 */
package com.dradaro.android.nearchat.task;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import com.dradaro.android.nearchat.bean.ChatMessage;
import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.constants.Response;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroException;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;
import com.dradaro.android.nearchat.utils.GoogleLocationUtils;
import com.dradaro.android.nearchat.utils.HttpUtils;
import com.dradaro.android.nearchat.utils.Md5Util;
import com.dradaro.android.nearchat.utils.OutBox;
import com.dradaro.android.nearchat.utils.PrefsManager;

import java.util.HashMap;
import java.util.Map;

public class PostMessageNearTask extends DradaroAsyncTask<String, Void, Void> {
	ChatMessage chatMessage = null;
	
	
	public PostMessageNearTask(Activity activity, DradaroTaskLauncher launcher, ChatMessage chatMessage) {
		super(activity, launcher, DradaroRequestIDs.REQUEST_POST_MESSAGE);
		this.chatMessage = chatMessage;
	}

	@Override
	protected Void doInBackground(String... params) {
		
		try {
			User user = PrefsManager.loadUser(activity);
			Location loc = GoogleLocationUtils.getLastLocation(activity);
			// Latitude and longitude are added as numbers before the string join, so a position of
			// 40.0, -3.5 contributes "36.5", followed by nick, password hash and text. A null
			// location or user throws here and lands in the catch, which flags the message.
			String md5 = Md5Util.encryptMD5WithSafeWord((loc.getLatitude()+loc.getLongitude())+user.nick+user.md5Password+params[0]);
			Map<String,String> hashMapParams = new HashMap<String,String>();
			hashMapParams.put("latitude", loc.getLatitude()+"");
			hashMapParams.put("longitude", loc.getLongitude()+"");
			hashMapParams.put("nick", user.nick);
			hashMapParams.put("password", user.md5Password);
			hashMapParams.put("message", params[0]);
			hashMapParams.put("location", params[1]); //(place)
			hashMapParams.put("md5", md5);
		
			// The push registration id is optional and is sent only when one exists.
			String gcmRegisterId = GCMRegisterTask.getRegisterId(activity);
			if (gcmRegisterId != null) {
				hashMapParams.put("gcmregisterid", gcmRegisterId);
			}
		
			String response = HttpUtils.requestData("chat/put", hashMapParams, false, activity);
			Log.i("Postmessage", response);
			// A non-numeric reply throws NumberFormatException and is handled by the catch like a
			// network failure.
			if (new Integer(response).equals(Response.DONE)) { //Message Sent
				OutBox.removeChatMessage(activity, chatMessage);
			} else { //Server rejected the message
				OutBox.failFlagChatMessage(activity, chatMessage);
				this.exception = new DradaroException(Integer.valueOf(response));
			}
		} catch (Exception e) {
			Log.e("ERROR", "PostMessageTask", e);
			this.exception = e;
			if (activity != null && chatMessage != null) { 
				OutBox.failFlagChatMessage(activity, chatMessage);
			}
		}
		
		return null;
	}

	protected void onPostExecute(Void unused) {
		if (this.exception == null) {
			launcher.executeOk(chatMessage, requestId);
		} else {
			// Every failure is wrapped so the launcher can read the failed message from fe.value.
			DradaroException fe = new DradaroException(this.exception);
			fe.value = chatMessage;
			launcher.executeError(fe, requestId);
		}
	}

}
