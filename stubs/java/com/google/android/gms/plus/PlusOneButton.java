/*
 * Stand-in for Google Play services, which no registry here serves: only the members that the
 * project calls, answering from the device (installed packages, accounts) and not from a server.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

/**
 * A plain button with the word +1 that opens the page it was given.
 */
public class PlusOneButton extends Button {

	public PlusOneButton(Context context) {
		super(context);
		setText("+1");
	}

	public void initialize(final String url, int activityRequestCode) {
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}
}
