/*
 * Fetches chat messages for the "near" room, sending the last known location plus the nick and GCM
 * id when they are available. It stores the date of the last message returned in the user
 * preferences. It then merges the messages still waiting in the outbox and sorts the combined
 * list. The static flags let other code see whether a fetch has been started and whether one is in
 * flight: onPreExecute sets both, and onPostExecute clears only taskRunning.
 */
package com.dradaro.android.nearchat.task;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import com.dradaro.android.nearchat.PagerActivity;
import com.dradaro.android.nearchat.bean.ChatMessage;
import com.dradaro.android.nearchat.bean.ChatMessageList;
import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.bean.UserPreferences;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;
import com.dradaro.android.nearchat.utils.GoogleLocationUtils;
import com.dradaro.android.nearchat.utils.HttpUtils;
import com.dradaro.android.nearchat.utils.OutBox;
import com.dradaro.android.nearchat.utils.PrefsManager;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GetMessagesNearTask extends DradaroAsyncTask<Void, Void, ChatMessageList> {
	
	/**
	 * Static, so they describe every instance of this task at once; nothing here resets
	 * taskLaunched.
	 */
	public static boolean taskLaunched = false;
	public static boolean taskRunning = false;
	
	public GetMessagesNearTask(Activity activity, DradaroTaskLauncher launcher, int requestId) {
		super(activity, launcher, requestId);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		taskLaunched = true;
		taskRunning = true;
		PagerActivity.gestionarLoading(activity);
	}
	
	@Override 
	protected ChatMessageList doInBackground(Void... params) {
		ChatMessageList resultList = null;
		
		Map<String, String> hashMapParams = new HashMap<String, String>();
		Location location = GoogleLocationUtils.getLastLocation(activity);
		if (location!=null) {
			// Coordinates are sent as decimal strings built by concatenation.
			hashMapParams.put("latitude", ""+location.getLatitude());
			hashMapParams.put("longitude", ""+location.getLongitude());
			User user = PrefsManager.loadUser(activity);
			// nick and gcmregisterid are optional; the request is sent with or without them.
			if (user!=null) {
				hashMapParams.put("nick", user.nick);
			}
			String gcmId = GCMRegisterTask.getRegisterId(activity);
			if (gcmId!=null) {
				hashMapParams.put("gcmregisterid", gcmId);
			}
			
			try {
				String jsonResponse = HttpUtils.requestData("chat/get", hashMapParams, true, activity);
				resultList = new Gson().fromJson(jsonResponse, ChatMessageList.class);
				if (!(resultList==null || resultList.isEmpty())) {
					// The last element of the server's list is taken as the newest, and its date
					// becomes lastMessageDate.
					ChatMessage lastMessage = resultList.get(resultList.size()-1);
					UserPreferences userPrefs = PrefsManager.getUserPreferences(activity);
					userPrefs.lastMessageDate = lastMessage.date;
					PrefsManager.saveUserPreferences(activity,userPrefs);
				}
				
				// Messages still waiting to be sent in the near room
				OutBox off = OutBox.getOutBoxRoom(activity, "roomIdNear");
				if (off!=null && !off.isEmpty()) {
					// A null parse result, for example from an empty body, is replaced so that
					// pending outbox messages are still returned.
					if (resultList==null) resultList = new ChatMessageList();
					resultList.addAll(off);
					// Sorting uses ChatMessage's natural ordering, which places outbox messages
					// among the server's messages.
					Collections.sort(resultList);
				}
			} catch (Exception e) {
				Log.e("ERROR", "getMessagesTask",  e);
				exception = e;
				// Any failure discards the list, so the launcher never receives a partial result.
				resultList = null;
			}
		} else {
			exception = new Exception("Location was null");
		}
		
		return resultList;
	}
	
	@Override 
	protected void onPostExecute(ChatMessageList result) {
		taskRunning = false;
		// A result can still be null with no exception, for example when the body is empty and the
		// outbox holds nothing.
		if (launcher!=null) {
			if (exception==null) {
				launcher.executeOk(result, requestId);
			} else {
				launcher.executeError(exception, requestId);
			}
		}
	}
   
}
