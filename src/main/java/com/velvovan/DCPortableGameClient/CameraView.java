/*
 * Shows the front-facing camera's preview on this view's surface and records video from it to an
 * MP4 file. Every outcome goes to native code through the native callbacks. Setup opens the first
 * front camera, binds it to the surface holder and starts the preview. Capture unlocks that camera
 * and hands it to a MediaRecorder. Save stops the recorder, relocks the camera, scans the file and
 * reports its path. Pausing with a camera open releases it and sets a flag, so the next
 * surfaceCreated rebuilds it. Stopping during a recording throws the partial file away.
 */
package com.velvovan.DCPortableGameClient;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraView extends CameraBaseView implements SurfaceHolder.Callback {
	
	/**
	 * Static weak reference to the context of the most recently constructed view. Here it only
	 * supplies the context for the media scan after a save.
	 */
	private static WeakReference<Context> ctx = null;
	
	private SurfaceHolder mHolder = null;
	private int mCameraId = -1;
	private Camera mCamera = null;
	/**
	 * Set when a pause releases an open camera. surfaceCreated reopens the camera and clears the
	 * flag, so the preview returns only once the new surface exists.
	 */
	private boolean shouldResumeCamera = false;
	
	private MediaRecorder mRecorder = null;
	private boolean isRecording = false;
	
	public CameraView(Context context) {
		super(context);
		ctx = new WeakReference<Context>(context);
		mHolder = getHolder();
		mHolder.addCallback(this);
		
		// Before Honeycomb, a surface used for camera preview has to be declared as a push-buffer
		// surface.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}
	
	
	@Override
	protected void _onPause()
	{
		if (mCamera != null)
		{
			shouldResumeCamera = true;
			_destroyCameraView();
		}
	}
	
	@Override
	protected void _onResume()
	{
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		if (shouldResumeCamera)
		{
			_setupCameraView();
			shouldResumeCamera = false;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		
	}

	
	protected void _setupCameraView()
	{
		// Releases any camera already held before opening a new one, so repeated setup never leaks
		// a camera.
		if (mCamera != null) {
			_destroyCameraView();
		}
		
		try {
			Camera.CameraInfo cinfo = new Camera.CameraInfo();
			// Picks the first camera that reports front facing. mCameraId keeps its index for the
			// camcorder profile; if there is none, mCamera stays null.
			for (int i = 0; i < Camera.getNumberOfCameras(); i++)
			{
				Camera.getCameraInfo(i, cinfo);
				if (cinfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{
					mCamera = Camera.open(i);
					mCameraId = i;
					break;
				}
			}
			if (mCamera == null)
			{
				nativeOnCameraLayerLoadFailed("Device Not Found(Camera)");
				return;
			}
		} catch (RuntimeException runtimeEx) {
			// Camera.open throws a RuntimeException when the camera is in use or unavailable.
			runtimeEx.printStackTrace();
			nativeOnCameraLayerLoadFailed("Device Not Found(Camera)");
			return;
		}
		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			e.printStackTrace();
			// Releases the camera that was just opened, so it is not held after the failure.
			_destroyCameraView();
			nativeOnCameraLayerLoadFailed("Cannot Connect Camera");
			return;
		}
		_startCamera();
	}
	
	
	protected void _destroyCameraView()
	{
		_stopCamera();
		if (mCamera != null)
		{
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}
	
	protected void _startCamera()
	{
		if (mCamera != null)
		{
			mCamera.startPreview();
			nativeOnCameraLayerLoaded();
		}
	}
	
	
	protected void _stopCamera()
	{
		if (mCamera != null)
		{
			// A recording still running at stop is discarded. stop can throw when no data was
			// received, so the recorder is released and the file deleted either way.
			if (isRecording)
			{
				try {
					mRecorder.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (RuntimeException re) {
					// RuntimeException - if no data is received
					re.printStackTrace();
				}
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
				
				File tmpFile = new File(fileName);
				if (tmpFile.exists())
				{
					tmpFile.delete();
				}
				isRecording = false;
			}
			mCamera.stopPreview();
		}
	}
	
	
	protected void _captureCamera()
	{
		if (mCamera != null)
		{
			if (isRecording)
			{
				return;
			}
			
			// Recording is written to external storage, so the capture fails early unless that
			// storage is mounted.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				nativeOnCameraLayerCaptureFailed("Device Not Found(SD Card)");
				return;
			}
			
			if (!mediaDir.exists()) {
				if (!mediaDir.mkdirs())
				{
					nativeOnCameraLayerCaptureFailed("Cannot Create Directory");
					return;
				}
			}
			// The name comes from the current time down to milliseconds, so two captures in the
			// same second still get distinct files.
			fileName = new StringBuilder().append(mediaDir.getPath())
					.append(File.separator).append(new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date())).append(".mp4")
					.toString();
			// The camera must be unlocked before setCamera so the recorder can use it. Sources
			// must be set before the profile, and prepare must run before start.
			mCamera.unlock();
			mRecorder = new MediaRecorder();
			mRecorder.setCamera(mCamera);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH));
			mRecorder.setOutputFile(fileName);
			try {
				mRecorder.prepare();
			} catch (IOException e) {
				e.printStackTrace();
				mRecorder.release();
				mRecorder = null;
				// Relocks the camera on failure so this process regains control of it for preview.
				mCamera.lock();
				nativeOnCameraLayerCaptureFailed("Cannot Create Recorder");
				return;
			}
			mRecorder.start();
			isRecording = true;
			
			nativeOnCameraLayerCapturing();
		}
	}
	
	protected void _saveCamera()
	{
		if (mCamera != null)
		{
			if (!isRecording)
			{
				return;
			}
					
			try {
				// stop throws a RuntimeException when the session recorded no valid data. The
				// second catch then deletes the file and reports the session as too short.
				mRecorder.stop();
				
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
				mCamera.lock();

				// Scanning adds the new file to the media library.
				MediaScannerConnection.scanFile(ctx.get(),
			            new String[] {fileName}, null,
			            null);
				
				isRecording = false;

				nativeOnCameraLayerCaptured(fileName);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (RuntimeException re) {
				// RuntimeException - if no data is received
				re.printStackTrace();
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
				mCamera.lock();
				isRecording = false;
				
				File tmpFile = new File(fileName);
				if (tmpFile.exists())
				{
					tmpFile.delete();
				}
				nativeOnCameraLayerCaptureFailed("Record session is too short");
			}
		}
	}
	
	private native void nativeOnCameraLayerLoaded();
	private native void nativeOnCameraLayerLoadFailed(String message);
	private native void nativeOnCameraLayerCapturing();
    private native void nativeOnCameraLayerCaptured(String filename);
    private native void nativeOnCameraLayerCaptureFailed(String message);
}
