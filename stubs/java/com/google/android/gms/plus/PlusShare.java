/*
 * Stand-in for Google Play services, which no registry here serves: only the members that the
 * project calls, answering from the device (installed packages, accounts) and not from a server.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds an ACTION_SEND intent for the Google+ app, so it resolves only where that app is installed.
 */
public class PlusShare {
	public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";

	public static class Builder {
		private final Intent mIntent = new Intent(Intent.ACTION_SEND)
				.setPackage("com.google.android.apps.plus");

		public Builder(Activity activity) {
		}

		public Builder setType(String mimeType) {
			mIntent.setType(mimeType);
			return this;
		}

		public Builder setText(CharSequence text) {
			mIntent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			mIntent.putExtra(EXTRA_CONTENT_URL, uri.toString());
			return this;
		}

		public Builder setStream(Uri uri) {
			mIntent.putExtra(Intent.EXTRA_STREAM, uri);
			mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			return this;
		}

		public Intent getIntent() {
			return mIntent;
		}
	}
}
