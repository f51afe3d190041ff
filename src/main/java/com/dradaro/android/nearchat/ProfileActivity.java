/*
 * Shows one user's profile, chosen by the "nick" intent extra, and lets the signed-in user edit
 * their own avatar, bio and contact fields. onCreate compares that nick with the user stored by
 * PrefsManager: on a match the avatar, bio and network views get click handlers that start
 * editing; otherwise the user comes from GetUserTask's cache or from a background GetUserTask
 * whose result arrives in executeOk. updateScreen draws whatever the shared `user` field holds.
 * Text edits set the `editing` flag through EditTextWatcher, and onPause writes the edited fields
 * back to preferences. A new avatar goes through AvatarListener, onActivityResult and savePicture,
 * which uploads it, records it locally and writes downsampled copies in the background.
 */
package com.dradaro.android.nearchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.task.GetUserTask;
import com.dradaro.android.nearchat.task.UploadAvatarTask;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroLayoutSwitcher;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;
import com.dradaro.android.nearchat.utils.AvatarUtil;
import com.dradaro.android.nearchat.utils.BitmapUtil;
import com.dradaro.android.nearchat.utils.FileSystemUtils;
import com.dradaro.android.nearchat.utils.PrefsManager;
import com.dradaro.android.nearchat.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

public class ProfileActivity extends BaseActivity implements DradaroTaskLauncher, DradaroLayoutSwitcher {

	/**
	 * Folder under the external storage root where AvatarListener creates each new picture file.
	 */
	private static final String PATH = "NearChat/profile";

	private static Animation fadeIn = null;
	/**
	 * Decoded from R.drawable.avatar_empty the first time putUserAvatarOnImageView needs it, then
	 * reused by every instance because it is static.
	 */
	private static Bitmap emptyProfile = null;
	/**
	 * Request codes passed to startActivityForResult by AvatarListener and matched again in
	 * onActivityResult.
	 */
	public static final int PICK_FROM_CAMERA = 1;
	public static final int PICK_FROM_FILE = 3;

	/**
	 * Set by any text change in a watched field; onPause saves the fields only while it is true
	 * and then clears it.
	 */
	private boolean editing = false;

	private ImageView ivAvatar = null;

	private String nick = null;
	private User user = null;

	private View layLastLocation;
	private View layText;
	private View layBio;
	protected String[] editPictureMethods;
	private EditText etBio;
	private EditText etKik;
	private EditText etFacebook;
	private EditText etTwitter;
	private EditText etPhone;
	private EditText etWhatsapp;
	private EditText etLine;
	private EditText etEmail;
	
	private TextView tvLastLocation;
	private TextView tvBio;
	private TextView tvKik;
	private TextView tvFacebook;
	private TextView tvTwitter;
	private TextView tvPhone;
	private TextView tvWhatsapp;
	private TextView tvLine;
	private TextView tvEmail;

	protected ArrayAdapter<String> editPictureAdapter = null;

	/**
	 * Bitmap found in AQuery's cache for the "avatar" extra, or null; used as the placeholder or
	 * fallback while the full avatar is loaded.
	 */
	Bitmap smallCachedAvatar = null;

	/**
	 * Only created on the own-profile path, so on other profiles it stays null.
	 */
	EditTextWatcher textWatcher = null;
	
