/*
 * Drives the camera2 path that the activity takes on API 21 and up, through CameraBaseView's
 * static calls, and reads the results as the lines Engine.lines returns. Each test first registers
 * cameras with Robolectric's CameraManager shadow. It then launches the activity through
 * Engine.launch, so that the Camera2View exists before setupCameraView is called. Engine.lines
 * does not consume what it reads, so the asserted indexes count up across a test from the log that
 * the launch cleared.
 */
package com.velvovan.DCPortableGameClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Camera2ViewTest {

	/**
	 * Registers one camera whose id is its facing constant as a string, so a front and a back
	 * camera never share an id. Its stream configuration map has one output size, 640x480.
	 */
	private static void addCamera(int facing) {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
		shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
				StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
		CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CAMERA_SERVICE);
		shadowOf(manager).addCamera(Integer.toString(facing), characteristics);
	}

	@Test
	public void frontCameraLoadsRecordsAndSaves() throws Exception {
		addCamera(CameraCharacteristics.LENS_FACING_FRONT);
		// Mounted external storage lets the capture go ahead; captureWithoutStorageFails sets it
		// to removed to get the failure line instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Engine.launch();
		CameraBaseView.setupCameraView();
		assertEquals("nativeOnCameraLayerLoaded", Engine.lines().get(0));

		CameraBaseView.captureCamera();
		assertEquals("nativeOnCameraLayerCapturing", Engine.lines().get(1));
		CameraBaseView.saveCamera();
		List<String> lines = Engine.lines();
		// fileName is read right after saveCamera, before the next captureCamera gives it a new
		// value.
		String path = CameraBaseView.fileName;
		assertEquals("nativeOnCameraLayerCaptured(" + path + ")", lines.get(2));
		// The check is built with File.separator, so it holds on any host.
		assertTrue(path.contains("Pictures" + File.separator + "Video" + File.separator));
		// The saved recording is passed to the media scanner, and Robolectric's shadow keeps a
		// record of the path.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
		// The preview goes on after the save, ready for the next recording, which gets a name of
		// its own although it starts within the same second. FAT storage refuses colons.
		Thread.sleep(5);
		CameraBaseView.captureCamera();
		assertEquals("nativeOnCameraLayerCapturing", Engine.lines().get(3));
		// Both parts must be false: the second capture has a name different from the first, and
		// the first name holds no colon.
		assertFalse(CameraBaseView.fileName.equals(path) || new File(path).getName().contains(":"));
	}

	@Test
	public void captureWithoutStorageFails() throws Exception {
		addCamera(CameraCharacteristics.LENS_FACING_FRONT);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Engine.launch();
		CameraBaseView.setupCameraView();
		// This call runs the looper and keeps the loaded line at index 0, so the failure line that
		// follows is at index 1.
		Engine.lines();
		CameraBaseView.captureCamera();
		assertEquals("nativeOnCameraLayerCaptureFailed(Device Not Found(SD Card))", Engine.lines().get(1));
	}

	@Test
	public void onlyABackCameraIsNotFound() throws Exception {
		// Only a back-facing camera exists, and the test expects setup to report the camera as not
		// found.
		addCamera(CameraCharacteristics.LENS_FACING_BACK);
		Engine.launch();
		CameraBaseView.setupCameraView();
		assertEquals("nativeOnCameraLayerLoadFailed(Device Not Found(Camera))", Engine.lines().get(0));
	}

	@Test
	public void pauseReleasesTheCameraAndTheNewSurfaceReopensIt() throws Exception {
		addCamera(CameraCharacteristics.LENS_FACING_FRONT);
		ActivityController<DCPortableGameClient> controller = Engine.launch();
		CameraBaseView.setupCameraView();
		Engine.lines();
		// Pausing runs the activity's onPause, which calls CameraBaseView.onPause.
		controller.pause();
		Engine.surfaceCreated(CameraBaseView.getView());
		assertEquals("nativeOnCameraLayerLoaded", Engine.lines().get(0));
		// Two lines in all: the loaded line from setupCameraView and one more from the surface
		// that came up after the pause.
		assertEquals(2, Engine.lines().size());
		// Only the pause's surface reopens the camera.
		Engine.surfaceCreated(CameraBaseView.getView());
		// A second surfaceCreated with no pause before it adds no line.
		assertEquals(2, Engine.lines().size());
	}
}
