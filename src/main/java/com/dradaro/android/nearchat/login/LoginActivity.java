/*
 * Shows the entry screen offering three routes: Google+ sign-in, creating an account, or logging
 * in as an existing user. A click starts the matching activity while this one stays underneath.
 * Each time it resumes, it checks PrefsManager for a stored user and closes itself when one
 * exists.
 */
package com.dradaro.android.nearchat.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.dradaro.android.nearchat.BaseActivity;
import com.dradaro.android.nearchat.R;
import com.dradaro.android.nearchat.utils.PrefsManager;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private ActionBar actionBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login);

        findViewById(R.id.google_plus_sign_in_button).setOnClickListener(this);
        findViewById(R.id.butSingIn).setOnClickListener(this);
        findViewById(R.id.butExistingUser).setOnClickListener(this);
        
        actionBar= getSupportActionBar();
        // Home and up are switched off, so the action bar offers no navigation out of this screen.
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//Check if the user is already logged in...
		if (PrefsManager.loadUser(this) != null){
			// onResume also runs on return from a launched screen, so a user stored by then closes
			// this screen too.
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.google_plus_sign_in_button) {
			startActivity(new Intent(this, GooglePlusLoginActivity.class));
		} else if (v.getId() == R.id.butSingIn) {
			startActivity(new Intent(this, NearChatCreateUserActivity.class));
		} else if (v.getId() == R.id.butExistingUser) {
			startActivity(new Intent(this, NearChatLoginUserActivity.class));
		} 
	}

}
