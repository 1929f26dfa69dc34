/*
 * Stand-in for Google Play services, which no registry here serves: only the members that the
 * project calls, answering from the device (installed packages, accounts) and not from a server.
 */
package com.google.android.gms.common.api;

/**
 * A result that is known when it is made; the callback gets it at once.
 */
public class PendingResult<R> {
	private final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	public void setResultCallback(ResultCallback<R> callback) {
		callback.onResult(mResult);
	}
}
