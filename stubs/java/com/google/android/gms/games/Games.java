/*
 * Stand-in for Google Play services, which no registry here serves: only the members that the
 * project calls, answering from the device (installed packages, accounts) and not from a server.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * The game's server is not rebuilt: achievements and scores are written to the log under "Games".
 */
public final class Games {
	public static final String API = "Games.API";
	public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";
	private static final String TAG = "Games";

	public static PendingResult<Status> signOut(GoogleApiClient client) {
		return new PendingResult<Status>(new Status(client.isConnected()
				? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED));
	}

	public static String getCurrentAccountName(GoogleApiClient client) {
		return client.getAccount().name;
	}

	public static final class Achievements {
		public static void unlock(GoogleApiClient client, String id) {
			Log.i(TAG, "unlock " + id + " for " + client.getAccount().name);
		}

		public static void increment(GoogleApiClient client, String id, int numSteps) {
			Log.i(TAG, "increment " + id + " by " + numSteps + " for " + client.getAccount().name);
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
					.setPackage("com.google.android.gms");
		}
	}

	public static final class Leaderboards {
		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			Log.i(TAG, "submitScore " + leaderboardId + " " + score + " for "
					+ client.getAccount().name);
		}

		public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
					.setPackage("com.google.android.gms")
					.putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
		}
	}
}
