/*
 * Tests the account flows through their real activities: registering, logging in with a nick and
 * password, Google sign-in from a device account, and signing out. Each helper fills a form and
 * clicks its button. The test then waits until the activity either finishes or enables its button
 * again, which is how success and failure end here, and checks the latest toast and the user saved
 * in preferences.
 */
package com.dradaro.android.nearchat.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dradaro.android.nearchat.AppTestBase;
import com.dradaro.android.nearchat.PagerActivity;
import com.dradaro.android.nearchat.R;
import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.utils.Md5Util;
import com.dradaro.android.nearchat.utils.PrefsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	/**
	 * Clicks save without waiting; for forms that should be refused, callers assert the toast at
	 * once, so those checks count on validation running before any request starts.
	 */
	private NearChatCreateUserActivity register(String nick, String password, String mail) {
		NearChatCreateUserActivity form = Robolectric.setupActivity(NearChatCreateUserActivity.class);
		((EditText) form.findViewById(R.id.etNick)).setText(nick);
		((EditText) form.findViewById(R.id.etPassword)).setText(password);
		((EditText) form.findViewById(R.id.etMail)).setText(mail);
		form.findViewById(R.id.butSave).performClick();
		return form;
	}

	private void assertToast(int text) {
		// ShadowToast keeps every toast of the test, and this reads only the last one shown.
		assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerCreatesTheUserAndRefusesBadForms() throws Exception {
		final NearChatCreateUserActivity form = register("rita", "secret", "rita@example.com");
		// Finishing the form is the sign that the server accepted the new user.
		waitUntil(() -> form.isFinishing());
		assertToast(R.string.create_user_successful);
		User saved = PrefsManager.loadUser(app);
		assertEquals("rita", saved.nick);
		// The saved password is the safe-word MD5 of the typed one, not the text as typed.
		assertEquals(Md5Util.encryptMD5WithSafeWord("secret"), saved.md5Password);

		register("", "secret", "");
		assertToast(R.string.create_user_missing_parameters);
		register("rosa", "", "");
		assertToast(R.string.create_user_missing_parameters);
		// A mail without a top-level domain is rejected as malformed before anything is sent.
		register("rosa", "secret", "rosa@nowhere");
		assertToast(R.string.bad_email_formation);

		// Reuses rita's nick with an empty mail, so the nick clash is the only reason left to
		// refuse; the form stays open and its button is enabled again.
		final NearChatCreateUserActivity taken = register("rita", "other", "");
		waitUntil(() -> taken.findViewById(R.id.butSave).isEnabled());
		assertToast(R.string.create_user_existing_user);
		assertTrue(!taken.isFinishing());
	}

	private NearChatLoginUserActivity logIn(String nick, String password) throws Exception {
		final NearChatLoginUserActivity form = Robolectric.setupActivity(NearChatLoginUserActivity.class);
		((EditText) form.findViewById(R.id.etNick)).setText(nick);
		((EditText) form.findViewById(R.id.etPassword)).setText(password);
		form.findViewById(R.id.butLogin).performClick();
		// Returns on either outcome: finishing means the login was accepted, and an enabled button
		// again means it was refused.
		waitUntil(() -> form.isFinishing() || form.findViewById(R.id.butLogin).isEnabled());
		return form;
	}

	@Test
	public void logInBringsTheUserBackAndRefusesAWrongPassword() throws Exception {
		final NearChatCreateUserActivity created = register("lola", "pass1", "lola@example.com");
		waitUntil(() -> created.isFinishing());
		// Logging out first means the null check after the wrong password shows that the failed
		// login saved nothing, and not just that the registration left no user behind.
		PrefsManager.logoutUser(app);

		NearChatLoginUserActivity wrong = logIn("lola", "nope");
		assertToast(R.string.login_unsuccessful);
		// A refused login clears the password field.
		assertEquals("", text(wrong, R.id.etPassword));
		assertNull(PrefsManager.loadUser(app));

		assertTrue(logIn("lola", "pass1").isFinishing());
		assertToast(R.string.login_successful);
		User saved = PrefsManager.loadUser(app);
		assertEquals("lola", saved.nick);
		// The mail was only given at registration, so seeing it here means a successful login
		// fetches the stored profile and does more than check the password.
		assertEquals("lola@example.com", saved.email);
		assertEquals(Md5Util.encryptMD5WithSafeWord("pass1"), saved.md5Password);
	}

	/**
	 * Robolectric records the started intent without starting the activity, so the helper builds
	 * GooglePlusLoginActivity from that intent and waits until it finishes.
	 */
	private Activity googleSignIn() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.google_plus_sign_in_button).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(GooglePlusLoginActivity.class.getName(), next.getComponent().getClassName());
		final Activity google = Robolectric.buildActivity(GooglePlusLoginActivity.class, next).setup().get();
		waitUntil(() -> google.isFinishing());
		return google;
	}

	@Test
	public void googleSignInCreatesTheUserFirstAndLogsInAfter() throws Exception {
		// Adds a com.google device account; the part of the address before the @ becomes the nick.
		shadowOf(AccountManager.get(app)).addAccount(new Account("gina.g@gmail.com", "com.google"));

		googleSignIn();
		assertToast(R.string.login_successful);
		User created = PrefsManager.loadUser(app);
		assertEquals("gina.g", created.nick);
		// The first sign-in creates the user and saves it without an email; the second, after
		// logout, logs in and gets the address back, with the MD5 of the address as the password.
		assertNull(created.email);

		PrefsManager.logoutUser(app);
		googleSignIn();
		assertToast(R.string.login_successful);
		User loggedIn = PrefsManager.loadUser(app);
		assertEquals("gina.g", loggedIn.nick);
		assertEquals("gina.g@gmail.com", loggedIn.email);
		assertEquals(Md5Util.encryptMD5WithSafeWord("gina.g@gmail.com"), loggedIn.md5Password);
	}

	@Test
	public void googleSignInWithoutAnAccountFails() throws Exception {
		googleSignIn();
		assertToast(R.string.login_unsuccessful);
		// With no Google account on the device the sign-in fails and nothing is saved.
		assertNull(PrefsManager.loadUser(app));
	}

	@Test
	public void signOutForgetsTheUserAndOpensLogin() {
		// A saved user lets the pager open without sending the user to login, which the null check
		// right after the setup confirms.
		PrefsManager.saveUser(app, new User("sam", Md5Util.encryptMD5WithSafeWord("pw")));
		PagerActivity pager = Robolectric.buildActivity(PagerActivity.class).setup().get();
		assertNull(shadowOf(pager).getNextStartedActivity());

		pager.findViewById(R.id.sign_out).performClick();
		assertNull(PrefsManager.loadUser(app));
		assertEquals(LoginActivity.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
	}
}
