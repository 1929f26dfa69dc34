package com.velvovan.DCPortableGameClient;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * Test shadow that plays the camera's part, which Robolectric's camera2 session does not: each
 * repeating request gets a completed frame on its handler.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {

	@RealObject
	private CameraCaptureSession session;

	@Override
	@Implementation
	protected int setRepeatingRequest(final CaptureRequest request,
			final CameraCaptureSession.CaptureCallback callback, Handler handler)
			throws CameraAccessException {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onCaptureCompleted(session, request, null);
			}
		});
		return super.setRepeatingRequest(request, callback, handler);
	}
}
