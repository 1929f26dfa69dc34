/*
 * Stand-in for Google Play services, which no registry here serves: only the members that the
 * project calls, answering from the device (installed packages, accounts) and not from a server.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Connects to the first Google account on the device. The answer comes on the main looper.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(android.os.Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient mClient;

		public Builder(Context context, ConnectionCallbacks callbacks,
				OnConnectionFailedListener listener) {
			mClient = new GoogleApiClient(context, callbacks, listener);
		}

		public Builder addApi(String api) {
			return this;
		}

		public Builder addScope(String scope) {
			return this;
		}

		public GoogleApiClient build() {
			return mClient;
		}
	}

	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mListener;
	private Account mAccount = null;

	private GoogleApiClient(Context context, ConnectionCallbacks callbacks,
			OnConnectionFailedListener listener) {
		mContext = context;
		mCallbacks = callbacks;
		mListener = listener;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
				if (available != ConnectionResult.SUCCESS) {
					mListener.onConnectionFailed(new ConnectionResult(available));
					return;
				}
				Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
				if (accounts.length == 0) {
					mListener.onConnectionFailed(
							new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
				} else {
					mAccount = accounts[0];
					mCallbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		mAccount = null;
	}

	public boolean isConnected() {
		return mAccount != null;
	}

	/**
	 * The signed-in account; throws IllegalStateException while not connected.
	 */
	public Account getAccount() {
		if (mAccount == null) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return mAccount;
	}
}
