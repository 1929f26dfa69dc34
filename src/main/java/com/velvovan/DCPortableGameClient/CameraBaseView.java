/*
 * Keeps one process-wide camera view and offers static entry points that forward each call to it.
 * Every static method does nothing until a subclass instance has been constructed.
 */
package com.velvovan.DCPortableGameClient;

import android.content.Context;
import android.os.Environment;
import android.view.SurfaceView;

import java.io.File;

public abstract class CameraBaseView extends SurfaceView{
	/**
	 * Set by each constructor, so the most recently created view receives every forwarded call.
	 */
	private static CameraBaseView mView = null;

	/**
	 * Shared output folder: a Video subfolder of the public Pictures directory.
	 */
	protected static File mediaDir = new File(
			Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
			"Video");

	/**
	 * Path of the current recording, written by the subclass when a capture starts and read when
	 * it is saved or discarded.
	 */
	protected static String fileName = null;

	public CameraBaseView(Context context) {
		super(context);
		mView = this;
	}

	public static CameraBaseView getView() {
		return mView;
	}

	/**
	 * Pause the camera layer
	 */
	public static void onPause() {
		if (mView != null)
			mView._onPause();
	}

	/**
	 * Resume the camera layer
	 */
	public static void onResume() {
		if (mView != null)
			mView._onResume();
	}

	/**
	 * Setup the camera layer
	 */
	public static void setupCameraView() {
		if (mView != null)
			mView._setupCameraView();
	}

	/**
	 * Destroy the camera layer
	 */
	public static void destroyCameraView() {
		if (mView != null)
			mView._destroyCameraView();
	}

	/**
	 * Start the camera layer
	 */
	public static void startCamera() {
		if (mView != null)
			mView._startCamera();
	}

	/**
	 * Stop the camera layer
	 */
	public static void stopCamera() {
		if (mView != null)
			mView._stopCamera();
	}

	/**
	 * Start the record
	 */
	public static void captureCamera() {
		if (mView != null)
			mView._captureCamera();
	}

	/**
	 * End the record
	 */
	public static void saveCamera() {
		if (mView != null)
			mView._saveCamera();
	}

	protected abstract void _onPause();

	protected abstract void _onResume();

	protected abstract void _setupCameraView();

	protected abstract void _destroyCameraView();

	protected abstract void _startCamera();

	protected abstract void _stopCamera();

	protected abstract void _captureCamera();

	protected abstract void _saveCamera();
}
