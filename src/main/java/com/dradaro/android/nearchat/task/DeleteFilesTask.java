/*
 * Deletes the locally cached avatar images of a list of users. For each user it asks the AQuery
 * cache for up to three files: the default avatar URL and the square variants at imageWidth and
 * imageWidthBig. It collects every file that exists first and deletes them in a second pass.
 */
package com.dradaro.android.nearchat.task;

import android.app.Activity;

import com.androidquery.AQuery;
import com.bugsense.trace.BugSenseHandler;
import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.bean.UserList;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;
import com.dradaro.android.nearchat.utils.AvatarUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteFilesTask extends DradaroAsyncTask<Void, Void, Void> {
	UserList users = null;
	
	/**
	 * Boxed from the int constructor arguments, so these are never null after construction.
	 */
	Integer imageWidth = null;
	Integer imageWidthBig = null;

	public DeleteFilesTask(Activity activity, DradaroTaskLauncher launcher, UserList users, int imageWidth, int imageWidthBig) {
		super(activity, launcher, DradaroRequestIDs.REQUEST_WAIT);
		this.users = users;
		this.imageWidth = imageWidth;
		this.imageWidthBig = imageWidthBig;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		List<File> filesToDelete = new ArrayList<File>();
		
		AQuery aq = new AQuery(activity);
		for (User user : users) {
			// getCachedFile gives null when nothing is cached for that URL, so only files that
			// exist are collected.
			File avatarFile = aq.getCachedFile(AvatarUtil.getAvatarUrlByNick(user.nick));
			if (avatarFile!=null) {
				filesToDelete.add(avatarFile);
			}
			
			File avatarFileWidth = aq.getCachedFile(AvatarUtil.getAvatarUrlByNick(user.nick, imageWidth, imageWidth));
			if (avatarFileWidth!=null) {
				filesToDelete.add(avatarFileWidth);
			}
			
			File avatarFileWidthBig = aq.getCachedFile(AvatarUtil.getAvatarUrlByNick(user.nick, imageWidthBig, imageWidthBig));
			if (avatarFileWidthBig!=null) {
				filesToDelete.add(avatarFileWidthBig);
			}
		}
		
		for (File file : filesToDelete) {
			if (file!=null) {
				try {
					// The boolean returned by delete is not checked; only exceptions that are
					// thrown reach BugSense.
					file.delete();
				} catch (Exception e) {
					BugSenseHandler.sendException(e);
				}
			}
		}
		
		return null;
	}
}
