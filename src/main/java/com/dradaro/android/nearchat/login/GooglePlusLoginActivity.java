/*
 * Signs the user in through the server, creating the user there first when it is unknown, with an
 * indeterminate spinner shown in the title meanwhile. onCreate reads the first Google account,
 * keeps its name in accountName and starts a LoginUserTask. That task and the CreateUserTask
 * started later both report back through executeOk and executeError. Success from either one
 * toasts and closes the screen, an unknown-user error on the check-user request turns into a
 * creation attempt, and any other failure toasts and closes.
 */
package com.dradaro.android.nearchat.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.dradaro.android.nearchat.R;
import com.dradaro.android.nearchat.constants.Response;
import com.dradaro.android.nearchat.task.CreateUserTask;
import com.dradaro.android.nearchat.task.LoginUserTask;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroException;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Signs in with the Google account on the device: the nick is the account name before '@', and
 * the account name is both password and mail. An unknown nick is created on the server first.
 */
public class GooglePlusLoginActivity extends Activity implements DradaroTaskLauncher {

	private String accountName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is added, so this stays right after
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(Boolean.TRUE);

		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		if (accounts.length == 0) {
			// With no account the exception is null, which is no DradaroException, so executeError
			// goes straight to the failure toast.
			executeError(null, DradaroRequestIDs.REQUEST_CHECK_USER);
		} else {
			accountName = accounts[0].name;
			LoginUserTask task = new LoginUserTask(this, this);
			task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR, getNick(), accountName);
		}
	}

	private String getNick() {
		return accountName.split("@")[0];
	}

	@Override
	public void executeOk(Object value, Integer requestId) {
		Toast.makeText(this, getString(R.string.login_successful), Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void executeError(Exception e, Integer requestId) {
		if (requestId.equals(DradaroRequestIDs.REQUEST_CHECK_USER) && e instanceof DradaroException
				&& ((DradaroException) e).errorCode == Response.ERROR_UNKNOWN_USER) {
			// First sign-in with this account: create its user
			CreateUserTask task = new CreateUserTask(this, this);
			task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR, getNick(), accountName, accountName);
		} else {
			Toast.makeText(this, getString(R.string.login_unsuccessful), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
