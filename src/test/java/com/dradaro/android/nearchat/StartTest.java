/*
 * Checks that a fresh start, with PagerActivity built from the app's own launch intent, hands
 * straight on to LoginActivity.
 */
package com.dradaro.android.nearchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dradaro.android.nearchat.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void freshStartOpensLogin() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		PagerActivity pager = Robolectric.buildActivity(PagerActivity.class, launch).setup().get();

		// getNextStartedActivity takes the oldest intent the activity started; if none was started
		// this gives null and the next line fails with a NullPointerException rather than an
		// assertion.
		Intent next = shadowOf(pager).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
