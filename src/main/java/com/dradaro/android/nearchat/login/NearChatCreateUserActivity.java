/*
 * Collects a nick, a password and an optional email, checks them locally, then registers the
 * account through CreateUserTask on the shared thread pool. The activity is both the task's
 * launcher and its layout switcher. A valid click switches to the loading layout. The task then
 * reports back through executeOk, which toasts and closes the screen, or executeError, which
 * restores the form and picks a message by error type. isEmailValid is static and needs no
 * instance.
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
import com.dradaro.android.nearchat.constants.Response;
import com.dradaro.android.nearchat.task.CreateUserTask;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroException;
import com.dradaro.android.nearchat.task.base.DradaroLayoutSwitcher;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;
import com.dradaro.android.nearchat.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NearChatCreateUserActivity extends Activity implements DradaroTaskLauncher, DradaroLayoutSwitcher{
	
	private View butSave;
	private EditText etNick, etPassword, etMail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.act_login_nearchat);

		// Binds the fields before the listener below dereferences butSave.
		setUpViews();
		
        butSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String nick = Utils.getTextFromEditText(etNick), 
							password = Utils.getTextFromEditText(etPassword),
							email = Utils.getTextFromEditText(etMail);
				
				//Validating data
				if ((nick == null || nick.equals("")) || (password == null || password.equals(""))){
					Toast.makeText(getApplicationContext(), R.string.create_user_missing_parameters, Toast.LENGTH_SHORT).show();
				} else if ((email != null && !email.equals("")) && !isEmailValid(email)){
					Toast.makeText(getApplicationContext(), R.string.bad_email_formation, Toast.LENGTH_SHORT).show();
				}else{
					// Locking the form before launch stops a second submit while the first request
					// runs.
					setLoadingLayout();
					CreateUserTask task = new CreateUserTask(NearChatCreateUserActivity.this, NearChatCreateUserActivity.this);
					// Order is nick, password, email; a blank email is sent exactly as read from
					// the field.
					task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR, new String[]{nick, password, email});
				}
			}
		});
	}
	
	private void setUpViews(){
		etNick = (EditText) findViewById(R.id.etNick);
		etPassword = (EditText) findViewById(R.id.etPassword);
		butSave = findViewById(R.id.butSave);
		etMail = (EditText) findViewById(R.id.etMail);
	}

	@Override
	public void executeOk(Object value, Integer requestId) {
		Toast.makeText(this, getString(R.string.create_user_successful), Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void executeError(Exception e, Integer requestId) {
		// Restored first, so every error branch leaves the form editable for a retry.
		setNormalLayout();
		
		if (e instanceof DradaroException){
			DradaroException fre = (DradaroException) e;
			// Only a taken nick gets its own message; every other code, ERROR_EMAIL_EXISTING
			// included, gets the generic one.
			if (fre.errorCode == Response.ERROR_NICK_EXISTING){
				Toast.makeText(this, getString(R.string.create_user_existing_user), Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(this, getString(R.string.create_user_unknown), Toast.LENGTH_LONG).show();
			}
		}else if (e instanceof NetworkErrorException){
			Toast.makeText(this, getString(R.string.offline), Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, getString(R.string.create_user_unknown), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Validate email, returning true if the argument is a valid email address
	 */
	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		if (email != null && !email.equals("")){
			CharSequence inputStr = email;

			Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(inputStr);
			if (matcher.matches()) {
				isValid = true;
			}
		}

		return isValid;
	}

	@Override
	public void setNormalLayout() {
		// Mirrors setLoadingLayout; both must toggle the same four views and the title-bar
		// spinner.
		butSave.setEnabled(true);
		etNick.setEnabled(true);
		etPassword.setEnabled(true);
		etMail.setEnabled(true);
		setProgressBarIndeterminateVisibility(Boolean.FALSE);
	}

	@Override
	public void setLoadingLayout() {
		butSave.setEnabled(false);
		etNick.setEnabled(false);
		etPassword.setEnabled(false);
		etMail.setEnabled(false);
		setProgressBarIndeterminateVisibility(Boolean.TRUE);
	}
	
	 @Override
     protected void onStart() {
         super.onStart();
         // Paired with activityStop in onStop, so analytics tracks when this screen is visible.
         EasyTracker.getInstance().activityStart(this);
     }
	 
	 @Override
     protected void onStop() {
         super.onStop();
         EasyTracker.getInstance().activityStop(this);
     }
}
