/*
 * Gives every Robolectric test a fresh app. Before each test the two server replacements start,
 * static fields are put back to their first values, the TestGeocoder queue and counter are
 * emptied, and the manifest's permissions are granted. After each test, WaitTask threads are
 * interrupted and the pool is waited on. The helpers build server state through HttpUtils with the
 * parameters the app sends, simulate GPS fixes and open the pager. They poll with waitUntil, which
 * runs the main looper so task results reach the views.
 */
package com.dradaro.android.nearchat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.dradaro.android.nearchat.adapter.UsersNearAdapter;
import com.dradaro.android.nearchat.bean.ChatMessageList;
import com.dradaro.android.nearchat.bean.HardcodedVenue;
import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.server.FoursquareServer;
import com.dradaro.android.nearchat.server.NearChatServer;
import com.dradaro.android.nearchat.task.GCMRegisterTask;
import com.dradaro.android.nearchat.task.GetAddressTask;
import com.dradaro.android.nearchat.task.GetMessagesNearTask;
import com.dradaro.android.nearchat.task.GetMessagesVenueTask;
import com.dradaro.android.nearchat.task.GetNearFoursquareVenuesTask;
import com.dradaro.android.nearchat.task.GetUserTask;
import com.dradaro.android.nearchat.task.GetUsersNearTask;
import com.dradaro.android.nearchat.task.UploadAvatarTask;
import com.dradaro.android.nearchat.task.WaitTask;
import com.dradaro.android.nearchat.utils.CommonAnimationsUtil;
import com.dradaro.android.nearchat.utils.GoogleLocationUtils;
import com.dradaro.android.nearchat.utils.HttpUtils;
import com.dradaro.android.nearchat.utils.Md5Util;
import com.dradaro.android.nearchat.utils.OutBox;
import com.dradaro.android.nearchat.utils.PrefsManager;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs each test on a fresh app: the server replacement is up, the app's static state is back to
 * its first values, and the permissions the manifest asks for are granted, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Only the static, non-final fields of these classes are saved and put back between tests; a
	 * class whose statics a test depends on has to be listed, or its values carry over into the
	 * next test.
	 */
	private static final Class<?>[] STATEFUL = { PrefsManager.class, GoogleLocationUtils.class, OutBox.class,
			GCMRegisterTask.class, GetAddressTask.class, PagerActivity.class, MessagesNearFragment.class,
			MessagesVenueFragment.class, UsersNearFragment.class, FoursquareFragment.class, GetMessagesNearTask.class,
			GetMessagesVenueTask.class, GetUsersNearTask.class, GetNearFoursquareVenuesTask.class,
			UploadAvatarTask.class, UsersNearAdapter.class, HardcodedVenue.class, ProfileActivity.class,
			CommonAnimationsUtil.class };
	/**
	 * Filled once, on the first restartProcess call, and kept for the whole run, so it holds the
	 * values from before any test body changed them.
	 */
	private static Map<Field, Object> firstValues = null;

	protected Application app;

	@Before
	public void freshApp() throws Exception {
		NearChatServer.start();
		FoursquareServer.start();
		restartProcess();
		// Tests wait on TestGeocoder.lookups counts, so the counter starts from zero in every
		// test.
		TestGeocoder.addresses.clear();
		TestGeocoder.lookups = 0;

		app = RuntimeEnvironment.getApplication();
		// Grants exactly the permissions the manifest requests, read back from the package info.
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/**
	 * Lets the test's tasks finish and hand their results over, before the next test's app starts.
	 */
	@After
	public void settle() throws Exception {
		PagerActivity.screenActive = false;
		// Any thread with a WaitTask frame on its stack is interrupted, so a running WaitTask does
		// not keep the pool busy and make the wait below time out.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (frame.getClassName().equals(WaitTask.class.getName())) {
					thread.interrupt();
				}
			}
		}
		// The pool must reach zero active threads within waitUntil's ten seconds; idling the main
		// looper meanwhile hands finished results to their callbacks.
		waitUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
	}

	/**
	 * Brings the app's static state back to its first values, as a new process would have it; what
	 * the app saved stays.
	 */
	protected static void restartProcess() throws Exception {
		if (firstValues == null) {
			firstValues = new HashMap<Field, Object>();
			for (Class<?> c : STATEFUL) {
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
						f.setAccessible(true);
						firstValues.put(f, f.get(null));
					}
				}
			}
		}
		for (Map.Entry<Field, Object> e : firstValues.entrySet()) {
			// This re-assigns the saved references and copies nothing, so an object changed in
			// place stays changed; GetUserTask is not listed at all, and its CACHE is emptied here
			// instead.
			e.getKey().set(null, e.getValue());
		}
		GetUserTask.CACHE.clear();
	}

	/**
	 * A user the server knows.
	 */
	protected void serverUser(String nick, String password) throws Exception {
		// The password is sent hashed, and md5 is the same hash over the nick followed by that
		// hashed password.
		String md5Password = Md5Util.encryptMD5WithSafeWord(password);
		Map<String, String> params = new HashMap<String, String>();
		params.put("nick", nick);
		params.put("password", md5Password);
		params.put("md5", Md5Util.encryptMD5WithSafeWord(nick + md5Password));
		HttpUtils.requestData("user/new", params, true, app);
	}

	/**
	 * A user the server knows, saved in the app as signed in.
	 */
	protected User signIn(String nick, String password) throws Exception {
		serverUser(nick, password);
		// The saved user carries the hashed password, the same value serverUser sent.
		User user = new User(nick, Md5Util.encryptMD5WithSafeWord(password));
		PrefsManager.saveUser(app, user);
		return user;
	}

	/**
	 * Another user's message, posted to the server as the app posts one; venue may be null.
	 */
	protected void postAs(String nick, String password, double latitude, double longitude, String venue, String message) throws Exception {
		String md5Password = Md5Util.encryptMD5WithSafeWord(password);
		Map<String, String> params = new HashMap<String, String>();
		params.put("latitude", "" + latitude);
		params.put("longitude", "" + longitude);
		params.put("nick", nick);
		params.put("password", md5Password);
		params.put("message", message);
		// Every post carries the place name "Gracia", which the people grid and profile tests
		// later expect to see.
		params.put("location", "Gracia");
		// The parentheses make the two doubles add before string concatenation, so the hashed text
		// starts with their sum and not with the two values side by side.
		params.put("md5", Md5Util.encryptMD5WithSafeWord((latitude + longitude) + nick + md5Password + message));
		if (venue != null) {
			params.put("venue", venue);
		}
		HttpUtils.requestData("chat/put", params, false, app);
	}

	/**
	 * What the server gives others of a user.
	 */
	protected User serverUserData(String nick) throws Exception {
		return new Gson().fromJson(HttpUtils.requestData("user/get", "nick", nick, true, app), User.class);
	}

	/**
	 * The server's messages of a venue, or of the near room at that place when venue is null.
	 */
	protected ChatMessageList serverMessages(double latitude, double longitude, String venue) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("latitude", "" + latitude);
		params.put("longitude", "" + longitude);
		if (venue != null) {
			params.put("venue", venue);
		}
		return new Gson().fromJson(HttpUtils.requestData("chat/get", params, true, app), ChatMessageList.class);
	}

	/**
	 * A GPS fix, as the device's LocationManager would give it; the geocoder answers with locality
	 * and a single address line, the street.
	 */
	protected void locate(double latitude, double longitude, String street, String locality) {
		Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, street);
		address.setLocality(locality);
		// The address is queued before the fix is simulated, so it is waiting when the app looks
		// the fix up.
		TestGeocoder.addresses.add(address);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/**
	 * The pager of the signed-in user once a fix there has been geocoded and the near chat loaded.
	 */
	protected PagerActivity pagerAt(double latitude, double longitude) throws Exception {
		PagerActivity pager = Robolectric.buildActivity(PagerActivity.class).setup().get();
		locate(latitude, longitude, "Carrer Gran 1", "Barcelona");
		// The wait ends when the fix has been geocoded to an address, the near chat's adapter
		// exists and its loading task has stopped.
		waitUntil(() -> PagerActivity.lastGoogleAddress != null && MessagesNearFragment.messageAdapter != null
				&& !GetMessagesNearTask.taskRunning);
		return pager;
	}

	protected static View row(AbsListView list, int position) {
		// A null convertView makes the adapter build a new view from its current data, so rows can
		// be read without laying the list out.
		return list.getAdapter().getView(position, null, list);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Lets the main looper run the tasks' results until the condition holds.
	 */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// The condition is checked after each looper idle, so one that already holds returns after
		// a single pass; waitUntil(() -> true) therefore runs the main looper once.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting");
			}
			// The short sleep lets background tasks make progress between passes.
			Thread.sleep(20);
		}
	}
}
