/*
 * Logs an existing user in by passing the typed nick and password to LoginUserTask on the shared
 * thread pool, with no local checks. The activity is the task's launcher and its layout switcher.
 * The form is locked while the request runs. executeOk toasts and closes the screen. executeError
 * clears the password, shows an offline or failure message and unlocks the form.
 */
package com.dradaro.android.nearchat.login;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.dradaro.android.nearchat.R;
import com.dradaro.android.nearchat.task.LoginUserTask;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroLayoutSwitcher;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;
import com.dradaro.android.nearchat.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;

public class NearChatLoginUserActivity extends Activity implements DradaroTaskLauncher, DradaroLayoutSwitcher{

	private View butLogin;
	private EditText etNick, etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android rejects the window feature.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.act_login_existing_user);

		etNick = (EditText) findViewById(R.id.etNick);
		etPassword = (EditText) findViewById(R.id.etPassword);
		butLogin = findViewById(R.id.butLogin);

		butLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginUserTask task = new LoginUserTask(NearChatLoginUserActivity.this, NearChatLoginUserActivity.this);
				task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR, Utils.getTextFromEditText(etNick), Utils.getTextFromEditText(etPassword));
				// Called after launch but still within this click handler, so the form is locked
				// before either callback, posted to the UI thread, can unlock it.
				setLoadingLayout();
			}
		});
	}

	@Override
	public void executeOk(Object value, Integer requestId) {
		Toast.makeText(this, getString(R.string.login_successful), Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void executeError(Exception e, Integer requestId) {
		// The password is wiped on every failure, network or not, while the nick is kept.
		etPassword.setText("");
		
		// Only a NetworkErrorException gets the offline message; any other failure gets the
		// generic login message.
		if (e instanceof NetworkErrorException){
			Toast.makeText(this, getString(R.string.offline), Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, getString(R.string.login_unsuccessful), Toast.LENGTH_SHORT).show();
		}
		setNormalLayout();
	}

	@Override
	public void setNormalLayout() {
		butLogin.setEnabled(true);
		etNick.setEnabled(true);
		etPassword.setEnabled(true);
		setProgressBarIndeterminateVisibility(Boolean.FALSE);
	}

	@Override
	public void setLoadingLayout() {
		butLogin.setEnabled(false);
		etNick.setEnabled(false);
		etPassword.setEnabled(false);
		setProgressBarIndeterminateVisibility(Boolean.TRUE);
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
