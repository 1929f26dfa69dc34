/*
 * Exercises CameraView, the android.hardware.Camera view that the activity builds below API 21.
 * The @Before method registers a back camera at id 0 and a front one at id 1, adds a camcorder
 * profile for id 1, mounts storage, and then builds the view over a launched activity. The tests
 * then work through CameraBaseView's static calls and read the engine's lines.
 */
package com.velvovan.DCPortableGameClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The view that the activity makes below API 21, constructed here; CameraBaseView serves the newest
 * view.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

	@Before
	public void frontCameraAndStorage() throws Exception {
		// The back camera takes id 0, so the assertion that id 1 was opened shows the front camera
		// was chosen by its facing and not by being first.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		// The profile is registered for camera 1, the front one that setup opens.
		ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile
				.createProfile(30, 2, 2, 10000000, 30, 640, 480, 3, 128000, 1, 44100, 2));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new CameraView(Engine.launch().get());
	}

	@Test
	public void frontCameraLoadsRecordsAndSaves() {
		CameraBaseView.setupCameraView();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		CameraBaseView.captureCamera();
		CameraBaseView.saveCamera();
		assertEquals("nativeOnCameraLayerLoaded", Engine.lines().get(0));
		assertEquals("nativeOnCameraLayerCapturing", Engine.lines().get(1));
		assertEquals("nativeOnCameraLayerCaptured(" + CameraBaseView.fileName + ")", Engine.lines().get(2));
		// The recording's file name holds no colon.
		assertFalse(new File(CameraBaseView.fileName).getName().contains(":"));
	}

	@Test
	public void stopWhileRecordingDiscardsTheFile() throws Exception {
		CameraBaseView.setupCameraView();
		CameraBaseView.captureCamera();
		File file = new File(CameraBaseView.fileName);
		// createNewFile returns true only if nothing stood at that path yet; the test creates the
		// file so the stop has something to delete.
		assertTrue(file.createNewFile());
		CameraBaseView.stopCamera();
		assertFalse(file.exists());
		// Only the loaded and capturing lines: stopping adds neither a captured line nor a failure
		// line.
		assertEquals(2, Engine.lines().size());
	}
}
