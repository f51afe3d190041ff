/*
 * Runs the app's main screen: a four-page pager of nearby messages, nearby users, venues and one
 * venue's conversation, plus a side drawer with the profile, sign-out and five preference toggles.
 * onCreate wires the views, the location client and the toggle listener, then forces a first
 * location. onResume connects location, sends the user to login when none is stored, restores the
 * last page, starts loading for pages without data and restarts the periodic WaitTask; onPause
 * saves the page and undoes this. Background tasks report back through executeOk and executeError
 * by request id, which update the address label, reload pages or mark the profile as synced.
 * Several public static fields, such as instance, waitTask and lastGoogleAddress, hold state that
 * lives for the whole process rather than for one activity object.
 */
package com.dradaro.android.nearchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.bugsense.trace.BugSenseHandler;
import com.dradaro.android.nearchat.bean.GoogleAddress;
import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.bean.UserPreferences;
import com.dradaro.android.nearchat.login.LoginActivity;
import com.dradaro.android.nearchat.task.GCMRegisterTask;
import com.dradaro.android.nearchat.task.GetAddressTask;
import com.dradaro.android.nearchat.task.GetMessagesNearTask;
import com.dradaro.android.nearchat.task.GetMessagesVenueTask;
import com.dradaro.android.nearchat.task.GetNearFoursquareVenuesTask;
import com.dradaro.android.nearchat.task.GetUsersNearTask;
import com.dradaro.android.nearchat.task.SaveNotificationsPreferencesThread;
import com.dradaro.android.nearchat.task.UpdateUserProfileTask;
import com.dradaro.android.nearchat.task.UploadAvatarTask;
import com.dradaro.android.nearchat.task.WaitTask;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;
import com.dradaro.android.nearchat.utils.CommonAnimationsUtil;
import com.dradaro.android.nearchat.utils.GoogleLocationListener;
import com.dradaro.android.nearchat.utils.GoogleLocationUtils;
import com.dradaro.android.nearchat.utils.NotificationUtils;
import com.dradaro.android.nearchat.utils.PrefsManager;
import com.dradaro.android.nearchat.utils.StrictModeUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Acts as the location client's connection and failure listener, and as the DradaroTaskLauncher
 * that tasks started here call back through executeOk and executeError.
 */
public class PagerActivity extends ActionBarActivity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, DradaroTaskLauncher{
	/**
	 * Request code passed both to startResolutionForResult and to the error dialog built in
	 * showErrorDialog.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	/**
	 * Page count given to the pager. getItem and getPageTitle only handle indices 0 to 3, so
	 * changing this needs matching branches there.
	 */
	private static final int NUM_COLUMNS = 4;
	/**
	 * Key in the default SharedPreferences for the page index that onPause saves and onResume
	 * restores.
	 */
	public static final String PREF_LAST_VIEWPAGER_ITEM = "prefLastViewpagerItem";
	/**
	 * Request code for the login screen. onActivityResult finishes this activity when login
	 * returns and still no user is stored.
	 */
	public static final int REQUEST_CODE_LOGGED = 42;

	/**
	 * True between onResume and onPause.
	 */
	public static boolean screenActive = false;
	/**
	 * Set in onCreate. The click listeners, waitTaskStart and gestionarLoading (when given null)
	 * reach the activity through it.
	 */
	public static PagerActivity instance = null;
	/**
	 * At most one wait task is kept: waitTaskStart stops the previous one before storing a new
	 * one.
	 */
	public static WaitTask waitTask = null;
	/**
	 * Last address whose locality was non-empty. It is set only in executeOk and read by
	 * pintarGoogleAddress.
	 */
	public static GoogleAddress lastGoogleAddress = null;

	private CirclePageIndicator indicator;
	private LocationClient locationClient = null;
	private LocationRequest locationRequest;
	private GoogleLocationListener locationListener = null;
	public ViewPager viewPager;

