/*
 * Stand-in for Google Play services, which no registry here serves: only the members that the
 * project calls, answering from the device (installed packages, accounts) and not from a server.
 */
package com.google.android.gms.appstate;

public final class AppStateManager {
	public static final String API = "AppStateManager.API";
	public static final String SCOPE_APP_STATE = "https://www.googleapis.com/auth/appstate";
}
