/*
 * Uploads a profile picture for the saved user to user/putAvatar, sized from the profile_photo
 * resource. onPreExecute raises the static taskLaunched and taskRunning flags and calls
 * PagerActivity.gestionarLoading. doInBackground decodes and sends the image. onPostExecute lowers
 * taskRunning, calls gestionarLoading again, and reports either success with a null result or the
 * stored exception.
 */
package com.dradaro.android.nearchat.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;

import com.dradaro.android.nearchat.PagerActivity;
import com.dradaro.android.nearchat.R;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;
import com.dradaro.android.nearchat.utils.BitmapUtil;
import com.dradaro.android.nearchat.utils.GoogleLocationUtils;
import com.dradaro.android.nearchat.utils.HttpUtils;
import com.dradaro.android.nearchat.utils.Md5Util;
import com.dradaro.android.nearchat.utils.PrefsManager;

public class UploadAvatarTask extends DradaroAsyncTask<Uri, Void, Boolean> {

	public static boolean taskLaunched = false;
	public static boolean taskRunning = false;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		UploadAvatarTask.taskLaunched = true;
		UploadAvatarTask.taskRunning = true;
		PagerActivity.gestionarLoading(activity);
	}

	@Override
	protected Boolean doInBackground(Uri... params) {

		Boolean ok = false;

		try {
			String nick = PrefsManager.loadUser(activity).nick;
			String md5Password = PrefsManager.loadUser(activity).md5Password;
			// The checksum is the hash of nick followed by the password hash; if no user is saved,
			// this throws and the task reports that exception.
			String md5 = Md5Util.encryptMD5WithSafeWord(nick.concat(md5Password));

			String latitude = null;
			String longitude = null;

			Location loc = GoogleLocationUtils.getLastLocation(activity);
			if (loc != null) {
				latitude = loc.getLatitude()+"";
				longitude = loc.getLongitude()+"";
			}

			// With no Uri array the upload is made with a null bitmap; an empty array throws on
			// params[0] and is reported as an error.
			if (params != null) {
				// The same resource value is used for width and height, so the decode is sampled
				// toward a square of that many pixels.
				int AVATAR_SIZE_PX = activity.getResources().getInteger(R.integer.profile_photo);
				Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromUri(activity, params[0], AVATAR_SIZE_PX, AVATAR_SIZE_PX);
				HttpUtils.uploadAvatar("user/putAvatar", nick, md5Password, md5, bitmap, activity, latitude, longitude);
			} else {
				HttpUtils.uploadAvatar("user/putAvatar", nick, md5Password, md5, null, activity, latitude, longitude);
			}
			// ok is returned, but onPostExecute decides success from exception alone.
			ok = true;
		} catch (Exception e) {
			this.exception = e;
		}
		return ok;
	}

	public UploadAvatarTask(Activity activity, DradaroTaskLauncher launcher) {
		super(activity, launcher, DradaroRequestIDs.REQUEST_UPLOAD_USER_PICTURE);
	}

	protected void onPostExecute(Boolean ok) {
		UploadAvatarTask.taskRunning = false;
		PagerActivity.gestionarLoading(activity);

		if (this.exception == null) {
			launcher.executeOk(null, requestId);
		} else {
			launcher.executeError(this.exception, requestId);
		}
	}

}