	private TextView tvSignOut;
	private TextView tvAdress;
	private RelativeLayout actualDrawer;
	private ImageView ivAvatar;
	private TextView tvNick;
	private ImageView cbNotificationNear;
	private ImageView cbNotificationMention;
	private ImageView cbNotificationSound;
	private ImageView cbNotificationVibrate;
	private ImageView cbAccurateLocation;
	private LinearLayout layNotificationNear;
	private LinearLayout layNotificationMention;
	private LinearLayout layNotificationSound;
	private LinearLayout layNotificationVibrate;
	private LinearLayout layAccurateLocation;
	private LinearLayout layMyProfile;

	private ActionBar actionBar;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Check images loaded once by pintaCheckbox on first use and then reused for every toggle.
	 */
	private Drawable checkBoxEnabled = null;
	private Drawable checkBoxDisabled = null;

	/**
	 * Current toggle state. The shared click listener changes it and saves it after each click;
	 * pintarGoogleAddress reads its accurate-location flag.
	 */
	private UserPreferences userPreferences;

	/**
	 * The fragment fields below are set by getItem and stay null until the adapter has created
	 * that page; actialitzarFragments skips pages whose field is null.
	 */
	public SectionsPagerAdapter pagerAdapter=null;
	MessagesNearFragment fragmentMessagesNear = null;
	UsersNearFragment fragmentPeople = null;
	FoursquareFragment fragmentFoursquare = null;
	MessagesVenueFragment fragmentMessagesVenue = null;

	SharedPreferences prefs = null;
	/**
	 * Null until an error dialog has been shown, then true, so showErrorDialog runs at most once
	 * per activity object, whichever of the two error paths triggers it.
	 */
	Boolean errorDialogLaunched = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView. This one enables the title-bar
		// spinner that actialitzarFragments and gestionarLoading toggle.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		StrictModeUtil.activarStrictMode(this);
		BugSenseHandler.initAndStartSession(this, getString(R.string.bugsense_api_key));
		setContentView(R.layout.drw_layout);
		// Assigned before any listener or static helper that uses instance can run.
		instance = this;

		//DRAWER
		actionBar = getSupportActionBar();
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		actualDrawer = (RelativeLayout) findViewById(R.id.actualDrawer);