	private View networkLayout;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.act_profile);
		
		ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
		tvBio = (TextView) findViewById(R.id.tvBio);

		nick = getIntent().getStringExtra("nick");

		setTitle(nick);
		
		layLastLocation = findViewById(R.id.layLastLocation);
		tvLastLocation = (TextView) findViewById(R.id.tvLastLocation);
		layText = findViewById(R.id.layText);
		layBio =findViewById(R.id.layBio);
		tvPhone = (TextView) findViewById(R.id.tvPhone);
		tvFacebook = (TextView) findViewById(R.id.tvFacebook);
		tvTwitter = (TextView) findViewById(R.id.tvTwitter);
		tvKik = (TextView) findViewById(R.id.tvKik);
		tvWhatsapp = (TextView) findViewById(R.id.tvWhatsapp);
		tvLine = (TextView) findViewById(R.id.tvLine);
		tvEmail = (TextView) findViewById(R.id.tvEmail);
		
		// Starts as the signed-in user; on another person's profile it is replaced by the cached
		// or fetched user.
		user = PrefsManager.loadUser(this);

		if (user.nick.equals(nick)) {
			// this is my profile!
			textWatcher = new EditTextWatcher();
			ivAvatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ProfileActivity.this.editAvatar();
				}
			});

			tvBio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ProfileActivity.this.editBio();
				}
			});
			
			networkLayout = findViewById(R.id.networkLayout);
			networkLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ProfileActivity.this.editNetworks();
				}
			});
			
		} else {
			// Not my profile. Look for the user on the cache first...
			user = GetUserTask.getFromCache(nick);
			// The fetched user comes back through executeOk with REQUEST_GET_USER.
			if (user == null) {
				// The progress indicator stays on until executeOk or executeError calls
				// setNormalLayout.
				setLoadingLayout();
				// didn't find it on the cache. Fetch it from the server
				GetUserTask task = new GetUserTask(this, this);
				task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR, nick);
			} else {
				// ya tenim el user al cache. Ya podem pintarlo a la pantalla!
				updateScreen();
			}
		}

		// When the caller passed an avatar URL, the small image already in AQuery's cache is shown
		// at once; getCachedImage gives null on a miss.
		String smallAvatarURL = getIntent().getStringExtra("avatar");
		if (smallAvatarURL != null) {
			AQuery aq = new AQuery(this);
			smallCachedAvatar = aq.getCachedImage(smallAvatarURL);
			ivAvatar.setImageBitmap(smallCachedAvatar);
		}

		// Runs on every path, also after a fetch was started; with `user` still null it only hides
		// layText until executeOk redraws.
		updateScreen();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.profile_menu, menu);
		// Returning false keeps the menu from showing, so the edit items appear only on the
		// signed-in user's own profile.
		return PrefsManager.loadUser(this).nick.equals(nick);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ret = true;
		switch (item.getItemId()) {
		case R.id.edit_profile_picture:
			editAvatar();
			break;
		case R.id.edit_profile_bio:
			editBio();
			break;
		case R.id.edit_profile_networks:
			editNetworks();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * The guard skips the swap when the EditTexts are already visible, so repeated taps do not add
	 * the watcher to the same fields again.
	 */
	private void editNetworks() {
		if (etPhone == null || etPhone.getVisibility() != View.VISIBLE) {
			etPhone = (EditText) findViewById(R.id.etPhone);
			etFacebook = (EditText) findViewById(R.id.etFacebook);
			etTwitter = (EditText) findViewById(R.id.etTwitter);
			etKik = (EditText) findViewById(R.id.etKik);
			etWhatsapp = (EditText) findViewById(R.id.etWhatsapp);
			etLine = (EditText) findViewById(R.id.etLine);
			etEmail = (EditText) findViewById(R.id.etEmail);
			
			tvPhone.setVisibility(View.GONE);
			tvFacebook.setVisibility(View.GONE);
			tvTwitter.setVisibility(View.GONE);
			tvKik.setVisibility(View.GONE);
			tvWhatsapp.setVisibility(View.GONE);
			tvLine.setVisibility(View.GONE);
			tvEmail.setVisibility(View.GONE);
			
			etPhone.setVisibility(View.VISIBLE);
			etFacebook.setVisibility(View.VISIBLE);
			etTwitter.setVisibility(View.VISIBLE);
			etKik.setVisibility(View.VISIBLE);
			etWhatsapp.setVisibility(View.VISIBLE);
			etLine.setVisibility(View.VISIBLE);
			etEmail.setVisibility(View.VISIBLE);
			
			// The fields are filled before the watcher is attached below, so copying the shown
			// values does not set `editing`.
			etPhone.setText(tvPhone.getText().toString());
			etFacebook.setText(tvFacebook.getText().toString());
			etTwitter.setText(tvTwitter.getText().toString());
			etKik.setText(tvKik.getText().toString());
			etWhatsapp.setText(tvWhatsapp.getText().toString());
			etLine.setText(tvLine.getText().toString());
			etEmail.setText(tvEmail.getText().toString());
			
			etPhone.addTextChangedListener(textWatcher);
			etFacebook.addTextChangedListener(textWatcher);
			etTwitter.addTextChangedListener(textWatcher);
			etKik.addTextChangedListener(textWatcher);
			etWhatsapp.addTextChangedListener(textWatcher);
			etLine.addTextChangedListener(textWatcher);
			etEmail.addTextChangedListener(textWatcher);
		}
	}

	/**
	 * The choice order matters: positions 0, 1 and 2 are the camera, gallery and remove branches
	 * in AvatarListener.onClick.
	 */
	private void editAvatar() {
		editPictureMethods = new String[] { getText(R.string.avatar_from_camera).toString(), getText(R.string.avatar_from_gallery).toString(), getText(R.string.avatar_remove).toString() };
		editPictureAdapter = new ArrayAdapter<String>(ProfileActivity.this, android.R.layout.select_dialog_item, editPictureMethods);

		AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
		builder.setTitle(getText(R.string.avatar_title));
		builder.setAdapter(editPictureAdapter,  new AvatarListener(ProfileActivity.this));
		AlertDialog dialog = builder.create();
		dialog.show();
	}


	private void editBio() {
		tvBio = (TextView) findViewById(R.id.tvBio);
		tvBio.setVisibility(View.GONE);
		etBio = (EditText) findViewById(R.id.etBio);
		etBio.setVisibility(View.VISIBLE);

		// With no bio, tvBio holds the grey hint text from updateScreen; skipping the copy leaves
		// etBio empty instead of filled with the hint.
		if (user.bio != null && !user.bio.trim().equals("")) {
			etBio.setText(tvBio.getText().toString());	
		}
		// Attached after the copy, so copying the current bio does not count as an edit.
		etBio.addTextChangedListener(textWatcher);
		
		// Focusing the field and calling showSoftInput opens the keyboard straight on the bio.
		etBio.requestFocus();
		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(etBio, 0);
	}

	@Override
	public void executeOk(Object value, Integer requestId) {
		// Only REQUEST_GET_USER carries a User. Any other result just clears the progress indicator.
		if (requestId.equals(DradaroRequestIDs.REQUEST_GET_USER)) {
			// The fetched user replaces the null left by the cache miss in onCreate.
			user = (User) value;
			updateScreen();// with this user, it can redraw the screen
		}
		setNormalLayout();
	}

	@Override
	public void executeError(Exception e, Integer requestId) {
		// Only a failed profile fetch shows a message; layText stays hidden because updateScreen
		// ran with a null user.
		if (requestId.equals(DradaroRequestIDs.REQUEST_GET_USER)) {
			Toast.makeText(this, R.string.error_loading_profile, Toast.LENGTH_SHORT).show();
		}
		setNormalLayout();
	}

	/**
	 * Own profile versus someone else's is decided again by comparing the stored user's nick with
	 * the extra, not by which path onCreate took.
	 */
	public void updateScreen() {
		// Called before the null check because putUserAvatarOnImageView returns at once for a null
		// user.
		putUserAvatarOnImageView(this, ivAvatar, user, smallCachedAvatar);

		if (user != null) {
			if (PrefsManager.loadUser(this).nick.equals(nick)) {
				// Is my profile. Put the bio always visible!
				if (user.bio != null && !user.bio.equals("")) {
					tvBio.setText(user.bio);
				} else {
					tvBio.setText(getString(R.string.profile_bio_hint));
					tvBio.setTextColor(getResources().getColor(android.R.color.darker_gray));
				}
				tvBio.setVisibility(View.VISIBLE);
			} else {
				// For these other guys, only show the bio if he has some description
				if (user.bio != null && !user.bio.equals("")) {
					tvBio.setText(user.bio);
					layBio.setVisibility(View.VISIBLE);
				} else {
					layBio.setVisibility(View.GONE);
				}
			}

			// The last-location row is hidden for a null or empty location, so no blank label is
			// shown.
			if (user.location == null || user.location.equals("")) {
				layLastLocation.setVisibility(View.GONE);
			} else {
				tvLastLocation.setText(user.location);
				layLastLocation.setVisibility(View.VISIBLE);
			}
			
			tvPhone.setText(user.phone);
			tvFacebook.setText(user.facebook);
			tvTwitter.setText(user.twitter);
			tvWhatsapp.setText(user.whatsapp);
			tvLine.setText(user.line);
			tvKik.setText(user.kik);
			tvEmail.setText(user.contactEmail);
			
			// Show the screen
			if (layText.getVisibility() == View.GONE) {
				layText.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			}
			layText.setVisibility(View.VISIBLE);

		} else {
			// e.g. the user could not be fetched
			layText.setVisibility(View.GONE);
		}
	}

	@Override
	public void setNormalLayout() {
		setProgressBarIndeterminateVisibility(Boolean.FALSE);
	}

	@Override
	public void setLoadingLayout() {
		setProgressBarIndeterminateVisibility(Boolean.TRUE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed pickers return another result code and change nothing.
		if (resultCode == RESULT_OK) {
			// The camera already wrote its image to the URI that AvatarListener stored before
			// launching it.
			if (requestCode == PICK_FROM_CAMERA) {
				savePicture(PrefsManager.loadPictureURI(this));
			} else if (requestCode == PICK_FROM_FILE) {
				Uri originalUri = data.getData();
				try {
					// The picked gallery content is copied into the same stored URI so both
					// sources end up in one file; any failure is logged and the avatar stays
					// unchanged.
					FileSystemUtils.copyStream(getContentResolver().openInputStream(originalUri), getContentResolver().openOutputStream(PrefsManager.loadPictureURI(this)));
					savePicture(PrefsManager.loadPictureURI(this));
				} catch (Exception e) {
					Log.e("ERROR", "" + e.getMessage());
				}
			}
		}

	}

	/**
	 * A null URI does nothing; otherwise the upload, the local record and the downsampling all use
	 * the same URI.
	 */
	private void savePicture(Uri uri) {
		if (uri != null) {
			// Save the Picture to the SERVER
			UploadAvatarTask task = new UploadAvatarTask(this, this);
			task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR, uri);

			// Save the image LOCALLY
			user = PrefsManager.loadUser(this);
			user.avatarLocal = uri.toString();
			user.lastEditDate = System.currentTimeMillis();
			PrefsManager.saveUser(this, user);

			// updateScreen now finds avatarLocal set, which putUserAvatarOnImageView prefers over
			// the remote avatar.
			updateScreen();

			DownsampleAvatarTask task2 = new DownsampleAvatarTask(this, uri);
			task2.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Picks the avatar in this order: the local file decoded at profile_photo size, the remote
	 * avatar from cache or download, else the empty drawable; null user or view does nothing.
	 */
	public static void putUserAvatarOnImageView(Activity activity, ImageView imageView, User user, Bitmap smallCachedAvatar) {
		if (user == null || imageView == null) {
			return;
		}

		if (user.avatarLocal != null && !user.avatarLocal.equals("")) {

			try {
				int size = activity.getResources().getInteger(R.integer.profile_photo);
				Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromUri(activity, Uri.parse(user.avatarLocal), size, size);

				imageView.setImageBitmap(bitmap);
			} catch (Exception ex) {
				// Any decode failure of the local file falls back to the small cached bitmap,
				// which may itself be null.
				imageView.setImageBitmap(smallCachedAvatar);
			}
		} else if (user.avatar != null && !user.avatar.equals("")) {
			AQuery aq = new AQuery(activity);
			// Si la tenim al cache, i.e. ya esta baixada de antes, la retornem directamente
			Bitmap finalImage = aq.getCachedImage(AvatarUtil.getAvatarUrlByBlobKey(user.avatar));
			// An already cached full image is shown directly, with no download.
			if (finalImage != null) {
				imageView.setImageBitmap(finalImage);
			} else {
				int imageWidth = activity.getResources().getDimensionPixelSize(R.dimen.item_avatar);
				// For the download the placeholder is chosen in order: the caller's small bitmap,
				// then a cached nick-based image of item_avatar width, then the shared empty
				// avatar.
				if (smallCachedAvatar != null) {
					aq.id(imageView).image(AvatarUtil.getAvatarUrlByBlobKey(user.avatar), true, true, 0, 0, smallCachedAvatar, 0);
				} else {
					Bitmap preset = aq.getCachedImage(AvatarUtil.getAvatarUrlByNick(user.nick, imageWidth, imageWidth));
					if (preset == null) {
						if (emptyProfile == null) {
							emptyProfile = BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_empty);
						}
						aq.id(imageView).image(AvatarUtil.getAvatarUrlByBlobKey(user.avatar), true, true, 0, 0, emptyProfile, 0);
					} else {
						aq.id(imageView).image(AvatarUtil.getAvatarUrlByBlobKey(user.avatar), true, true, 0, 0, preset, 0);
					}
				}
			}
		} else {

			imageView.setImageResource(R.drawable.avatar_empty);
		}
	}

	/**
	 * Handles the three choices of the editAvatar dialog; it reads and changes the enclosing
	 * activity's `user` field.
	 */
	protected class AvatarListener implements DialogInterface.OnClickListener {
		Activity activity = null;

		public AvatarListener(Activity activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int item) {
			// create the folder we will use to save the profile pictures
			new File(Environment.getExternalStorageDirectory() + "/" + PATH).mkdirs();

			// Each choice gets a fresh file named with the current milliseconds, and its URI is
			// stored before branching so onActivityResult can find it later.
			Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), PATH + "/nearchat_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
			PrefsManager.savePictureURI(activity, uri);

			try {
				// The camera writes straight to the stored URI through EXTRA_OUTPUT.
				if (item == 0) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					intent.putExtra("return-data", false);
					activity.startActivityForResult(intent, ProfileActivity.PICK_FROM_CAMERA);
				} else if (item == 1) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					activity.startActivityForResult(Intent.createChooser(intent, "Complete action using"), ProfileActivity.PICK_FROM_FILE);
				} else if (item == 2) {
					// Delete the photo from server
					UploadAvatarTask task = new UploadAvatarTask(ProfileActivity.this, ProfileActivity.this);
					// The upload runs with no URI, and both avatar fields are then cleared, so
					// updateScreen falls through to the empty drawable.
					task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR, (Uri[]) null);

					// Delete the photo from local
					user = PrefsManager.loadUser(ProfileActivity.this);
					user.avatar = null;
					user.avatarLocal = null;
					PrefsManager.saveUser(ProfileActivity.this, user);

					updateScreen();
				}
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes two PNG copies of the image at `uri` to the storage root, small and medium, and
	 * stores their URIs on the saved user.
	 */
	public static class DownsampleAvatarTask extends DradaroAsyncTask<Void, Void, Void> {

		private Uri uri = null;

		public DownsampleAvatarTask(Activity context, Uri uri) {
			super(context, null, null);
			this.uri = uri;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The small copy targets item_avatar pixels square; each copy has its own try, so a
			// failed small copy does not stop the medium one.
			int size = activity.getResources().getDimensionPixelSize(R.dimen.item_avatar);
			try {
				Bitmap resized = BitmapUtil.decodeSampledBitmapFromUri(activity, uri, size, size);

				File f = new File(Environment.getExternalStorageDirectory(), "nearchat_small_" + System.currentTimeMillis() + ".png");
				FileOutputStream out = new FileOutputStream(f);
				resized.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();

				// The user is reloaded right before each save so this field goes onto the latest
				// stored copy, including what savePicture just wrote.
				User user = PrefsManager.loadUser(activity);
				user.avatarLocalSmall = Uri.fromFile(f).toString();
				PrefsManager.saveUser(activity, user);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The medium copy asks for three times the small size: for example, 64 px gives 192
			// px.
			size = size * 3;
			try {
				Bitmap resized = BitmapUtil.decodeSampledBitmapFromUri(activity, uri, size, size);
				File f = new File(Environment.getExternalStorageDirectory(), "nearchat_medium_" + System.currentTimeMillis() + ".png");
				FileOutputStream out = new FileOutputStream(f);
				resized.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();

				User user = PrefsManager.loadUser(activity);
				user.avatarLocalMedium = Uri.fromFile(f).toString();
				PrefsManager.saveUser(activity, user);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	}
	
	/**
	 * Unsaved edits are written when the activity pauses, and only if a watched field changed
	 * since the last save.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (editing) {
			
			// etBio stays null until editBio runs, so the caught NullPointerException leaves the
			// bio untouched.
			try {
				user.bio = etBio.getText().toString().trim();
			} catch (NullPointerException e) {}
			

			// If the networks were never edited, etPhone is null, the first call throws, and none
			// of the seven fields change.
			try {
				user.phone = Utils.getTextFromEditText(etPhone);
				user.facebook = Utils.getTextFromEditText(etFacebook);
				user.twitter = Utils.getTextFromEditText(etTwitter);
				user.whatsapp = Utils.getTextFromEditText(etWhatsapp);
				user.line = Utils.getTextFromEditText(etLine);
				user.kik = Utils.getTextFromEditText(etKik);
				user.contactEmail = Utils.getTextFromEditText(etEmail);
			} catch (NullPointerException e) {}
			
			
			Toast.makeText(this, R.string.profile_saved, Toast.LENGTH_SHORT).show();
			user.lastEditDate = System.currentTimeMillis();
			PrefsManager.saveUser(this, user);
			editing = false;
		}
	}

	/**
	 * All three callbacks set the flag, so any change at all marks the profile as edited.
	 */
	private class EditTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			editing = true;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			editing = true;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			editing = true;
		}
	}
}
