/*
 * Runs a front-camera preview and video recording through the camera2 API, drawing into this
 * view's own surface and reporting each outcome to native code through the nativeOnCameraLayer
 * methods. _setupCameraView picks the first front-facing camera, fixes the surface size and opens
 * the device. onOpened then calls _startCamera, which builds a preview-only session whose first
 * completed frame marks the camera ready. _captureCamera swaps that session for one that feeds
 * both the preview surface and a MediaRecorder, starting the recorder on its first completed
 * frame; _saveCamera stops the recorder, hands the file to the media scanner and returns to
 * preview.
 */
package com.velvovan.DCPortableGameClient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Every camera2 class used here exists only from API 21, which is what this annotation marks.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2View extends CameraBaseView implements
		SurfaceHolder.Callback {

	/**
	 * Static, so each new instance's constructor replaces the context and handler used by all
	 * instances; ctx.get() returns null once the context has been collected.
	 */
	private static WeakReference<Context> ctx = null;
	/**
	 * Handler() binds to the looper of the thread running the constructor, and every device,
	 * session and capture callback below is delivered there.
	 */
	private static Handler mHandler = null;

	private SurfaceHolder mHolder = null;
	/**
	 * One permit: taken before openCamera and given back by whichever device callback fires, and
	 * held during teardown in _destroyCameraView and _saveCamera so they wait for a pending open.
	 */
	private Semaphore mCameraLock = new Semaphore(1);
	private String mCameraId = null;
	private CameraDevice mCameraDevice = null;

	private CaptureRequest.Builder mRequestBuilder = null;
	private CaptureRequest mRequest = null;
	private CameraCaptureSession mCaptureSession = null;
	/**
	 * Set by the first completed preview frame and cleared by _stopCamera; pause, capture and save
	 * all check it first.
	 */
	private boolean isCameraReady = false;
	/**
	 * Set when a pause tears down a ready camera, so surfaceCreated reopens it once the surface
	 * comes back.
	 */
	private boolean shouldResumeCamera = false;

	private MediaRecorder mRecorder = null;
	/**
	 * True only between a successful mRecorder.start() and the stop in _saveCamera or _stopCamera;
	 * a non-null mRecorder with this false means a recorder is prepared but not yet started.
	 */
	private boolean isRecording = false;

	public Camera2View(Context context) {
		super(context);
		ctx = new WeakReference<Context>(context);
		mHandler = new Handler();

		mHolder = this.getHolder();
		mHolder.addCallback(this);

		// Push buffers are requested only before Honeycomb; later releases choose the surface type
		// themselves.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Returns the smallest-area size at least w by h, else the first listed size. Example: with
	 * 640x480, 1280x720 and 1920x1080 and a 1000x600 view, the last two fit and 1280x720 wins by
	 * area; with a 2000x1200 view none fit and 640x480 is returned. An empty array throws.
	 */
	private static Size chooseOptimalSize(Size[] choices, int w, int h) {
		List<Size> bigEnough = new ArrayList<Size>();
		for (Size option : choices) {
			if (option.getWidth() >= w && option.getHeight() >= h)
				bigEnough.add(option);
		}
		if (bigEnough.size() > 0) {
			return Collections.min(bigEnough, new CompareSizesByArea());
		} else {
			return choices[0];
		}
	}

	/**
	 * Choose a proper Size of Recorder
	 */
	private static Size chooseVideoSize(Size[] choices) {
		// Takes the first 4:3 size no wider than 1080, testing width against height*4/3 in integer
		// math: 960x720 passes since 720*4/3 is 960, while 1440x1080 fails on width. With no match
		// the last entry is used.
		for (Size size : choices) {
			if (size.getWidth() == size.getHeight() * 4 / 3
					&& size.getWidth() <= 1080)
				return size;
		}

		return choices[choices.length - 1];
	}

	@Override
	protected void _onPause() {
		// Only a ready camera is torn down and flagged; one still opening is left alone.
		if (isCameraReady) {
			shouldResumeCamera = true;
			_destroyCameraView();
		}
	}

	/**
	 * Nothing happens here; reopening after a pause is done in surfaceCreated, once a surface
	 * exists again.
	 */
	@Override
	protected void _onResume() {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Reopens only when a pause set the flag, so the first surface creation leaves setup to
		// setupCameraView.
		if (shouldResumeCamera) {
			_setupCameraView();
			shouldResumeCamera = false;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Posts the whole lookup and open onto the UI thread of the Activity held in ctx, so this
	 * returns before the camera is open; the result arrives later through
	 * nativeOnCameraLayerLoaded or nativeOnCameraLayerLoadFailed.
	 */
	@Override
	protected void _setupCameraView() {
		((Activity) ctx.get()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CameraManager cameraManager = (CameraManager) ctx.get()
						.getSystemService(Context.CAMERA_SERVICE);
				try {
					String[] ids = cameraManager.getCameraIdList();
					for (String id : ids) {
						CameraCharacteristics characteristics = cameraManager
								.getCameraCharacteristics(id);

						int facing = characteristics
								.get(CameraCharacteristics.LENS_FACING);

						// Only the first front-facing camera is used: the surface buffer is fixed
						// to the size chosen for it before its id is kept.
						if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
							StreamConfigurationMap map = characteristics
									.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

							// getView() is the most recently constructed view, whose current width
							// and height drive the size choice.
							CameraBaseView view = getView();
							Size previewSize = chooseOptimalSize(map
									.getOutputSizes(SurfaceHolder.class),
									view.getWidth(), view.getHeight());
							mHolder.setFixedSize(previewSize.getWidth(),
									previewSize.getHeight());
							mCameraId = id;

							break;
						}
					}

					if (mCameraId == null) {
						nativeOnCameraLayerLoadFailed("Device Not Found(Camera)");
						return;
					}

					// Waits up to three seconds for an earlier open or teardown to free the
					// permit; it then stays taken until one of the device callbacks below releases
					// it.
					if (!mCameraLock.tryAcquire(3000, TimeUnit.MILLISECONDS)) {
						nativeOnCameraLayerLoadFailed("Timeout Accquiring Camera");
						return;
					}

					cameraManager.openCamera(mCameraId,
							new CameraDevice.StateCallback() {

								@Override
								public void onOpened(CameraDevice camera) {
									// The device is stored before the permit is released, so a
									// teardown waiting on the lock finds it to close.
									mCameraDevice = camera;
									mCameraLock.release();
									_startCamera();
								}

								@Override
								public void onDisconnected(CameraDevice camera) {
									// Closed even before onOpened has stored it.
									camera.close();
									// Also closes any device that an earlier onOpened stored, so
									// later calls see no camera.
									if (mCameraDevice != null) {
										mCameraDevice.close();
										mCameraDevice = null;
									}
									mCameraLock.release();
								}

								@Override
								public void onError(CameraDevice camera,
										int error) {
									camera.close();
									if (mCameraDevice != null) {
										mCameraDevice.close();
										mCameraDevice = null;
									}
									mCameraLock.release();
									// error is one of the ERROR_ constants of
									// CameraDevice.StateCallback.
									nativeOnCameraLayerLoadFailed("Captured failed with error code: "
											+ error);
								}
							}, mHandler);
				} catch (CameraAccessException e) {
					e.printStackTrace();
					nativeOnCameraLayerLoadFailed("Device Not Found(Camera)");
				} catch (InterruptedException e) {
					e.printStackTrace();
					nativeOnCameraLayerLoadFailed("Interrupted");
				}
			}
		});
	}

	@Override
	protected void _destroyCameraView() {
		try {
			// Blocks, unlike setup, until any pending open has finished, then closes the session
			// through _stopCamera before the device.
			mCameraLock.acquire();
			_stopCamera();

			if (mCameraDevice != null) {
				mCameraDevice.close();
				mCameraDevice = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			mCameraLock.release();
		}
	}

	@Override
	protected void _startCamera() {
		// Nothing to do until onOpened has stored a device.
		if (mCameraDevice == null)
			return;

		// A device runs one session at a time, so a recording or earlier preview session is closed
		// before the new one is made.
		if (mCaptureSession != null) {
			mCaptureSession.close();
			mCaptureSession = null;
		}

		try {
			mRequestBuilder = mCameraDevice
					.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			// The holder surface must be both a request target and in the session's surface list,
			// or the repeating request is rejected.
			mRequestBuilder.addTarget(mHolder.getSurface());

			List<Surface> surfaces = new ArrayList<Surface>();
			surfaces.add(mHolder.getSurface());
			mCameraDevice.createCaptureSession(surfaces,
					new CameraCaptureSession.StateCallback() {

						@Override
						public void onConfigured(CameraCaptureSession session) {
							// The device may have been closed while the session was being
							// configured; then the session is not kept.
							if (mCameraDevice != null) {
								mCaptureSession = session;
								try {
									mRequest = mRequestBuilder.build();
									mCaptureSession
											.setRepeatingRequest(
													mRequest,
													new CameraCaptureSession.CaptureCallback() {
														@Override
														public void onCaptureProgressed(
																CameraCaptureSession session,
																CaptureRequest request,
																CaptureResult partialResult) {
														}

														@Override
														public void onCaptureCompleted(
																CameraCaptureSession session,
																CaptureRequest request,
																TotalCaptureResult result) {
															// Runs for every frame, but only the first frame
															// after isCameraReady was cleared reports the layer
															// loaded.
															if (!isCameraReady
																	&& mCameraDevice != null) {
																nativeOnCameraLayerLoaded();
																isCameraReady = true;
															}
														}
													}, mHandler);
								} catch (CameraAccessException e) {
									e.printStackTrace();
									nativeOnCameraLayerLoadFailed("Cannot Send Capture Request");
								}
							}
						}

						@Override
						public void onConfigureFailed(
								CameraCaptureSession session) {
							nativeOnCameraLayerLoadFailed("Cannot Create Session");
						}
					}, mHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
			nativeOnCameraLayerLoadFailed("Device Not Found(Camera)");
		}
	}

	@Override
	protected void _stopCamera() {
		// Returns early unless a preview frame has arrived; clearing the flag first makes the next
		// start report loaded again.
		if (!isCameraReady)
			return;

		isCameraReady = false;

		if (mCaptureSession != null) {
			mCaptureSession.close();
			mCaptureSession = null;
		}

		// A recording stopped here is discarded, not saved: the recorder is stopped, released and
		// its file deleted. stop() throws when nothing was recorded, so both exceptions are caught
		// before reset.
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			File tmpFile = new File(fileName);
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
			isRecording = false;
		}
	}

	@Override
	protected void _captureCamera() {
		// Refuses while not ready, while recording, or while a recorder is prepared but not yet
		// started.
		if (!isCameraReady || isRecording || mRecorder != null)
			return;

		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			nativeOnCameraLayerCaptureFailed("Device Not Found(SD Card)");
			return;
		}

		// mediaDir is created on first use, including missing parent folders.
		if (!mediaDir.exists()) {
			if (!mediaDir.mkdirs()) {
				nativeOnCameraLayerCaptureFailed("Cannot Create Directory");
				return;
			}
		}

		// A name like "20010101_120000_000.mp4" inside mediaDir: no colons, which FAT storage
		// refuses, and a new name each millisecond.
		fileName = mediaDir.getPath() + File.separator
				+ new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".mp4";

		Size videoSize = null;

		try {
			CameraManager cameraManager = (CameraManager) ctx.get()
					.getSystemService(Context.CAMERA_SERVICE);
			CameraCharacteristics characteristics = cameraManager
					.getCameraCharacteristics(mCameraId);

			StreamConfigurationMap map = characteristics
					.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			// Only sizes offered for a MediaRecorder target are considered.
			videoSize = chooseVideoSize(map
					.getOutputSizes(MediaRecorder.class));
		} catch (CameraAccessException e) {
			e.printStackTrace();
			nativeOnCameraLayerCaptureFailed("Device Not Found(Camera)");
			return;
		}


		// MediaRecorder needs this order: sources, then output format, then file, bit rate, frame
		// rate and size, then encoders, then prepare(). The video runs at 10,000,000 bits per
		// second and 30 frames per second.
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setOutputFile(fileName);
		mRecorder.setVideoEncodingBitRate(10000000);
		mRecorder.setVideoFrameRate(30);
		mRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
		mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		try {
			// prepare() must succeed before getSurface() can be called below; on failure the
			// recorder is released and preview rebuilt.
			mRecorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
			nativeOnCameraLayerCaptureFailed("Cannot Create Recorder");
			_startCamera();
			return;
		}

		// Closed only after prepare, because the replacement session needs the recorder's surface.
		if (mCaptureSession != null) {
			mCaptureSession.close();
			mCaptureSession = null;
		}

		try {
			// Both surfaces are request targets and both are in the session list, so each frame
			// reaches the screen and the recorder.
			mRequestBuilder = mCameraDevice
					.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
			mRequestBuilder.addTarget(mHolder.getSurface());
			mRequestBuilder.addTarget(mRecorder.getSurface());

			List<Surface> surfaces = new ArrayList<Surface>();
			surfaces.add(mHolder.getSurface());
			surfaces.add(mRecorder.getSurface());
			mCameraDevice.createCaptureSession(surfaces,
					new CameraCaptureSession.StateCallback() {
						@Override
						public void onConfigured(CameraCaptureSession session) {
							if (mCameraDevice != null) {
								mCaptureSession = session;

								try {
									mRequest = mRequestBuilder.build();
									mCaptureSession
											.setRepeatingRequest(
													mRequest,
													new CameraCaptureSession.CaptureCallback() {
														@Override
														public void onCaptureProgressed(
																CameraCaptureSession session,
																CaptureRequest request,
																CaptureResult partialResult) {
														}

														@Override
														public void onCaptureCompleted(
																CameraCaptureSession session,
																CaptureRequest request,
																TotalCaptureResult result) {
															// The recorder starts on the first frame sent to its
															// surface; once isRecording is true later frames
															// change nothing.
															if (!isRecording) {
																if (mRecorder != null) {
																	try {
																		mRecorder
																				.start();
																	} catch (IllegalStateException e) {
																		e.printStackTrace();
																		mRecorder
																				.reset();
																		mRecorder
																				.release();
																		mRecorder = null;
																		nativeOnCameraLayerCaptureFailed("Recorder is not ready");
																		_startCamera();
																		return;
																	}
																	isRecording = true;
																	nativeOnCameraLayerCapturing();
																}
															}
														}
													}, mHandler);
							} catch (CameraAccessException e) {
								// Each failure path resets and releases the prepared recorder,
								// deletes any output file, reports the failure and rebuilds the
								// preview-only session.
								e.printStackTrace();
								mRecorder.reset();
								mRecorder.release();
								mRecorder = null;
								File tmpFile = new File(fileName);
								if (tmpFile.exists()) {
									tmpFile.delete();
								}
								nativeOnCameraLayerCaptureFailed("Cannot Send Capture Request");
								_startCamera();
							}
							}
						}

						@Override
						public void onConfigureFailed(
								CameraCaptureSession session) {
							mRecorder.reset();
							mRecorder.release();
							mRecorder = null;
							File tmpFile = new File(fileName);
							if (tmpFile.exists()) {
								tmpFile.delete();
							}
							nativeOnCameraLayerCaptureFailed("Cannot Create Session");
							_startCamera();
						}
					}, mHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			File tmpFile = new File(fileName);
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
			nativeOnCameraLayerCaptureFailed("Cannot Create Recorder");
			_startCamera();
		}

	}

	@Override
	protected void _saveCamera() {
		// Only a started recording can be saved.
		if (!isCameraReady || !isRecording)
			return;

		try {
			// Holding the permit keeps teardown from closing the device while the recorder stops.
			mCameraLock.acquire();

			if (mRecorder != null) {
				try {
					mRecorder.stop();
					mRecorder.reset();
					mRecorder.release();
					mRecorder = null;
					// The media scanner registers the finished file so galleries list it; the path
					// is then passed to native code.
					MediaScannerConnection.scanFile(ctx.get(),
							new String[] { fileName }, null, null);
					isRecording = false;
					nativeOnCameraLayerCaptured(fileName);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					// the finally block releases the lock
					return;
				} catch (RuntimeException e) {
					e.printStackTrace();
					mRecorder.reset();
					mRecorder.release();
					mRecorder = null;
					isRecording = false;
					File tmpFile = new File(fileName);
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
					nativeOnCameraLayerCaptureFailed("Record session is too short");
				}
			}

			// The recording session still targets the released recorder's surface and is closed
			// before preview restarts.
			if (mCaptureSession != null) {
				mCaptureSession.close();
				mCaptureSession = null;
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			mCameraLock.release();
		}

		// Called after the permit is released; isCameraReady is still true here, so the new
		// preview session sends no second loaded report.
		_startCamera();
	}

	/**
	 * Implemented in native code; these five methods pass each load and capture outcome to the
	 * native side.
	 */
	private native void nativeOnCameraLayerLoaded();

	private native void nativeOnCameraLayerLoadFailed(String msg);

	private native void nativeOnCameraLayerCapturing();

	private native void nativeOnCameraLayerCaptured(String path);

	private native void nativeOnCameraLayerCaptureFailed(String msg);

	/**
	 * Multiplies in long so large width times height cannot overflow int, and signum turns the
	 * difference into -1, 0 or 1.
	 */
	private static class CompareSizesByArea implements Comparator<Size> {
		@Override
		public int compare(Size lhs, Size rhs) {
			return Long.signum((long) lhs.getWidth() * lhs.getHeight()
					- (long) rhs.getWidth() * rhs.getHeight());
		}
	}
}
