/*
 * Covers profiles end to end. It tests the people-near grid and its tiles, and another user's
 * profile loaded from the server or failing for an unknown nick. It also tests own edits saved on
 * pause and uploaded when the pager resumes, and an avatar picked from the gallery and then
 * removed. Server data is set up with AppTestBase's helpers plus editOnServer, and profiles are
 * opened with an Intent carrying the nick.
 */
package com.dradaro.android.nearchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.task.GetUsersNearTask;
import com.dradaro.android.nearchat.task.UploadAvatarTask;
import com.dradaro.android.nearchat.utils.AvatarUtil;
import com.dradaro.android.nearchat.utils.HttpUtils;
import com.dradaro.android.nearchat.utils.Md5Util;
import com.dradaro.android.nearchat.utils.PrefsManager;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ProfileTest extends AppTestBase {

	private ActivityController<ProfileActivity> profileOf(String nick) {
		// The nick extra selects whose profile the activity shows.
		return Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("nick", nick)).setup();
	}

	/**
	 * Sets a user's bio and phone on the server, as UpdateUserProfileTask sends them.
	 */
	private void editOnServer(String nick, String password, String bio, String phone) throws Exception {
		// Only bio and phone are set on the user that Gson turns into the data field; the password
		// is sent hashed, as in every other request.
		User data = new User();
		data.bio = bio;
		data.phone = phone;
		Map<String, String> params = new HashMap<String, String>();
		params.put("nick", nick);
		params.put("password", Md5Util.encryptMD5WithSafeWord(password));
		params.put("data", new Gson().toJson(data));
		HttpUtils.requestData("user/edit", params, false, app);
	}

	@Test
	public void peopleNearFillTheGridAndATileOpensTheProfile() throws Exception {
		signIn("pia", "pw");
		postAs("pia", "pw", 39.47, -0.37, null, "hola");
		serverUser("quique", "pw2");
		editOnServer("quique", "pw2", "Paella every Sunday", "555 123");
		postAs("quique", "pw2", 39.48, -0.38, null, "bon dia");
		serverUser("far", "pw3");
		// Three posters: the signed-in user, one nearby, and one a degree of latitude north, out
		// of range.
		postAs("far", "pw3", 40.47, -0.37, null, "far away");

		PagerActivity pager = pagerAt(39.4699, -0.3763);
		pager.viewPager.setCurrentItem(1);
		waitUntil(() -> UsersNearFragment.usersAdapter != null && !GetUsersNearTask.taskRunning);
		GridView grid = (GridView) pager.fragmentPeople.getView().findViewById(R.id.gridview);
		// The distant user is left out and the signed-in one is listed, so there are two tiles.
		assertEquals(2, UsersNearFragment.usersAdapter.getCount());
		View tile = null;
		for (int i = 0; i < 2; i++) {
			View t = UsersNearFragment.usersAdapter.getView(i, null, grid);
			// Each tile shows the place name the posts carried.
			assertEquals("Gracia", text(t, R.id.location));
			if (text(t, R.id.nick).equals("quique")) {
				tile = t;
			} else {
				assertEquals("pia", text(t, R.id.nick));
			}
		}

		tile.findViewById(R.id.imageOverlay).performClick();
		// Robolectric only records the started Intent, so the test builds the profile from it to
		// follow the tap.
		Intent opened = shadowOf(pager).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, opened).setup().get();
		assertEquals("Paella every Sunday", text(profile, R.id.tvBio));
		assertEquals("555 123", text(profile, R.id.tvPhone));
	}

	@Test
	public void anotherUsersProfileComesFromTheServer() throws Exception {
		signIn("rai", "pw");
		serverUser("sol", "pw2");
		editOnServer("sol", "pw2", "Sun lover", "600 700");
		postAs("sol", "pw2", 37.38, -5.98, null, "calor");

		final ProfileActivity profile = profileOf("sol").get();
		// The text block turns visible once the server's data is in.
		waitUntil(() -> profile.findViewById(R.id.layText).getVisibility() == View.VISIBLE);
		assertEquals("Sun lover", text(profile, R.id.tvBio));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.layBio).getVisibility());
		assertEquals("Gracia", text(profile, R.id.tvLastLocation));
		assertEquals("600 700", text(profile, R.id.tvPhone));

		ProfileActivity unknown = profileOf("ghost").get();
		// An unknown nick ends in the error toast while the text block stays hidden.
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.error_loading_profile), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, unknown.findViewById(R.id.layText).getVisibility());
	}

	@Test
	public void ownProfileEditsAreSavedThenUploadedOnTheNextResume() throws Exception {
		signIn("tere", "pw");
		// The pager exists first because the upload below happens when it resumes.
		ActivityController<PagerActivity> pager = Robolectric.buildActivity(PagerActivity.class).setup();
		ActivityController<ProfileActivity> own = profileOf("tere");
		ProfileActivity profile = own.get();
		// Tapping the shown bio switches to its edit field, and tapping the network row opens the
		// Twitter field.
		profile.findViewById(R.id.tvBio).performClick();
		((EditText) profile.findViewById(R.id.etBio)).setText("Knitting and chess");
		profile.findViewById(R.id.networkLayout).performClick();
		((EditText) profile.findViewById(R.id.etTwitter)).setText("@tere");
		// Pausing the profile saves the edits locally and shows a toast.
		pager.pause();
		own.pause();
		assertEquals(app.getString(R.string.profile_saved), ShadowToast.getTextOfLatestToast());
		assertEquals("Knitting and chess", PrefsManager.loadUser(app).bio);

		pager.resume();
		// The sync is done once the last sync date has caught up with the last edit date.
		waitUntil(() -> PrefsManager.loadUser(app).lastSyncDate >= PrefsManager.loadUser(app).lastEditDate);
		User shown = serverUserData("tere");
		assertEquals("Knitting and chess", shown.bio);
		assertEquals("@tere", shown.twitter);
	}

	private byte[] avatarOnServer(String nick) throws Exception {
		// Reads the raw bytes served at the nick's avatar address.
		InputStream in = new URL(AvatarUtil.getAvatarUrlByNick(nick)).openStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	@Test
	public void aPictureFromTheGalleryBecomesTheAvatarAndRemoveClearsIt() throws Exception {
		signIn("ulla", "pw");
		// A 400x400 PNG written to the cache folder is the picture returned from the picker.
		File picture = new File(app.getCacheDir(), "holiday.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		final ProfileActivity profile = profileOf("ulla").get();
		ImageView avatar = (ImageView) profile.findViewById(R.id.ivAvatar);

		avatar.performClick();
		// Item 1 of the avatar menu picks from the gallery, through a chooser started for a
		// result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent picker = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
		// The picker's answer carries the file's Uri, which the activity then uploads.
		shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitUntil(() -> !UploadAvatarTask.taskRunning);
		assertNotNull(serverUserData("ulla").avatar);
		assertTrue(avatarOnServer("ulla").length > 0);
		assertTrue(avatar.getDrawable() instanceof BitmapDrawable);

		avatar.performClick();
		// Item 2 removes the avatar: the server field goes null and the view falls back to
		// avatar_empty.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitUntil(() -> !UploadAvatarTask.taskRunning);
		assertNull(serverUserData("ulla").avatar);
		assertEquals(R.drawable.avatar_empty, shadowOf(avatar.getDrawable()).getCreatedFromResId());
	}
}
