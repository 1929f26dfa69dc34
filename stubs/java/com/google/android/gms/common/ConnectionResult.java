/*
 * Stand-in for Google Play services, which no registry here serves: only the members that the
 * project calls, answering from the device (installed packages, accounts) and not from a server.
 */
package com.google.android.gms.common;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int mErrorCode;

	public ConnectionResult(int errorCode) {
		mErrorCode = errorCode;
	}

	/**
	 * Only a missing sign-in can be resolved by the user, by choosing an account.
	 */
	public boolean hasResolution() {
		return mErrorCode == SIGN_IN_REQUIRED;
	}

	public void startResolutionForResult(Activity activity, int requestCode)
			throws IntentSender.SendIntentException {
		activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
				new String[] { "com.google" }, null, null, null, null), requestCode);
	}
}
