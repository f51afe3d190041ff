package com.dradaro.android.nearchat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dradaro.android.nearchat.adapter.UsersNearAdapter;
import com.dradaro.android.nearchat.bean.HardcodedVenue;
import com.dradaro.android.nearchat.server.NearChatServer;
import com.dradaro.android.nearchat.task.GCMRegisterTask;
import com.dradaro.android.nearchat.task.GetAddressTask;
import com.dradaro.android.nearchat.task.GetMessagesNearTask;
import com.dradaro.android.nearchat.task.GetMessagesVenueTask;
import com.dradaro.android.nearchat.task.GetNearFoursquareVenuesTask;
import com.dradaro.android.nearchat.task.GetUserTask;
import com.dradaro.android.nearchat.task.GetUsersNearTask;
import com.dradaro.android.nearchat.task.UploadAvatarTask;
import com.dradaro.android.nearchat.utils.CommonAnimationsUtil;
import com.dradaro.android.nearchat.utils.GoogleLocationUtils;
import com.dradaro.android.nearchat.utils.OutBox;
import com.dradaro.android.nearchat.utils.PrefsManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs each test on a fresh app: the server replacement is up, the app's static state is back to
 * its first values, and the permissions the manifest asks for are granted, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static final Class<?>[] STATEFUL = { PrefsManager.class, GoogleLocationUtils.class, OutBox.class,
			GCMRegisterTask.class, GetAddressTask.class, PagerActivity.class, MessagesNearFragment.class,
			MessagesVenueFragment.class, UsersNearFragment.class, FoursquareFragment.class, GetMessagesNearTask.class,
			GetMessagesVenueTask.class, GetUsersNearTask.class, GetNearFoursquareVenuesTask.class,
			UploadAvatarTask.class, UsersNearAdapter.class, HardcodedVenue.class, ProfileActivity.class,
			CommonAnimationsUtil.class };
	private static Map<Field, Object> firstValues = null;

	protected Application app;

	@Before
	public void freshApp() throws Exception {
		NearChatServer.start();
		if (PagerActivity.waitTask != null) {
			PagerActivity.waitTask.cancel(true);
		}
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
			e.getKey().set(null, e.getValue());
		}
		GetUserTask.CACHE.clear();

		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/**
	 * Lets the main looper run the tasks' results until the condition holds.
	 */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
