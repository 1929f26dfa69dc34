/*
 * Drives GoogleServicesWrapper's static API against Robolectric's package manager and account
 * manager. It checks the connection state, the login flag kept in the G+State preferences, the
 * activities started for a result, and the lines reported to the engine. Play services count as
 * present only once installPlayServices registers their package, and sign-in succeeds only when
 * addPlayer has put an account on the device; without an account, connect starts a chooser for a
 * result. A second Engine.launch drops the wrapper's static instance, so any later connection has
 * to come from the saved flag.
 */
package com.velvovan.DCPortableGameClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GoogleServicesWrapperTest {

	/**
	 * An account of type com.google, the kind that sign-in finds in these tests.
	 */
	private static final Account PLAYER = new Account("player@example.com", "com.google");

	private static void installPlayServices() {
		PackageInfo info = new PackageInfo();
		// Only the package name is set, and that is enough for available() to return true in these
		// tests.
		info.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private static void addPlayer() {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(PLAYER);
	}

	/**
	 * Reads the flag that a successful connect sets and that a decline or a sign-out clears; it is
	 * false if never written.
	 */
	private static boolean savedLoginState(Activity activity) {
		return activity.getSharedPreferences("G+State", Context.MODE_PRIVATE)
				.getBoolean("GMS_LOGIN_STATE", false);
	}

	/**
	 * Counts lines under the Games tag, which these tests use as the record of calls that reached
	 * the games service.
	 */
	private static int gamesLines() {
		return ShadowLog.getLogsForTag("Games").size();
	}

	@Test
	public void signInIsSavedSoTheNextStartConnectsByItself() throws Exception {
		installPlayServices();
		addPlayer();
		DCPortableGameClient activity = Engine.launch().get();
		assertTrue(GoogleServicesWrapper.available());
		assertFalse(GoogleServicesWrapper.isConnected());
		assertNull(GoogleServicesWrapper.getProfileId());

		GoogleServicesWrapper.connect();
		assertTrue(Engine.lines().contains("nativeOnGMSConnected"));
		assertTrue(GoogleServicesWrapper.isConnected());
		assertTrue(savedLoginState(activity));
		assertEquals(PLAYER.name, GoogleServicesWrapper.getCurrentAccountName());
		// Two calls give equal ids, so the profile id stays the same while connected.
		assertEquals(GoogleServicesWrapper.getProfileId(), GoogleServicesWrapper.getProfileId());

		// The relaunch drops the static instance, so this connection comes from the saved login
		// flag alone, with no connect call.
		Engine.launch();
		assertTrue(Engine.lines().contains("nativeOnGMSConnected"));
		assertTrue(GoogleServicesWrapper.isConnected());
	}

	@Test
	public void resolutionChoosesAnAccountAndConnects() throws Exception {
		installPlayServices();
		DCPortableGameClient activity = Engine.launch().get();
		GoogleServicesWrapper.connect();
		// With no account on the device, connect gives no line and starts a chooser with request
		// code 0x9000 instead.
		assertTrue(Engine.lines().isEmpty());
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(0x9000, chooser.requestCode);

		// The account is added before the result comes back, so the retry after RESULT_OK finds
		// it.
		addPlayer();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertTrue(Engine.lines().contains("nativeOnGMSConnected"));
		assertTrue(GoogleServicesWrapper.isConnected());
	}

	@Test
	public void declinedResolutionTurnsAutomaticLoginOff() throws Exception {
		installPlayServices();
		// The flag is written before the launch, so onStart tries to connect on its own, and with
		// no account that opens the chooser.
		RuntimeEnvironment.getApplication().getSharedPreferences("G+State", Context.MODE_PRIVATE)
				.edit().putBoolean("GMS_LOGIN_STATE", true).commit();
		ActivityController<DCPortableGameClient> controller = Engine.launch();
		DCPortableGameClient activity = controller.get();
		Engine.lines();
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// Cancelling the chooser leaves the wrapper disconnected and clears the saved flag.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertFalse(GoogleServicesWrapper.isConnected());
		assertFalse(savedLoginState(activity));
		// After a stop and a start no chooser opens, because the flag is now false.
		controller.stop().start();
		Engine.lines();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// A connect after the decline is not blocked by the earlier attempt.
		GoogleServicesWrapper.connect();
		Engine.lines();
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void withoutPlayServicesConnectionFails() throws Exception {
		// There is an account on the device but no Play services package.
		addPlayer();
		DCPortableGameClient activity = Engine.launch().get();
		assertFalse(GoogleServicesWrapper.available());
		GoogleServicesWrapper.connect();
		// The failure line comes at once, and no resolution activity is started.
		assertEquals("nativeOnGMSConnectionFailed", Engine.lines().get(0));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// Once Play services are installed, connecting again succeeds.
		installPlayServices();
		GoogleServicesWrapper.connect();
		// Index 1, because the earlier failure line stays at index 0.
		assertEquals("nativeOnGMSConnected", Engine.lines().get(1));
	}

	@Test
	public void signOutSuspendsAndClearsTheLoginState() throws Exception {
		installPlayServices();
		addPlayer();
		DCPortableGameClient activity = Engine.launch().get();
		GoogleServicesWrapper.connect();
		Engine.lines();

		GoogleServicesWrapper.disconnect();
		assertTrue(Engine.lines().contains("nativeOnGMSSuspended"));
		assertFalse(GoogleServicesWrapper.isConnected());
		assertFalse(savedLoginState(activity));
	}

	@Test
	public void screensShownWhileSignedOutOpenOnceConnected() throws Exception {
		installPlayServices();
		addPlayer();
		DCPortableGameClient activity = Engine.launch().get();

		// Signed out, showAchievements starts nothing at first; it connects, and the screen opens
		// with request code 0x9001 only once the looper has run past the connected line.
		GoogleServicesWrapper.showAchievements();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(Engine.lines().contains("nativeOnGMSConnected"));
		ShadowActivity.IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", achievements.intent.getAction());
		assertEquals(0x9001, achievements.requestCode);

		// The onStop leaves the wrapper disconnected, so showLeaderboard also has to connect first
		// and then open its screen, with request code 0x9002.
		GoogleServicesWrapper.instance().onStop();
		GoogleServicesWrapper.showLeaderboard("board");
		Engine.lines();
		ShadowActivity.IntentForResult leaderboard = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("board", leaderboard.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
		assertEquals(0x9002, leaderboard.requestCode);
		// The deferred action is replayed once only.
		GoogleServicesWrapper.instance().onStop();
		GoogleServicesWrapper.connect();
		Engine.lines();
		// After one more stop, a plain connect starts no screen.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void achievementsAndScoresReachTheServiceOnlyWhenConnected() throws Exception {
		installPlayServices();
		addPlayer();
		Engine.launch();
		GoogleServicesWrapper.unlockAchievement("first");
		GoogleServicesWrapper.incrementAchievement("steps", 3);
		GoogleServicesWrapper.submitScore("board", 42L);
		// Before connect, all three calls are dropped rather than queued: only the three calls
		// made after connecting add lines, so the count is 3 and not 6.
		assertEquals(0, gamesLines());

		GoogleServicesWrapper.connect();
		Engine.lines();
		GoogleServicesWrapper.unlockAchievement("first");
		GoogleServicesWrapper.incrementAchievement("steps", 3);
		GoogleServicesWrapper.submitScore("board", 42L);
		assertEquals(3, gamesLines());
	}

	@Test
	public void reconnectRequiredFromTheGamesScreenSuspends() throws Exception {
		installPlayServices();
		addPlayer();
		DCPortableGameClient activity = Engine.launch().get();
		GoogleServicesWrapper.showAchievements();
		Engine.lines();
		ShadowActivity.IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
		// Result code 10001 from the achievements screen suspends the connection and clears both
		// the connected state and the saved flag.
		shadowOf(activity).receiveResult(achievements.intent, 10001, null);
		assertTrue(Engine.lines().contains("nativeOnGMSSuspended"));
		assertFalse(GoogleServicesWrapper.isConnected());
		assertFalse(savedLoginState(activity));

		GoogleServicesWrapper.showLeaderboard("board");
		Engine.lines();
		ShadowActivity.IntentForResult leaderboard = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(leaderboard.intent, 10001, null);
		// Showing the leaderboard reconnects, and the same result suspends again, so the suspended
		// line appears twice.
		assertEquals(2, Collections.frequency(Engine.lines(), "nativeOnGMSSuspended"));
		assertFalse(GoogleServicesWrapper.isConnected());
	}

	@Test
	public void shareServesThePhotoUntilTheShareReturns() throws Exception {
		installPlayServices();
		// An activity that accepts ACTION_SEND for any type is registered, so the share intent
		// resolves to it.
		ComponentName plus = new ComponentName("com.google.android.apps.plus", "ShareActivity");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(plus);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("*/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(plus, filter);
		DCPortableGameClient activity = Engine.launch().get();
		byte[] photo = { 1, 2, 3, 4 };

		GoogleServicesWrapper.share("image/png", "Look", "http://example.com/game", photo);
		ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("Look", share.intent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("http://example.com/game", share.intent.getStringExtra("com.google.android.apps.plus.CONTENT_URL"));
		// The photo goes out as a content URI under the app's .share authority, which
		// SharePhotoProvider serves from the cache directory.
		Uri stream = share.intent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.velvovan.DCPortableGameClient.share", stream.getAuthority());
		InputStream in = activity.getContentResolver().openInputStream(stream);
		// The buffer is larger than the photo, and the read returns 4, the photo's length.
		byte[] served = new byte[8];
		assertEquals(4, in.read(served));
		in.close();
		assertArrayEquals(photo, java.util.Arrays.copyOf(served, 4));

		// The provider maps the URI's last segment to a file of that name in the cache directory.
		File file = new File(activity.getCacheDir(), stream.getLastPathSegment());
		assertTrue(file.exists());
		// The share's result deletes the temporary photo file.
		shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, null);
		assertFalse(file.exists());
	}

	@Test
	public void shareWithoutPlayServicesShowsTheErrorDialog() throws Exception {
		// The activity is recreated, as on a rotation, and the new one shows the dialog.
		DCPortableGameClient activity = Engine.launch().recreate().get();
		// No Play services package is installed here, so share shows an error dialog instead of
		// starting an activity.
		GoogleServicesWrapper.share("text/plain", "Look", null, null);
		Engine.lines();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The dialog's context wraps the recreated activity, the one current when share was
		// called.
		assertSame(activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
