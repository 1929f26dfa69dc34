package com.velvovan.DCPortableGameClient;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: launches the activity as the app launches it and reads the lines that the engine
 * stand-in writes.
 */
final class Engine {

	/**
	 * GoogleServicesWrapper keeps its instance and login state for the life of the process, which
	 * for tests is the whole run: each launch starts it anew.
	 */
	static ActivityController<DCPortableGameClient> launch() throws Exception {
		Field instance = GoogleServicesWrapper.class.getDeclaredField("s_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ShadowLog.clear();
		return Robolectric.buildActivity(DCPortableGameClient.class).setup();
	}

	/** The view's surface comes up, as it does once the view is shown. */
	static void surfaceCreated(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	/** Runs what is posted to the main looper, then gives the engine's lines so far. */
	static List<String> lines() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DCEngine")) {
			lines.add(item.msg);
		}
		return lines;
	}
}
