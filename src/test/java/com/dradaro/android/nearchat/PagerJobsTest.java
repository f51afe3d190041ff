/*
 * Checks the pager's background jobs: GCM registration, pushes while the screen is away, venue and
 * profile-update pushes, timed and connectivity refreshes, drawer preferences that survive a
 * restart, and paging on reopen and back. Pushes arrive as broadcasts through the app's receiver.
 * Each one is followed by a single pass of the main looper, so its handling is done before the
 * assertions run.
 */
package com.dradaro.android.nearchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.dradaro.android.nearchat.bean.GCMPushBean;
import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.bean.UserPreferences;
import com.dradaro.android.nearchat.server.NearChatServer;
import com.dradaro.android.nearchat.task.GCMRegisterTask;
import com.dradaro.android.nearchat.task.GetMessagesNearTask;
import com.dradaro.android.nearchat.task.GetMessagesVenueTask;
import com.dradaro.android.nearchat.task.GetUserTask;
import com.dradaro.android.nearchat.task.WaitTask;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.utils.PrefsManager;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PagerJobsTest extends AppTestBase {

	/**
	 * A push as the GCM service hands it over: a broadcast with the payload's JSON in "message".
	 */
	private void push(String type, String from, String venueId, String venueName) throws Exception {
		// Every push comes from the same fixed position, 41.39, 2.17.
		GCMPushBean bean = new GCMPushBean();
		bean.type = type;
		bean.from = from;
		bean.latitude = 41.39;
		bean.longitude = 2.17;
		bean.venueId = venueId;
		bean.venueName = venueName;
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", new Gson().toJson(bean)));
		waitUntil(() -> true);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void theRegistrationIdIsStoredAndSentWithChatRequests() throws Exception {
		signIn("gil", "pw");
		Robolectric.buildActivity(PagerActivity.class).setup();
		waitUntil(() -> GCMRegisterTask.getRegisterId(app) != null);
		// The registration id handed out here starts with the configured sender id.
		assertTrue(GCMRegisterTask.getRegisterId(app).startsWith(app.getString(R.string.gcm_sender_id)));

		locate(41.3870, 2.1700, "Carrer Gran 1", "Barcelona");
		waitUntil(() -> MessagesNearFragment.messageAdapter != null && !GetMessagesNearTask.taskRunning);
		// Loading the near chat passes the id on to the server, which now holds it for this nick.
		assertEquals(GCMRegisterTask.getRegisterId(app), NearChatServer.registrationIdOf("gil"));
	}

	@Test
	public void aNearPushWhileAwayCountsAndNotifiesAsThePreferencesSay() throws Exception {
		signIn("hana", "pw");
		pagerAt(35.68, 139.69);
		// Pausing the pager makes the pushes below arrive as if the screen were in the background.
		PagerActivity.instance.onPause();
		UserPreferences prefs = PrefsManager.getUserPreferences(app);
		prefs.isNotificationSoundEnabled = false;
		prefs.isNotificationVibrationEnabled = false;
		PrefsManager.saveUserPreferences(app, prefs);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

		// After the first push the unread count is 1, and the notification has no sound and no
		// vibration, as saved.
		push("m", "bob", null, null);
		assertEquals(1, PrefsManager.getUserPreferences(app).unreadMessageCount.intValue());
		Notification quiet = shadowOf(notifications()).getAllNotifications().get(0);
		assertNull(quiet.sound);
		assertFalse(shadowOf(vibrator).isVibrating());

		prefs.isNotificationSoundEnabled = true;
		prefs.isNotificationVibrationEnabled = true;
		push("m", "bob", null, null);
		Notification loud = shadowOf(notifications()).getAllNotifications().get(0);
		// The notification's number follows the unread count, now 2.
		assertEquals(2, loud.number);
		assertNotNull(loud.sound);
		assertTrue(shadowOf(vibrator).isVibrating());

		// A push from the signed-in nick itself is not counted.
		push("m", "hana", null, null);
		assertEquals(2, PrefsManager.getUserPreferences(app).unreadMessageCount.intValue());

		notifications().cancelAll();
		// With near notifications off the count still rises, to 3, but nothing is notified.
		prefs.isNotificationNearEnabled = false;
		push("m", "bob", null, null);
		assertEquals(3, PrefsManager.getUserPreferences(app).unreadMessageCount.intValue());
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void aVenuePushSelectsItsVenueAndReloadsPage3() throws Exception {
		signIn("ines", "pw");
		serverUser("jon", "pw2");
		postAs("jon", "pw2", 41.39, 2.17, "v9", "come to the terrace");
		PagerActivity pager = pagerAt(41.3870, 2.1700);
		pager.viewPager.setCurrentItem(3);
		waitUntil(() -> MessagesVenueFragment.instance != null);

		// A venue push selects that venue, stores page 3 as the last pager item and reloads the
		// venue chat with the post made earlier.
		push("v", "jon", "v9", "Terrace");
		assertEquals("v9", PrefsManager.getUserPreferences(app).selectedVenueId);
		assertEquals("Terrace", PrefsManager.getUserPreferences(app).selectedVenueName);
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt(PagerActivity.PREF_LAST_VIEWPAGER_ITEM, 0));
		waitUntil(() -> MessagesVenueFragment.messageAdapter != null && !GetMessagesVenueTask.taskRunning);
		assertEquals("come to the terrace", MessagesVenueFragment.messageAdapter.getItem(0).message);
	}

	@Test
	public void aProfileUpdatePushDropsThatUserFromTheCache() throws Exception {
		// The entry is cached under the lowercase nick while the push and the lookup use the
		// capitalised one, so the test expects nicks to match regardless of case.
		GetUserTask.CACHE.put("zoe", new User("Zoe", "x"));
		push("uup", "Zoe", null, null);
		assertNull(GetUserTask.getFromCache("Zoe"));
	}

	@Test
	public void refreshesReloadThePages() throws Exception {
		signIn("kai", "pw");
		serverUser("lia", "pw2");
		PagerActivity pager = pagerAt(-33.45, -70.66);
		assertEquals(0, MessagesNearFragment.messageAdapter.getCount());

		postAs("lia", "pw2", -33.44, -70.65, null, "hola Santiago");
		// The pager's own WaitTask is stopped and replaced by one the test starts, and the wait
		// ends once its refresh has listed the new post.
		PagerActivity.waitTaskStop();
		PagerActivity.waitTask = new WaitTask(pager, pager, 50);
		PagerActivity.waitTask.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
		waitUntil(() -> MessagesNearFragment.messageAdapter.getCount() == 1);
		// Stopped again so no timed refresh runs during the connectivity checks.
		PagerActivity.waitTaskStop();

		// A device with mobile data only: it has no Wi-Fi network info at all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		int lookups = TestGeocoder.lookups;
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The first connectivity change costs one geocoder lookup.
		waitUntil(() -> TestGeocoder.lookups == lookups + 1);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// After a second change and time for any background work, the count must still be only one
		// more than before.
		Thread.sleep(300);
		waitUntil(() -> true);
		assertEquals(lookups + 1, TestGeocoder.lookups);
	}

	private static boolean checked(PagerActivity pager, int checkbox) {
		int icon = shadowOf(((ImageView) pager.findViewById(checkbox)).getDrawable()).getCreatedFromResId();
		// A box counts as checked when its drawable was created from the checked-state resource.
		return icon == R.drawable.btn_check_on_holo_light;
	}

	@Test
	public void drawerPreferencesFlipAndAreKept() throws Exception {
		signIn("mar", "pw");
		PagerActivity pager = pagerAt(41.3870, 2.1700);
		int[] rows = { R.id.layNotificationNear, R.id.layNotificationMention, R.id.layNotificationSound,
				R.id.layNotificationVibrate, R.id.layAccurateLocation };
		int[] boxes = { R.id.cbNotificationNear, R.id.cbNotificationMention, R.id.cbNotificationSound,
				R.id.cbNotificationVibrate, R.id.cbAccurateLocation };
		boolean[] before = new boolean[5];
		for (int i = 0; i < 5; i++) {
			before[i] = checked(pager, boxes[i]);
			// Clicking a row flips its box.
			pager.findViewById(rows[i]).performClick();
			assertEquals(!before[i], checked(pager, boxes[i]));
		}
		assertEquals("Carrer Gran 1, Barcelona", text(pager, R.id.tvAdress));

		// Waits until the saved preferences JSON holds the accurate-location flag as true before
		// restarting, so the new pager reads the flips from storage.
		waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(app).getString("notifications", "").contains("\"isAccurateLocationEnabled\":true"));
		restartProcess();
		PagerActivity again = Robolectric.buildActivity(PagerActivity.class).setup().get();
		// A new pager after the restart shows every box as flipped.
		for (int i = 0; i < 5; i++) {
			assertEquals(!before[i], checked(again, boxes[i]));
		}
	}

	@Test
	public void thePagerReopensOnItsLastPageAndBackStepsLeft() throws Exception {
		signIn("nil", "pw");
		ActivityController<PagerActivity> first = Robolectric.buildActivity(PagerActivity.class).setup();
		first.get().viewPager.setCurrentItem(2);
		// The first pager is left on page 2 and torn down.
		first.pause().stop().destroy();

		PagerActivity pager = Robolectric.buildActivity(PagerActivity.class).setup().get();
		assertEquals(2, pager.viewPager.getCurrentItem());
		// Back moves one page left and finishes the activity only from page 0.
		pager.onBackPressed();
		assertEquals(1, pager.viewPager.getCurrentItem());
		pager.onBackPressed();
		assertEquals(0, pager.viewPager.getCurrentItem());
		assertFalse(pager.isFinishing());
		pager.onBackPressed();
		assertTrue(pager.isFinishing());
	}
}
