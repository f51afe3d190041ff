/*
 * Base for the app's background tasks: it keeps the activity they work for, the launcher they
 * report to, the request id that tags the report, and a slot for a caught exception.
 */
package com.dradaro.android.nearchat.task.base;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * An AsyncTask that reports back to its launcher, tagged with the request id it was started for.
 */
public abstract class DradaroAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	protected Activity activity = null;
	protected DradaroTaskLauncher launcher = null;
	protected Integer requestId = null;
	protected Exception exception = null;

	public DradaroAsyncTask(Activity activity, DradaroTaskLauncher launcher, Integer requestId) {
		this.activity = activity;
		this.launcher = launcher;
		this.requestId = requestId;
	}
}
