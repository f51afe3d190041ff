/*
 * Handles push broadcasts whose "message" extra holds JSON, which is parsed into a GCMPushBean.
 * Message pushes from other users are stamped with the local receive time and counted as unread in
 * the saved user preferences. They also set the pager page to restore, start a refresh on the live
 * fragment if none is running, and post a notification while the pager screen is not active.
 * User-update pushes delete that user's cached avatar files in four URL forms and drop the user
 * from GetUserTask's cache. Refreshes start only when the fragment's static instance field is
 * non-null, which holds only while that fragment exists.
 */
package com.dradaro.android.nearchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.androidquery.AQuery;
import com.bugsense.trace.BugSenseHandler;
import com.dradaro.android.nearchat.bean.GCMPushBean;
import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.bean.UserPreferences;
import com.dradaro.android.nearchat.task.GetMessagesNearTask;
import com.dradaro.android.nearchat.task.GetMessagesVenueTask;
import com.dradaro.android.nearchat.task.GetUserTask;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.utils.AvatarUtil;
import com.dradaro.android.nearchat.utils.BarriUtil;
import com.dradaro.android.nearchat.utils.GoogleLocationUtils;
import com.dradaro.android.nearchat.utils.NotificationUtils;
import com.dradaro.android.nearchat.utils.PrefsManager;
import com.google.gson.Gson;

import java.io.File;

/**
 * <p>
 * This class is responsible for showing the user notifications received from
 * GCM
 * </p>
 *
 */
public class GCMReceiver extends BroadcastReceiver{
	/**
	 * Gson is thread-safe, so one shared instance serves every broadcast.
	 */
	private static final Gson GSON = new Gson();
	Context ctx;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		GCMPushBean gcm = GSON.fromJson(message, GCMPushBean.class);
		// "m": near message, "v": venue message, "uup": user update
		if (gcm.type.equals("m") || gcm.type.equals("v")) {
			// Messages sent by the current user are ignored
			if (gcm.from == null || !gcm.from.equals(PrefsManager.loadUser(context).nick)) {
				// The payload's date is replaced with the device clock at the moment of receipt.
				gcm.date = System.currentTimeMillis();
				UserPreferences uPrefs = null;
				try {
					uPrefs = PrefsManager.getUserPreferences(context);
					
					// If reading the preferences fails, the catch skips the unread count and save.
					Location myLastLocation = GoogleLocationUtils.getLastLocation(context);
	
					if (myLastLocation != null) BarriUtil.getDistance(myLastLocation.getLatitude(), myLastLocation.getLongitude(), gcm.latitude, gcm.longitude);
	
					// The count increased here is the number later passed to the notification
					// methods.
					uPrefs.unreadMessageCount++;
					uPrefs.lastPushNotification = gcm;
					PrefsManager.saveUserPreferences(context, uPrefs);
				} catch (Exception e) {}
				
				if (gcm.type.equals("m")) {
					if (MessagesNearFragment.instance != null){
						// Writes pager item 0 under "prefLastViewpagerItem" before the refresh
						// starts.
						setPage(context, 0);
						// The taskRunning check keeps a second fetch from starting while one is
						// already in progress.
						if (!GetMessagesNearTask.taskRunning) {
							GetMessagesNearTask task = new GetMessagesNearTask(MessagesNearFragment.instance.getActivity(), MessagesNearFragment.instance, DradaroRequestIDs.REQUEST_GET_MESSAGES_WITHOUT_SCROLL);
							task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				} 
				
				if (gcm.type.equals("v")) {
					if (MessagesVenueFragment.instance != null) {
						setPage(context, 3);
						// Preferences are read again here instead of reusing uPrefs, and the
						// pushed venue is stored as the selected one before the venue fetch
						// starts.
						UserPreferences up = PrefsManager.getUserPreferences(context);
						up.selectedVenueId = gcm.venueId;
						up.selectedVenueName = gcm.venueName;
						PrefsManager.saveUserPreferences(context, up);
						
						if (!GetMessagesVenueTask.taskRunning) {
							GetMessagesVenueTask task = new GetMessagesVenueTask(MessagesVenueFragment.instance.getActivity(), MessagesVenueFragment.instance, DradaroRequestIDs.REQUEST_GET_MESSAGES_WITHOUT_SCROLL);
							task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
				
				

				// Notifications are posted only while PagerActivity reports its screen as not
				// active.
				if (!PagerActivity.screenActive) {
					
					// The setting is read from freshly loaded preferences; when it is off, the
					// message is counted but no notification is shown.
					if (PrefsManager.getUserPreferences(context).isNotificationNearEnabled) {
						if (gcm.urlImage != null && !gcm.urlImage.equals("")) {
							// With a non-empty image URL the avatar goes through
							// downloadChatNotificationAvatar; otherwise showChatNotification is
							// called with a null image.
							NotificationUtils.downloadChatNotificationAvatar(gcm.urlImage, context, uPrefs.unreadMessageCount);
						} else {
							NotificationUtils.showChatNotification(null, context, uPrefs.unreadMessageCount);
						}
					}
				}
			}
		} else if (gcm.type.equals("uup")) {
			// Borrar de cache los avatares del usuario
			User toRemove = GetUserTask.getFromCache(gcm.from);
			// Pixel size used to build the sized avatar URLs, so the sized cache entries are found
			// as well as the plain ones.
			int avatarSizeInPixels = context.getResources().getDimensionPixelSize(R.dimen.item_avatar);
	    	AQuery aq = new AQuery(context);
	    	// Each deletion has its own try, so one failure does not stop the others. For example,
	    	// if the user is not in GetUserTask's cache and toRemove is null, the nick-based
	    	// deletions still run.
	    	try { File f = aq.getCachedFile(AvatarUtil.getAvatarUrlByBlobKey(toRemove.avatar)); if (f != null) f.delete(); } catch (Exception ex) { BugSenseHandler.sendException(ex); };
	    	try { File f = aq.getCachedFile(AvatarUtil.getAvatarUrlByNick(gcm.from)); if (f != null) f.delete(); } catch (Exception ex) { BugSenseHandler.sendException(ex); };
	    	try { File f = aq.getCachedFile(AvatarUtil.getAvatarUrlByBlobKey(toRemove.avatar, avatarSizeInPixels, avatarSizeInPixels)); if (f != null) f.delete(); } catch (Exception ex) { BugSenseHandler.sendException(ex); };
	    	try { File f = aq.getCachedFile(AvatarUtil.getAvatarUrlByNick(gcm.from, avatarSizeInPixels, avatarSizeInPixels)); if (f != null) f.delete(); } catch (Exception ex) { BugSenseHandler.sendException(ex); };
			// Runs after the file deletions, so later lookups for this nick miss the in-memory
			// cache.
			GetUserTask.removeFromCache(gcm.from);
		} 
		
	}
	
	/**
	 * commit writes synchronously, so the page index is stored before onReceive goes on.
	 */
	public void setPage (Context cx, int i) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cx);
		prefs.edit().putInt("prefLastViewpagerItem", i).commit();
	}
}
