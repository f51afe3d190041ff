/*
 * Acts as a repeating timer: it sleeps millisToWait, then publishes progress, which calls
 * launcher.executeOk on the UI thread. It repeats until stop() is called or
 * PagerActivity.screenActive turns false.
 */
package com.dradaro.android.nearchat.task;

import android.app.Activity;

import com.dradaro.android.nearchat.PagerActivity;
import com.dradaro.android.nearchat.bean.ChatMessageList;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;

public class WaitTask extends DradaroAsyncTask<Void, Void, ChatMessageList> {
	private Long millisToWait = null;
	/**
	 * The field is volatile so a stop() called from the UI thread is seen by the background loop.
	 */
	private volatile boolean run = true;

	public WaitTask(Activity activity, DradaroTaskLauncher launcher, long millis) {
		super(activity, launcher, DradaroRequestIDs.REQUEST_WAIT);
		millisToWait = millis;
	}

	public void stop() {
		run = false;
	}

	@Override
	protected ChatMessageList doInBackground(Void... unused) {
		while (run && PagerActivity.screenActive) {
			try {
				Thread.sleep(millisToWait);
				publishProgress();
			} catch (Exception e) {
			}
		}
		return null;
	}
	
    @Override
    protected void onProgressUpdate(Void... unused) {
    	// screenActive is checked again because it may have changed while the loop slept.
    	if (PagerActivity.screenActive) {
    		super.onProgressUpdate(unused);
    		launcher.executeOk(null, requestId);
    	}
    }
}
