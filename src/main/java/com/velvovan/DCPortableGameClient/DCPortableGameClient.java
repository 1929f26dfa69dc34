package com.velvovan.DCPortableGameClient;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.google.android.gms.plus.PlusOneButton;

/**
 * The launcher activity. It hosts the engine's GL surface and the camera view in main_layout and
 * forwards its life cycle and activity results to the Java layer's static helpers.
 */
public class DCPortableGameClient extends Activity {

	private static final int REQUEST_PLUS_ONE = 0x9005;

	static {
		System.loadLibrary("DCPortableGameClient");
	}

	private PlusOneButton mPlusOneButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		// The camera view goes in at index 0, behind the game surface.
		RelativeLayout mainView = findViewById(R.id.main_layout);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mainView.addView(new Camera2View(this), 0);
		} else {
			mainView.addView(new CameraView(this), 0);
		}

		MediaPicker.setActivityRef(this);
		VideoPlayerView.setActivityRef(this);
		GoogleServicesWrapper.init(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleServicesWrapper.instance().onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleServicesWrapper.instance().onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CameraBaseView.onPause();
		VideoPlayerView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CameraBaseView.onResume();
		VideoPlayerView.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GoogleServicesWrapper.instance().onActivityResult(requestCode, resultCode, data);
		MediaPicker.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a +1 button for the app's store page in main_layout. align holds any of the words top,
	 * bottom, left, right and center; the four values are the margins from the parent's edges.
	 */
	public void showAppPlusOneButton(final String align, final int pad_l, final int pad_t,
			final int pad_r, final int pad_b) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Already on the UI thread, so the old button is removed at once.
				hideAppPlusOneButton();
				mPlusOneButton = new PlusOneButton(DCPortableGameClient.this);
				mPlusOneButton.initialize("https://play.google.com/store/apps/details?id="
						+ getPackageName(), REQUEST_PLUS_ONE);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				if (align.contains("top")) {
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				if (align.contains("bottom")) {
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}
				if (align.contains("left")) {
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}
				if (align.contains("right")) {
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
				if (align.contains("center")) {
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
				}
				params.setMargins(pad_l, pad_t, pad_r, pad_b);
				((RelativeLayout) findViewById(R.id.main_layout)).addView(mPlusOneButton, params);
			}
		});
	}

	public void hideAppPlusOneButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mPlusOneButton != null) {
					((RelativeLayout) findViewById(R.id.main_layout)).removeView(mPlusOneButton);
					mPlusOneButton = null;
				}
			}
		});
	}
}
