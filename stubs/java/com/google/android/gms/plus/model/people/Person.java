/*
 * Stand-in for Google Play services, which no registry here serves: only the members that the
 * project calls, answering from the device (installed packages, accounts) and not from a server.
 */
package com.google.android.gms.plus.model.people;

public final class Person {
	private final String mAccountName;

	public Person(String accountName) {
		mAccountName = accountName;
	}

	/**
	 * A numeric id derived from the account, the same each time for the same account.
	 */
	public String getId() {
		return Long.toString(mAccountName.hashCode() & 0xffffffffL);
	}
}