		// Both callbacks reset the title to the app name and invalidate the options menu, so the
		// bar is redrawn whenever the drawer opens or closes.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {
			public void onDrawerClosed(View view) {
				actionBar.setTitle(R.string.app_name);
				supportInvalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				actionBar.setTitle(R.string.app_name);
				supportInvalidateOptionsMenu();
			}
		};
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerListener(drawerToggle);
		// The home button is handled in onOptionsItemSelected, where it opens or closes the
		// drawer.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);


		// Create the adapter that will return a fragment for each of the sections of the app.
		pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(pagerAdapter);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		indicator = (CirclePageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);

		// The activity serves as both connection callback and failure listener. The client is
		// connected in onResume and disconnected in onPause.
		locationClient = new LocationClient(this, this, this);
		locationRequest = GoogleLocationUtils.createLocationRequest();
		locationListener = new GoogleLocationListener(this);

		tvAdress = (TextView) findViewById(R.id.tvAdress);
		CommonAnimationsUtil.loadAnimations(this);

		ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
		tvNick = (TextView) findViewById(R.id.tvNick);
		layMyProfile = (LinearLayout) findViewById(R.id.layProfile);
		// Opens the profile screen for the nick of the user stored at click time.
		layMyProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(instance, ProfileActivity.class);
				i.putExtra("nick", PrefsManager.loadUser(instance).nick);
				startActivity(i);
			}
		});

		tvSignOut = (TextView) findViewById(R.id.sign_out);
		// Clears the stored user and opens login. This activity is not finished, so its next
		// onResume finds no user and launches login for a result.
		tvSignOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefsManager.logoutUser(instance);
				startActivity(new Intent(instance, LoginActivity.class));
			}
		});

		layNotificationNear = (LinearLayout) findViewById(R.id.layNotificationNear);
		layNotificationMention = (LinearLayout) findViewById(R.id.layNotificationMention);
		layNotificationSound = (LinearLayout) findViewById(R.id.layNotificationSound);
		layNotificationVibrate = (LinearLayout) findViewById(R.id.layNotificationVibrate);
		layAccurateLocation = (LinearLayout) findViewById(R.id.layAccurateLocation);
		cbNotificationNear = (ImageView) findViewById(R.id.cbNotificationNear);
		cbNotificationMention = (ImageView) findViewById(R.id.cbNotificationMention);
		cbNotificationSound = (ImageView) findViewById(R.id.cbNotificationSound);
		cbNotificationVibrate = (ImageView) findViewById(R.id.cbNotificationVibrate);
		cbAccurateLocation = (ImageView) findViewById(R.id.cbAccurateLocation);

		//CHARGE PREFS
		userPreferences = PrefsManager.getUserPreferences(instance);
		// When nothing is saved, the defaults are used but not stored; they are first saved when a
		// toggle is clicked.
		if (userPreferences == null) {
			//DEFAULT PREFS
			userPreferences = new UserPreferences(true, true, true, true, false);
		}
		pintaCheckbox(cbNotificationNear, userPreferences.isNotificationNearEnabled);
		pintaCheckbox(cbNotificationMention, userPreferences.isNotificationMentionEnabled);
		pintaCheckbox(cbNotificationSound, userPreferences.isNotificationSoundEnabled);
		pintaCheckbox(cbNotificationVibrate, userPreferences.isNotificationVibrationEnabled);
		pintaCheckbox(cbAccurateLocation, userPreferences.isAccurateLocationEnabled);

		// One listener serves all five rows and picks the flag by the clicked view's id. Each
		// click flips that flag, repaints its check image, then saves the whole preferences object
		// on a new thread, even when the id matches no row.
		View.OnClickListener prefsClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();

				if (id == layNotificationNear.getId()) {
					//Notification Near changed
					userPreferences.isNotificationNearEnabled = !userPreferences.isNotificationNearEnabled;
					pintaCheckbox(cbNotificationNear, userPreferences.isNotificationNearEnabled);
				} else if (id == layNotificationMention.getId()) {
					//Notification Mention changed
					userPreferences.isNotificationMentionEnabled = !userPreferences.isNotificationMentionEnabled;
					pintaCheckbox(cbNotificationMention, userPreferences.isNotificationMentionEnabled);

				} else if (id == layNotificationSound.getId()) {
					//Notification Sound changed
					userPreferences.isNotificationSoundEnabled = ! userPreferences.isNotificationSoundEnabled;
					pintaCheckbox(cbNotificationSound, userPreferences.isNotificationSoundEnabled);

				} else if (id == layNotificationVibrate.getId()) {
					//Notification Vibrate changed
					userPreferences.isNotificationVibrationEnabled = !userPreferences.isNotificationVibrationEnabled;
					pintaCheckbox(cbNotificationVibrate, userPreferences.isNotificationVibrationEnabled);

				} else if (id == layAccurateLocation.getId()) {
					//Accurate Location changed
					userPreferences.isAccurateLocationEnabled = !userPreferences.isAccurateLocationEnabled;
					pintaCheckbox(cbAccurateLocation, userPreferences.isAccurateLocationEnabled);
					// Repaints the address under the new accurate-location choice by replaying the
					// cached lastGoogleAddress through executeOk with REQUEST_GOOGLE_ADDRESS. When no address is
					// cached yet, executeOk does nothing for it.
					executeOk(lastGoogleAddress, DradaroRequestIDs.REQUEST_GOOGLE_ADDRESS);
				}

				//SAVE PREFS
				Thread thread = new SaveNotificationsPreferencesThread(instance, userPreferences);
				thread.start();
			}
		};

		layNotificationNear.setOnClickListener(prefsClickListener);
		layNotificationMention.setOnClickListener(prefsClickListener);
		layNotificationSound.setOnClickListener(prefsClickListener);
		layNotificationVibrate.setOnClickListener(prefsClickListener);
		layAccurateLocation.setOnClickListener(prefsClickListener);
		
		// Si el registerId de GCM es nul ho intentem registrar
		if (GCMRegisterTask.getRegisterId(this) == null) {
			GCMRegisterTask task = new GCMRegisterTask(this, this);
			task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		//FORCEM UNA PRIMERA LOCALIZACIO
		locationListener.onLocationChanged(GoogleLocationUtils.getLastLocation(this));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Assigns the static flag through this. onPause clears it.
		this.screenActive = true;
		//If there is Google Services
		if (locationClient != null) locationClient.connect();

		//CARGUEM L'USUARI
		User user = PrefsManager.loadUser(this);
		// With no stored user, login opens for a result and the rest of onResume still runs;
		// onActivityResult finishes this activity if login leaves no user.
		if (user == null) {
			Intent i = new Intent(this, LoginActivity.class);
			startActivityForResult(i, REQUEST_CODE_LOGGED);
		} else {
			ProfileActivity.putUserAvatarOnImageView(this, ivAvatar, user, null);
			tvNick.setText(user.nick);
		}

		//CARGUEM EL VIEWPAGER ITEM SELECCIONAT PER ÚLTIMA VEGADA
		viewPager.setCurrentItem(prefs.getInt(PREF_LAST_VIEWPAGER_ITEM, 0));

		actialitzarFragments();
		
		waitTaskStart();	

		//Si l'usuari ha estat modificat el pujo al servidor
		if (user != null && user.lastEditDate > user.lastSyncDate) {
			// Runs only when the profile was edited after its last sync. executeOk with
			// REQUEST_UPDATE_PROFILE_USER sets lastSyncDate to the current time, so the next
			// onResume does not upload again.
			UpdateUserProfileTask updateTask = new UpdateUserProfileTask(this, this);
			updateTask.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR, user);
			
			// Refreshes the lists, which may show the edited profile. A static adapter is null
			// before its page has loaded, and the resulting exception is ignored, so each refresh
			// is independent.
			try {
				MessagesNearFragment.messageAdapter.notifyDataSetChanged();
			} catch (Exception e) {}
			try {
				UsersNearFragment.usersAdapter.notifyDataSetChanged();
			} catch (Exception e) {}
			try {
				MessagesVenueFragment.messageAdapter.notifyDataSetChanged();
			} catch (Exception e) {}
		}
		
		// Treiem la notificació
		NotificationUtils.removeNotification(this);
		
		// Posem el comptador de missatges a 0
		UserPreferences prefs = PrefsManager.getUserPreferences(this);
		prefs.unreadMessageCount = 0;
		PrefsManager.saveUserPreferences(this, prefs);

		//PINTEM L'ADREÇA
		if (lastGoogleAddress != null) {
			pintarGoogleAddress();
		}
	}

	/**
	 * Needs a last known location, or it only shows the spinner. Otherwise it starts a load for
	 * each created page whose static adapter is still null, unless that task type's static
	 * taskRunning flag is set, and always requests the address. The two message pages switch to
	 * their loading layout even when their task is already running.
	 */
	public void actialitzarFragments() {
		Location loc = GoogleLocationUtils.getLastLocation(this);
		if (loc!=null) {
			if (fragmentMessagesNear!=null && MessagesNearFragment.messageAdapter == null) {
				fragmentMessagesNear.changeLayoutToLoadingMessages();
				if (!GetMessagesNearTask.taskRunning) {
					GetMessagesNearTask taskMessages = new GetMessagesNearTask(fragmentMessagesNear.getActivity(), fragmentMessagesNear, DradaroRequestIDs.REQUEST_GET_MESSAGES_WITH_SCROLL); 
					taskMessages.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			if (fragmentPeople!=null && UsersNearFragment.usersAdapter == null) {
				if (!GetUsersNearTask.taskRunning) {
					GetUsersNearTask taskUsers = new GetUsersNearTask(fragmentPeople.getActivity(), fragmentPeople); 
					taskUsers.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			if (fragmentFoursquare!=null && FoursquareFragment.foursquareAdapter == null) {
				if (!GetNearFoursquareVenuesTask.taskRunning) {
					GetNearFoursquareVenuesTask taskFoursquare = new GetNearFoursquareVenuesTask(fragmentFoursquare.getActivity(), fragmentFoursquare);
					taskFoursquare.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			if (fragmentMessagesVenue!=null && MessagesVenueFragment.messageAdapter == null) {
				fragmentMessagesVenue.changeLayoutToLoadingMessages();
				if (!GetMessagesVenueTask.taskRunning) {
					GetMessagesVenueTask taskMessages = new GetMessagesVenueTask(fragmentMessagesVenue.getActivity(), fragmentMessagesVenue, DradaroRequestIDs.REQUEST_GET_MESSAGES_WITH_SCROLL); 
					taskMessages.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			
			// Obtenim l'adreça
			GetAddressTask taskAddress = new GetAddressTask(this, this);
			// Reads the last location again instead of reusing loc. The address result reaches
			// executeOk as REQUEST_GOOGLE_ADDRESS.
			taskAddress.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR, GoogleLocationUtils.getLastLocation(this));
			
		} else {
			setProgressBarIndeterminateVisibility(Boolean.TRUE);
		}
	}

	@Override
	protected void onPause() {
		// Order: save the page, stop the wait task, drop location updates and disconnect, then
		// call super.
		this.screenActive = false;
		//ÚLTIMA PESTANA VISITADA
		prefs.edit().putInt(PREF_LAST_VIEWPAGER_ITEM, viewPager.getCurrentItem()).commit();
		
		//Aturem Wait
		waitTaskStop();

		// Updates are removed only while connected, and a client still connecting is
		// disconnected too; onConnected adds them again after the next connect in onResume.
		if (locationClient!=null) {
			if (locationClient.isConnected()) locationClient.removeLocationUpdates(locationListener);
			locationClient.disconnect();
		}
		super.onPause();
	}

	/**
	 * Stops and forgets the current wait task; does nothing when there is none.
	 */
	public static void waitTaskStop() {
		if (PagerActivity.waitTask!=null) {
			waitTask.stop();
			waitTask = null;
		}
	}
	
	/**
	 * Replaces any wait task with a new one built on instance and 60000. Any exception is ignored,
	 * which can leave no wait task or one that was stored but not started.
	 */
	public static void waitTaskStart() {
		try {
			waitTaskStop();
			waitTask = new WaitTask(instance, instance, 60000);
			waitTask.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the login result is handled. Other request codes, including
		// CONNECTION_FAILURE_RESOLUTION_REQUEST, fall through with no action.
		if (requestCode == REQUEST_CODE_LOGGED) {
			if (PrefsManager.loadUser(getApplicationContext()) == null) finish();
		}
	}

	//******************************* GOOGLE API CLIENT **************************************

	private boolean servicesConnected() {
		// Returns true when Play services is available. Otherwise it shows the error dialog, once
		// per activity object, and returns false.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (ConnectionResult.SUCCESS == resultCode) {
			Log.d("Location Updates", "Google Play services is available.");
			return true;
		} else {
			if (errorDialogLaunched==null) {
				showErrorDialog(resultCode);
				errorDialogLaunched = true;
			}
			return false;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		//Ocorre quan falla la connexió amb Google Api Client
		//Si existeix resolució intentem solucionar l'error
		if (connectionResult.hasResolution()) {
			try {
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
				/*
				 * Thrown if Google Play services canceled the original
				 * PendingIntent
				 */
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			//No podem obtenir la localització.
			if (errorDialogLaunched==null) {
				showErrorDialog(connectionResult.getErrorCode());
				errorDialogLaunched = true;
			}
		}
	}


	/**
	 * Wraps a ready-made Dialog so the fragment manager can show it. onCreateDialog returns
	 * whatever setDialog stored, so setDialog must be called before show.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		private Dialog dialog = null;
		public void setDialog(Dialog d) {
			dialog = d;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return dialog;
		}
	}

	private void showErrorDialog(int errorCode) {
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
				this, CONNECTION_FAILURE_RESOLUTION_REQUEST);

		// getErrorDialog gives null for codes that have no dialog, and then nothing is shown.
		if (errorDialog != null) {
			ErrorDialogFragment errorFragment = new ErrorDialogFragment();
			errorFragment.setDialog(errorDialog);
			errorFragment.show(getSupportFragmentManager(), "Location Updates");
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Updates are requested only once connected. They go to the same listener until onPause
		// removes them.
		locationClient.requestLocationUpdates(locationRequest, locationListener);
	}
	@Override
	public void onDisconnected() {}

	//******************************* MÈTODES PROPIS **************************************
	private void pintarGoogleAddress() {
		// Does nothing unless the cached address has a non-empty locality. With accurate location
		// on, it shows processedStreet; off, it shows locality. A hidden label fades in; a visible
		// one only changes text.
		if (lastGoogleAddress != null) {
			if (lastGoogleAddress.locality!=null) if (!lastGoogleAddress.locality.toString().equals("")) {
				if (userPreferences.isAccurateLocationEnabled) {
					tvAdress.setText(lastGoogleAddress.processedStreet.toString());
				} else {
					tvAdress.setText(lastGoogleAddress.locality.toString());
				}

				if (tvAdress.getVisibility() == View.INVISIBLE) {
					tvAdress.startAnimation(CommonAnimationsUtil.fadeIn);
					tvAdress.setVisibility(View.VISIBLE);
				}
			}
		}
	}


	@Override
	public void executeOk(Object result, Integer requestId) {
		if (requestId!=null) {
			if (requestId.equals(DradaroRequestIDs.REQUEST_GOOGLE_ADDRESS)) {
				//RETORN Adreça
				if (result != null) {
					GoogleAddress ga = (GoogleAddress) result;
					// An address with no locality or an empty one is dropped, so the previously
					// shown address stays.
					if (ga.locality != null && !ga.locality.equals("")) {
						lastGoogleAddress = ga;
						pintarGoogleAddress();
					}
				}
			} else if (requestId.equals(DradaroRequestIDs.REQUEST_WAIT)) {
				//CONNEXIÓ RECUPERADA
				if (MessagesNearFragment.instance!=null && !GetMessagesNearTask.taskRunning) {
					// REQUEST_WAIT reloads every fragment that currently has a static instance,
					// skipping any whose task is already running.
					GetMessagesNearTask task = new GetMessagesNearTask(this, MessagesNearFragment.instance, DradaroRequestIDs.REQUEST_GET_MESSAGES_WITHOUT_SCROLL); 
					task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
				}
				if (UsersNearFragment.instance != null && !GetUsersNearTask.taskRunning) {
					GetUsersNearTask task = new GetUsersNearTask(this, UsersNearFragment.instance);
					task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
				}
				if (FoursquareFragment.instance!=null && !GetNearFoursquareVenuesTask.taskRunning) {
					GetNearFoursquareVenuesTask task = new GetNearFoursquareVenuesTask(this, FoursquareFragment.instance);
					task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
				}
				if (MessagesVenueFragment.instance != null && !GetMessagesVenueTask.taskRunning) {
					GetMessagesVenueTask task = new GetMessagesVenueTask(this, MessagesVenueFragment.instance, DradaroRequestIDs.REQUEST_GET_MESSAGES_WITHOUT_SCROLL); 
					task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else if (requestId.equals(DradaroRequestIDs.REQUEST_GOOGLE_CLOUD_MESSAGING)) {
				// Confirms with a short toast that push registration succeeded.
				Toast.makeText(this, "GCM OK!", Toast.LENGTH_SHORT).show();
			} else if (requestId.equals(DradaroRequestIDs.REQUEST_UPDATE_PROFILE_USER)) {
				User user = PrefsManager.loadUser(this);
				// Signed out while the upload ran: no user is left to mark.
				if (user != null) {
					user.lastSyncDate = System.currentTimeMillis();
					PrefsManager.saveUser(this, user);
				}
			}
		} else {
			// A null request id changes nothing on screen and is only reported to the crash
			// reporter as an exception.
			Exception e = new Exception("requestId \u00ef\u00bf\u00bds nul!"); 
			BugSenseHandler.sendException(e);
		}
	}

	@Override
	public void executeError(final Exception e, Integer requestId) {
		// Only failures for REQUEST_GOOGLE_ADDRESS are handled, fading the address out if it is visible.
		if (requestId.equals(DradaroRequestIDs.REQUEST_GOOGLE_ADDRESS)) {
			if (tvAdress.getVisibility() == View.VISIBLE) {
				tvAdress.startAnimation(CommonAnimationsUtil.fadeOut);
				tvAdress.setVisibility(View.INVISIBLE);
			}
		}
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home toggles the drawer and consumes the event. Every other item goes to the superclass.
		boolean esCorrecte;
		switch (item.getItemId()) {

		case android.R.id.home:
			if (drawerLayout.isDrawerOpen(actualDrawer)) {
				drawerLayout.closeDrawers();
			} else {
				drawerLayout.openDrawer(actualDrawer);
			}
			esCorrecte = true;
			break;
		default:
			esCorrecte = super.onOptionsItemSelected(item);
		}
		return esCorrecte;
	}


	/**
	 * Shows the on or off check image for isEnabled, loading each drawable once on first use.
	 */
	private void pintaCheckbox(ImageView imgView, boolean isEnabled) {
		if (checkBoxEnabled == null) {
			checkBoxEnabled = getResources().getDrawable(R.drawable.btn_check_on_holo_light);
		}
		if (checkBoxDisabled == null) {
			checkBoxDisabled = getResources().getDrawable(R.drawable.btn_check_off_holo_light);
		}

		if (isEnabled) {
			imgView.setImageDrawable(checkBoxEnabled);
		} else {
			imgView.setImageDrawable(checkBoxDisabled);
		}
	}


	//******************************* SEGUENT FRAGMENT ********************
	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Pages are created on demand through getItem, and the dots indicator follows the same
		 * pager.
		 */
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;

			if (i == 0) {
				fragmentMessagesNear = new MessagesNearFragment();
				fragment = fragmentMessagesNear;
			} else if (i==1) {
				fragmentPeople = new UsersNearFragment();
				fragment = fragmentPeople;
			} else if (i==2) { 
				fragmentFoursquare = new FoursquareFragment();
				fragment = fragmentFoursquare;
			} else if (i==3) {
				fragmentMessagesVenue = new MessagesVenueFragment();
				fragment = fragmentMessagesVenue;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return NUM_COLUMNS;
		}

		@Override
		public CharSequence getPageTitle(int i) {
			String slidePageTitle="";
			if (i == 0) {
				slidePageTitle = getResources().getString(R.string.pager_title_chat);
			} else if (i==1) {
				slidePageTitle = getResources().getString(R.string.pager_title_people);
			} else if (i==2) { 
				slidePageTitle = getResources().getString(R.string.pager_title_venues_list);
			} else if (i==3) {
				UserPreferences prefs = PrefsManager.getUserPreferences(PagerActivity.this);
				slidePageTitle = prefs.selectedVenueName;
				if (slidePageTitle==null) 
					slidePageTitle = getResources().getString(R.string.pager_title_venue_conversation);
			}
			return slidePageTitle;
		}
	}


	/**
	 * Shows the spinner when any of the five task flags is set and hides it otherwise. It is
	 * applied to the given activity, or to instance when a is null.
	 */
	public static void gestionarLoading(Activity a) {
		if (GetMessagesNearTask.taskRunning || 
				GetUsersNearTask.taskRunning || 
				GetNearFoursquareVenuesTask.taskRunning || 
				GetMessagesVenueTask.taskRunning || 
				UploadAvatarTask.taskRunning) {
			if (a!=null) {
				a.setProgressBarIndeterminateVisibility(Boolean.TRUE);
			} else {
				instance.setProgressBarIndeterminateVisibility(Boolean.TRUE);
			}
		} else {
			if (a!=null) {
				a.setProgressBarIndeterminateVisibility(Boolean.FALSE);
			} else {
				instance.setProgressBarIndeterminateVisibility(Boolean.FALSE);
			}
		}
	}


	@Override
	public void onBackPressed() {
		// Back first steps to the previous page with animation; only on page 0 does it leave the
		// activity.
		if (viewPager.getCurrentItem() > 0) {
			viewPager.setCurrentItem(viewPager.getCurrentItem()-1, true);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Starts the analytics session for this activity. onStop ends it.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	    // clean all memory cached image to free some space
	    BitmapAjaxCallback.clearCache();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		//ENTENEM QUE ÉS ON PASSEM DE L'APP A ALTRA COSA
		if (isTaskRoot()) {
			// clean up the file cache in external storage
			long triggerSize = 3000000; // starts cleaning when cache size is larger than 3M
			long targetSize = 2000000;      // remove oldest cache until size is down to 2M
			AQUtility.cleanCacheAsync(this, triggerSize, targetSize);
		}
	}

}
