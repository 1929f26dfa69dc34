/*
 * Stand-in for Google Play services, which no registry here serves: only the members that the
 * project calls, answering from the device (installed packages, accounts) and not from a server.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
	public static final String API = "Plus.API";
	public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";

	public static final class PeopleApi {
		public static Person getCurrentPerson(GoogleApiClient client) {
			return new Person(client.getAccount().name);
		}
	}

	public static final class Person {
		private final String mAccountName;

		Person(String accountName) {
			mAccountName = accountName;
		}

		/**
		 * A numeric id derived from the account, the same each time for the same account.
		 */
		public String getId() {
			return Long.toString(mAccountName.hashCode() & 0xffffffffL);
		}
	}
}
