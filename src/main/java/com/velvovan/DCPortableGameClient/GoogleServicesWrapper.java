/*
 * Process-wide singleton that connects native game code to Play Games, Plus and app-state services
 * through one GoogleApiClient. Each static entry point checks for the instance and forwards to it.
 * Instance methods act only while the client is connected. Otherwise they log, or for the
 * achievements and leaderboard screens they store a pending action that onConnected replays. A
 * flag saved in shared preferences decides whether onStart signs in on its own. Connection
 * failures that have a resolution start a resolution activity, and onActivityResult then resumes
 * or abandons the connection. The host activity must forward onStart, onStop and onActivityResult.
 */
package com.velvovan.DCPortableGameClient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class GoogleServicesWrapper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	
	private static final String LOG_TAG = "DCGSW";
	
	/**
	 * Pending-action codes. Zero means nothing is pending, and onConnected resets the action to
	 * zero after replaying it.
	 */
	private static final int ACTION_SHOW_ACHIEVEMENTS = 0x8000;
	private static final int ACTION_SHOW_LEADERBOARD = 0x8001;
	
	/**
	 * Request codes for startActivityForResult and for resolutions. onActivityResult dispatches on
	 * them.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 0x9000;
	private static final int REQUEST_ACHIEVEMENTS = 0x9001;
	private static final int REQUEST_LEADERBOARD = 0x9002;
	private static final int REQUEST_SHARE = 0x9003;
	private static final int REQUEST_CHECKAPP = 0x9004;
	
	private static GoogleServicesWrapper s_instance = null;
	
	private GoogleApiClient mGAPIClient;
	/**
	 * Non-null while a resolution activity is running. onStart skips auto-connect during that time
	 * so it does not race the resolution.
	 */
	private ConnectionResult mConnectionResult;
	private Activity mActivity;
	private int mPendingAction;
	private String mPendingLeaderboardId;
	private boolean mIsConnecting;
	private boolean mDefaultLoginState;
	/**
	 * Temporary photo written for a share. It is deleted when the share activity returns.
	 */
	private File mPendingPhoto;
	private Context mContext;
	
	/**
	 * The first call creates the instance; a later call, as from a recreated activity, hands it the
	 * new activity for screens and dialogs.
	 */
	public static void init(Activity activity) {
		if (GoogleServicesWrapper.s_instance == null) {
			GoogleServicesWrapper.s_instance = new GoogleServicesWrapper(activity);
		}
		GoogleServicesWrapper.s_instance.mActivity = activity;
	}
	
	public static GoogleServicesWrapper instance() {
		return GoogleServicesWrapper.s_instance;
	}
	
	/**
	 * Casts the stored activity to DCPortableGameClient, so init must have been given that
	 * activity type.
	 */
	public static void showAppPlusOneButton(String align, int pad_l, int pad_t, int pad_r, int pad_b) {
		if (GoogleServicesWrapper.s_instance != null && GoogleServicesWrapper.s_instance.mActivity != null) {
			((DCPortableGameClient)GoogleServicesWrapper.s_instance.mActivity).showAppPlusOneButton(align, pad_l, pad_t, pad_r, pad_b);
		}
	}
	
	public static void hideAppPlusOneButton() {
		if (GoogleServicesWrapper.s_instance != null && GoogleServicesWrapper.s_instance.mActivity != null) {
			((DCPortableGameClient)GoogleServicesWrapper.s_instance.mActivity).hideAppPlusOneButton();
		}
	}
	
	/**
	 * True only when an instance and activity exist and Play services reports SUCCESS.
	 */
	public static boolean available() {
		if (GoogleServicesWrapper.s_instance != null && GoogleServicesWrapper.s_instance.mActivity != null) {
			Context context = GoogleServicesWrapper.s_instance.mActivity;
			int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			boolean G_plus_is_installed = true;

			Log.d(LOG_TAG,"Available:"+available);
			Log.d(LOG_TAG,"Google+ installed?: "+G_plus_is_installed);
			
			if ( available == ConnectionResult.SUCCESS)
			{
				return true;
			}
		} else {
			return false;
		}
		return false;
	}
	
	/**
	 * Does nothing while a connect is already in flight.
	 */
	public static void connect() {
		if (GoogleServicesWrapper.s_instance != null) {
			Log.i(LOG_TAG, "Connect!");
			GoogleServicesWrapper.s_instance._connect();
		} else {
			Log.e(LOG_TAG, "Static Instance Not Registered");
		}
	}
	
	/**
	 * Explicit: signs out and clears the saved login flag, so later onStart calls do not
	 * reconnect.
	 */
	public static void disconnect() {
		if (GoogleServicesWrapper.s_instance != null) {
			Log.i(LOG_TAG, "Disconnect!");
			GoogleServicesWrapper.s_instance._disconnect(true);
		} else {
			Log.e(LOG_TAG, "Static Instance Not Registered");
		}
	}
	
	public static String getCurrentAccountName() {
		if (GoogleServicesWrapper.s_instance != null) {
			return GoogleServicesWrapper.s_instance._getCurrentAccountName();
		} else {
			Log.e(LOG_TAG, "Static Instance Not Registered");
		}
		return null;
	}
	
	public static String getProfileId() {
		if (GoogleServicesWrapper.s_instance != null) {
			return GoogleServicesWrapper.s_instance._getProfileId();
		} else {
			Log.e(LOG_TAG, "Static Instance Not Registered");
		}
		return null;
	}

	/**
	 * False when no instance exists.
	 */
	public static boolean isConnected(){
		boolean isConnected = false;
		if (GoogleServicesWrapper.s_instance != null) {
			isConnected = GoogleServicesWrapper.s_instance._isConnected();
		} else {
			Log.e(LOG_TAG, "Static Instance Not Registered");
		}
		return isConnected;
	}
	public static void unlockAchievement(String achievement_id) {
		if (GoogleServicesWrapper.s_instance != null) {
			GoogleServicesWrapper.s_instance._unlockAchievement(achievement_id);
		} else {
			Log.e(LOG_TAG, "Static Instance Not Registered");
		}
	}
	
	public static void incrementAchievement(String achievement_id, int numSteps) {
		if (GoogleServicesWrapper.s_instance != null) {
			GoogleServicesWrapper.s_instance._incrementAchievement(achievement_id, numSteps);
		} else {
			Log.i(LOG_TAG, "Static Instance Not Registered");
		}
	}
	
	public static void showAchievements() {
		if (GoogleServicesWrapper.s_instance != null) {
			GoogleServicesWrapper.s_instance._showAchievements();
		} else {
			Log.e(LOG_TAG, "Static Instance Not Registered");
		}
	}
	
	public static void submitScore(String leaderboard_id, long score) {
		if (GoogleServicesWrapper.s_instance != null) {
			GoogleServicesWrapper.s_instance._submitScore(leaderboard_id, score);
		} else {
			Log.e(LOG_TAG, "Static Instance Not Registered");
		}
	}
	
	public static void showLeaderboard(String leaderboard_id) {
		if (GoogleServicesWrapper.s_instance != null) {
			Log.i(LOG_TAG, "showLeaderboard");
			GoogleServicesWrapper.s_instance._showLeaderboard(leaderboard_id);
		} else {
			Log.e(LOG_TAG, "Static Instance Not Registered");
		}
	}
	
	public static void share(String mimeType, String text, String url, byte[] photo) {
		if (GoogleServicesWrapper.s_instance != null) {
			GoogleServicesWrapper.s_instance._share(mimeType, text, url, photo);
		} else {
			Log.e(LOG_TAG, "Static Instance Not Registered");
		}
	}
	
	/**
	 * Reads the saved login flag before building the client, so the first onStart can decide
	 * whether to auto-connect.
	 */
	private GoogleServicesWrapper(Activity activity) {
		// Initialize the GoogleApiClient.
		this.mActivity = activity;

		//Load Saved in G+State
		SharedPreferences gplusState  = this.mActivity.getSharedPreferences("G+State", Context.MODE_PRIVATE);
		// Set true after every successful connect and false on explicit sign-out, a declined
		// resolution or a reconnect-required result. When true, onStart connects automatically.
		this.mDefaultLoginState = gplusState.getBoolean("GMS_LOGIN_STATE", false);

		//Create API
		GoogleApiClient.Builder gac = new GoogleApiClient.Builder(activity, this, this);

		// The reconnect-required path in onActivityResult rebuilds the client with this same set
		// of APIs and scopes, so the two must stay in step.
		gac.addApi(Games.API).addApi(Plus.API).addApi(AppStateManager.API);
		gac.addScope(Games.SCOPE_GAMES);
		gac.addScope(Plus.SCOPE_PLUS_LOGIN);
		gac.addScope(AppStateManager.SCOPE_APP_STATE);

		this.mGAPIClient = gac.build();
	}
	
	public boolean _isConnected() {

		return mGAPIClient == null ? false : mGAPIClient.isConnected();
	}
	
	public void onStart() {
		
		Log.i(LOG_TAG, "On Start.");
	
		// Order matters here: a running resolution wins over auto-login, and auto-login is skipped
		// while a connect is in flight.
		if ( mConnectionResult != null) {
			
			Log.i(LOG_TAG, "Waiting for OnActivityResult, do nothing.");
			
		} else if (this.mDefaultLoginState && !this.mIsConnecting) {
			
			Log.i(LOG_TAG, "Default Login");
			this._connect();
						
		} else {

			if (this.mDefaultLoginState) {
				
				Log.i(LOG_TAG, "Default Login State is true");
				
			} else {
				
				Log.i(LOG_TAG, "Default Login State is false");
				
			}
			
		}
	
	}
	
	public void onStop() {
		
		Log.i(LOG_TAG, "On Stop");

		// Non-explicit disconnect keeps the saved login flag, so the next onStart connects again.
		this._disconnect(false);

	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.i(LOG_TAG, "onActivityResult RequestCode:" + Integer.toHexString(requestCode) + " resultCode:" + Integer.toHexString(resultCode));

		if (requestCode == REQUEST_CODE_RESOLVE_ERR) {
			
			if (resultCode == Activity.RESULT_OK) {

				// Cleared before reconnecting so onStart stops waiting. A new failure sets it
				// again.
				this.mConnectionResult = null;
				
				Log.i(LOG_TAG, "onActivityResult Received. Continuing with GMS connection");
				this.mGAPIClient.connect();

			} else {

				this.mConnectionResult = null;
				// Clearing the flag lets a later _connect try again.
				this.mIsConnecting = false;
				
				// Update Login Information

				SharedPreferences prefs = mActivity.getSharedPreferences("G+State", Context.MODE_PRIVATE);
	
				prefs.edit().putBoolean("GMS_LOGIN_STATE", false).commit();
				this.mDefaultLoginState = false;
				// _disconnect(true) signs out only if the client reports connected. In every case
				// the saved flag is already false.
				this._disconnect(true);
			}

		} else if (requestCode == REQUEST_SHARE){

				// Runs whatever the result code is, so the temporary photo is removed even when
				// the share was cancelled.
				if (mPendingPhoto != null) {
					
					Log.i("SharePhotoProvider", "Deleting File: " + mPendingPhoto.getPath());
					mPendingPhoto.delete();
					mPendingPhoto = null;
				} 
				
		} else if ((requestCode == REQUEST_ACHIEVEMENTS || requestCode == REQUEST_LEADERBOARD) && resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {

			// Reset the login state and rebuild the client.
			this.mConnectionResult = null;
			// The games UI reported the session invalid. The old client is disconnected and a new one
			// is built without connecting, and native code is told the connection is suspended.
			this.mIsConnecting = false;

			SharedPreferences prefs = mActivity.getSharedPreferences("G+State", Context.MODE_PRIVATE);
			prefs.edit().putBoolean("GMS_LOGIN_STATE", false).commit();
			this.mDefaultLoginState = false;
			this.mGAPIClient.disconnect();
			
			GoogleApiClient.Builder gac = new GoogleApiClient.Builder(this.mActivity, this, this);

			gac.addApi(Games.API).addApi(Plus.API).addApi(AppStateManager.API);
			gac.addScope(Games.SCOPE_GAMES);
			gac.addScope(Plus.SCOPE_PLUS_LOGIN);
			gac.addScope(AppStateManager.SCOPE_APP_STATE);
			
			this.mGAPIClient = gac.build();
			// Called directly with cause 0 so native code learns the session ended.
			this.onConnectionSuspended(0);

		}
	}

	public void _connect() {
		// Prevents overlapping connects. The flag is cleared in onConnected, after a declined
		// resolution, on a failure without resolution, and on the reconnect-required path.
		if (!this.mIsConnecting) {
			this.mIsConnecting = true;
			this.mGAPIClient.connect();			
		}
	}
	
	public void _disconnect(boolean explicit) {

		// Non-explicit only drops the connection. Explicit starts a sign-out, disconnects right
		// away without waiting for it, and saves false. The sign-out callback notifies native code
		// on STATUS_OK. Neither branch acts while the client is not connected.
		if (!explicit && this.mGAPIClient.isConnected()) {
			this.mGAPIClient.disconnect();
		} else if (explicit && this.mGAPIClient.isConnected()) {
			
			Games.signOut(this.mGAPIClient).setResultCallback(new ResultCallback<Status>() {

				@Override
				public void onResult(Status status) {
					if (status.getStatusCode() == GamesStatusCodes.STATUS_OK) {
						Log.i(LOG_TAG, "Connection Suspended");
						GoogleServicesWrapper.this.nativeOnGMSSuspended();
					}
				}
				
			});
			this.mGAPIClient.disconnect();

			// Update Login Information
			this.mDefaultLoginState = false;
			SharedPreferences prefs = mActivity.getSharedPreferences("G+State", Context.MODE_PRIVATE);

			prefs.edit().putBoolean("GMS_LOGIN_STATE", false).commit();
		}

	}
	
	public String _getCurrentAccountName() {

		String accountName = null;
		try {
			// Without the account permission, a SecurityException is caught and null is returned.
			accountName = Games.getCurrentAccountName(this.mGAPIClient);
		} catch (SecurityException e) {
			Log.e(LOG_TAG, "App does not have the GET_ACCOUNTS permission");
		}
		return accountName;
	}
	
	public String _getProfileId() {
		
		// null while not connected or while the profile is unavailable.
		if (!this.mGAPIClient.isConnected()) {
			return null;
		}
		Person person = Plus.PeopleApi.getCurrentPerson(this.mGAPIClient);
		return person == null ? null : person.getId();
		
	}

	public void _unlockAchievement(String achievement_id) {
		
		if (this.mGAPIClient.isConnected()) {
			// Not queued: an unlock made while disconnected is lost, and only a warning is logged.
			Games.Achievements.unlock(this.mGAPIClient, achievement_id);			
		} else {
			
			Log.w(LOG_TAG,"Login Google+ to unlock achievement"); 
		}
		
	}
	
	public void _incrementAchievement(String achievement_id, int numSteps) {
		
		if (this.mGAPIClient.isConnected()) {
			Games.Achievements.increment(this.mGAPIClient, achievement_id, numSteps);
		} else {
			Log.w(LOG_TAG,"Login Google+ to increment achievement"); 
		}
	}
	
	public void _showAchievements() {
		
		// Example: a call while disconnected stores ACTION_SHOW_ACHIEVEMENTS and connects.
		// onConnected calls this method again, now connected, which opens the screen, and then
		// resets the action. If a connect is already running, _connect does nothing, but that
		// connect still replays the action.
		if (!this.mGAPIClient.isConnected()) {
			
			this.mPendingAction = ACTION_SHOW_ACHIEVEMENTS;
			this._connect();

		} else {
			
			this.mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(this.mGAPIClient), REQUEST_ACHIEVEMENTS);

		}
	}
	
	public void _submitScore(String leaderboard_id, long score) {
		
		// Scores sent while disconnected are dropped without a log.
		if (this.mGAPIClient.isConnected()) {
			Games.Leaderboards.submitScore(this.mGAPIClient, leaderboard_id, score);
		}
	}
	
	public void _showLeaderboard(String leaderboard_id) {
		
		if (!this.mGAPIClient.isConnected()) {
			
			this.mPendingAction = ACTION_SHOW_LEADERBOARD;
			// The id is kept so onConnected can replay the request for the same leaderboard.
			this.mPendingLeaderboardId = leaderboard_id;
			this._connect();

		} else {
			
			this.mActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(this.mGAPIClient, leaderboard_id), REQUEST_LEADERBOARD);
			
		}
		
	}
	
	public Context getContext() {
		
		return this.mActivity;
		
	}

	
	private native void nativeOnGMSConnected();
	private native void nativeOnGMSSuspended();
	private native void nativeOnGMSConnectionFailed();

	@Override
	public void onConnected(Bundle connectionHint) {

		Log.i(LOG_TAG, "Connected");
		
		// Saves true so every later onStart signs in automatically.
		this.mIsConnecting = false;
		
		// Update Login Information
		SharedPreferences prefs = this.getContext().getSharedPreferences("G+State", Context.MODE_PRIVATE);
		
		this.mDefaultLoginState = true;
		
		prefs.edit().putBoolean("GMS_LOGIN_STATE", true).commit();	
		
		this.nativeOnGMSConnected();
		
		// Replays at most one stored screen request. Resetting it afterwards stops it from
		// reopening on later connects.
		switch (mPendingAction) {
		
		case ACTION_SHOW_ACHIEVEMENTS:
			
			this._showAchievements();
			
			break;
			
		case ACTION_SHOW_LEADERBOARD:
			
			this._showLeaderboard(this.mPendingLeaderboardId);
			
			break;

		default:
			break;
		}
		
		this.mPendingAction = 0;
		
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
		Log.i(LOG_TAG, "Connection Suspended");
		
		this.nativeOnGMSSuspended();
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		// With a resolution, the result is stored and its activity started. If that cannot start,
		// the stored result is cleared and the connect is retried directly, with mIsConnecting
		// still set. Without a resolution, the connecting flag is cleared and native code is told
		// of the failure.
		if (result.hasResolution()) {
			this.mConnectionResult = result;
			try {
				result.startResolutionForResult(this.mActivity, REQUEST_CODE_RESOLVE_ERR);
			} catch (IntentSender.SendIntentException e) {
				this.mConnectionResult = null;
				this.mGAPIClient.connect();
			}			
		} else {

			this.mIsConnecting = false;
			this.nativeOnGMSConnectionFailed();
		}
	}

	public void _share(String mimeType, String text, String url, byte[] photo) {

		// Checks Play services first. Any result other than SUCCESS shows the library's error
		// dialog on the UI thread instead of sharing.
		final int check = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this.mActivity);

		if (check != ConnectionResult.SUCCESS) {

			this.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					Dialog d = GooglePlayServicesUtil.getErrorDialog(check,
							GoogleServicesWrapper.this.mActivity, REQUEST_CHECKAPP);
					d.show();

				}
			});
		} else if (canShare()) {

			PlusShare.Builder builder = new PlusShare.Builder(this.mActivity);

			if (mimeType == null || mimeType.length() == 0) {

				// A missing or empty mime type throws instead of sharing, so callers must always
				// pass one.
				throw new RuntimeException("Mime type is required");

			} else {

				builder.setType(mimeType);

				if (text != null && text.length() > 0) {
					builder.setText(text);
				}
				if (url != null && url.length() > 0) {

					builder.setContentUrl(Uri.parse(url));

				}
				if (photo != null) {

					try {
						Random rnd = new Random();
						// The photo bytes go to a cache-directory temp file with a random prefix.
						// Its URI uses the authority of the package name plus .share, so a content
						// provider under that authority has to serve it. If writing fails, the
						// share goes ahead without the photo.
						File f = File.createTempFile(
								"plusphoto" + Integer.toString(rnd.nextInt()),
								null, this.mActivity.getCacheDir());
						Log.i("SharePhotoProvider", "Creating:" + f.getPath());
						FileOutputStream fos = new FileOutputStream(f);
						fos.write(photo);
						fos.flush();
						fos.close();

						mPendingPhoto = f;
						builder.setStream(Uri.parse("content://"
								+ this.mActivity.getPackageName()
								+ ".share/photo/" + f.getName()));

					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				Intent i = builder.getIntent();

				// Started for result so REQUEST_SHARE reaches onActivityResult, which deletes the
				// temp photo.
				this.mActivity.startActivityForResult(i, REQUEST_SHARE);
			}
		}
	}

	public boolean _canShare(){
		// Probe: builds a minimal plain-text share intent and reports whether any installed
		// activity resolves it.
		PlusShare.Builder builder = new PlusShare.Builder(this.mActivity);
		builder.setText("xxx");
		builder.setType("text/plain");
		Intent i = builder.getIntent();
		return mActivity.getPackageManager().resolveActivity(i, 0) != null;
	}
	
	public static boolean canShare() {
		// False when no instance exists.
		return (GoogleServicesWrapper.s_instance != null  && GoogleServicesWrapper.s_instance._canShare());
	}
}
