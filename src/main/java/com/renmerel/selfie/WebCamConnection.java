/*
 * Runs one NV21 camera preview and hands its frames to a polling reader through a lock, get,
 * unlock handshake. openCamera uses WebCamTools to choose the camera, size and fps, then starts a
 * preview into an offscreen SurfaceTexture. The preview callback keeps only the newest frame in
 * nextSampleBuffer and returns older buffers to the camera. The starting, stopping and playing
 * flags, guarded by the instance monitor, stop open and close from overlapping. Lifecycle
 * callbacks close the camera on pause and reopen it on resume with the last requested settings.
 */
package com.renmerel.selfie;

import android.app.Activity;
import android.app.Application;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import java.io.IOException;

public class WebCamConnection {

	private int mPreferredWidth;
	private int mPreferredHeight;
	private int mPreferredFPS;

	private int mActualWidth = 0;
	private int mActualHeight = 0;
	private int mActualFPS = 0;

	private Camera mCameraInstance;
	private Camera.CameraInfo mCameraInfo;

	private int[] mFpsRange;
	
	/**
	 * These flags are only read or written under the instance monitor. While starting or stopping
	 * is set, openCamera returns without acting, and closeCamera does the same while stopping is
	 * set.
	 */
	private boolean mCameraIsStarting = false;
	private boolean mCameraIsStopping = false;
	private boolean mCameraIsPlaying = false;
	/**
	 * Set by pause only when a playing camera was closed, so resume reopens only a camera that
	 * pause shut.
	 */
	private boolean mShouldResumeCamera = false;
	
	private SurfaceTexture surfaceTexture;

	/**
	 * Both fields hold camera callback buffers and are guarded by bufferLock. Handing them back
	 * through addCallbackBuffer is what keeps the pool circulating.
	 */
	private byte[] lockedSampleBuffer = null;
	private byte[] nextSampleBuffer = null;

	/**
	 * True from lockSampleBuffer until unlockSampleBuffer; meanwhile incoming frames are recycled
	 * at once, so the locked buffer is not replaced.
	 */
	private boolean locked = false;
	private final Object bufferLock = new Object();
	
	private Activity mActivity = null;
	
	private int mCameraOrientation = 0;
	private boolean mCameraIsFrontFacing = true;
	private Display defaultDisplay = null;

	private static WebCamConnection sSharedInstance = null;

	/**
	 * The static pause and resume hooks act only on the instance created here and do nothing
	 * before the first call.
	 */
	public static WebCamConnection getSharedInstance() {
		if (sSharedInstance == null) {
			sSharedInstance = new WebCamConnection();
		}
		return sSharedInstance;
	}

	public WebCamConnection() {
		try {
			// Reads UnityPlayer's static currentActivity by reflection. Any failure is logged and
			// leaves mActivity and defaultDisplay null, so no lifecycle hooks are registered and
			// getRotation returns 0.
			Class<?> upClass = Class.forName("com.unity3d.player.UnityPlayer");
			Object activity = upClass.getField("currentActivity").get(null);
			if(activity != null && activity instanceof Activity){
				mActivity=(Activity)activity;
				if(mActivity != null){
					mActivity.getApplication().registerActivityLifecycleCallbacks(new WebCamLifeCycleListener());
					defaultDisplay = mActivity.getWindowManager().getDefaultDisplay();
				}
			}
		} catch (Exception ignored) {
			Log.e(WebCamTools.LOG_TAG, "Could not access UnityPlayer");
		}
	}
	
	public int getActualWidth(){
		return mActualWidth;
	}
	
	public int getActualHeight(){
		return mActualHeight;
	}
	
	public int getActualFPS(){
		return mActualFPS;
	}

	public static void activityPaused() {
		if (sSharedInstance != null) {
			sSharedInstance.pause();
		}
	}

	public static void activityResumed() {
		if (sSharedInstance != null) {
			sSharedInstance.resume();
		}
	}

	public void pause() {
		// Cleared first so that a pause while nothing plays cancels a pending resume.
		mShouldResumeCamera = false;
		synchronized (this) {
			if (mCameraIsPlaying) {
				mShouldResumeCamera = true;
				closeCamera();
			}
		}
	}

	public void resume() {
		synchronized (this) {
			if (mShouldResumeCamera) {
				resumeCamera();
			}
		}
	}
	
	/**
	 * Reuses the width, height and fps stored by the last openCamera.
	 */
	private void resumeCamera(){
		openCamera(mPreferredWidth, mPreferredHeight, mPreferredFPS);
	}
	
	public void openCamera(final int width, int height, final int fps) {
		
		synchronized (this) {
			if (mCameraIsStarting || mCameraIsStopping) {
				return;
			}
			mCameraIsStarting = true;
		}
		// A camera that is still playing is closed first, so it is released before the new open.
		closeCamera();
			
		// Stored so that resume can reopen with the same request.
		mPreferredWidth = width; 
		mPreferredHeight = height;
		mPreferredFPS = fps;

		boolean result = false;
		
		mCameraInfo = new Camera.CameraInfo();
		// Fills mCameraInfo. If no camera opens, the try block is skipped and mCameraIsPlaying
		// ends false.
		mCameraInstance = WebCamTools.getFrontCameraInstance(mCameraInfo);
		mCameraOrientation = mCameraInfo.orientation;
		
		if (mCameraInstance != null) {

			try {
				Camera.Size size = WebCamTools.getSupportedVideoSize(mCameraInstance, width, height, true);
				
				mActualWidth = size.width;
				mActualHeight = size.height;
				
				Camera.Parameters parameters = mCameraInstance.getParameters();
		        parameters.setPreviewSize(mActualWidth, mActualHeight);

		        // NV21
		        parameters.setPreviewFormat(ImageFormat.NV21);
		        
		        // A preferred fps of 0 keeps the device's default range.
		        if(mPreferredFPS != 0.0){
		        	mFpsRange = WebCamTools.getSupportedFpsRange(mCameraInstance, mPreferredFPS);
		        	if(mFpsRange != null){
		        		parameters.setPreviewFpsRange(mFpsRange[0], mFpsRange[1]);
		        	}
		        }
		        
		        if(parameters.getSupportedColorEffects() != null){
		        	parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
		        }
		        
		        if (parameters.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
		        
		        mCameraInstance.setParameters(parameters);
		        
				// Three buffers let one be locked by the reader, one wait as nextSampleBuffer and
				// one be filled by the camera.
				int numberOfBuffers = 3;
				// NV21 uses 12 bits per pixel, so at 640x480 each buffer is 640*480*1.5 = 460800
				// bytes.
				int s = (int)(mActualWidth * mActualHeight * (ImageFormat.getBitsPerPixel(mCameraInstance.getParameters().getPreviewFormat()) / 8f));
				for (int i = 0; i < numberOfBuffers; i++)
				{
					mCameraInstance.addCallbackBuffer(new byte[s]);
				}
				
				/*The preview needs a surface texture as its target. We won't draw on this texture*/
				surfaceTexture = new SurfaceTexture(-1);
				mCameraInstance.setPreviewTexture(surfaceTexture);
				
				mCameraInstance.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
		
					public void onPreviewFrame(byte[] data, Camera caller) 
					{
						// Drops callbacks from a camera other than the current instance, such as
						// one already replaced by a reopen.
						if (caller != null && caller == mCameraInstance)
						{
							synchronized (bufferLock) {
								if (locked) {
									// We're processing old data, skip this frame
									mCameraInstance.addCallbackBuffer(data);
								} else {
									// A lockedSampleBuffer that remains after unlock goes back to
									// the camera here, on the first frame after unlock.
									if (lockedSampleBuffer != null) {
										mCameraInstance.addCallbackBuffer(lockedSampleBuffer);
										lockedSampleBuffer = null;
									}
									
									// The unread previous frame goes back to the pool, so only the
									// newest frame is kept.
									if (nextSampleBuffer != null) {
										mCameraInstance.addCallbackBuffer(nextSampleBuffer);
									}
									
									nextSampleBuffer = data;
								}
							}
						}
					}
				});
				
				mCameraInstance.startPreview();
				result = true;
			} catch (Exception ex) {
				Log.e(WebCamTools.LOG_TAG, String.valueOf(ex.getLocalizedMessage()));
				ex.printStackTrace();
				releaseCamera();
			}
		}

		synchronized (this) {
			mCameraIsPlaying = result;
			mCameraIsStarting = false;
			
			if(!mCameraIsPlaying) {
				Log.e(WebCamTools.LOG_TAG, "Failed to start camera");
			}
		}
	}

	/**
	 * Does nothing while locked, or while the previously locked buffer has not yet been recycled
	 * by a callback. For example, lock, unlock and an immediate second lock leave locked false, so
	 * getSampleBuffer returns null until a frame arrives.
	 */
	public void lockSampleBuffer()
	{
		synchronized (bufferLock) {
			if (!locked && lockedSampleBuffer == null) {
				
				locked = true;
				lockedSampleBuffer = nextSampleBuffer;
				nextSampleBuffer = null;
			}
		}
	}
	
	/**
	 * May also return null while locked, if no frame was waiting when the lock was taken.
	 */
	public byte[] getSampleBuffer()
	{
		synchronized (bufferLock) {
			if (locked) { 
				return lockedSampleBuffer; 
			} else { 
				return null; 
			}
		}
	}
	
	/**
	 * Does not hand the buffer back itself; the next preview callback does.
	 */
	public void unlockSampleBuffer()
	{
		synchronized (bufferLock) {
			locked = false;
		}
	}
	
	/**
	 * Returns at once unless a preview is playing, so calling it from openCamera on a closed
	 * camera is harmless.
	 */
	public void closeCamera() {
		
		synchronized (this) {
			if (mCameraIsStopping) {
				return;
			}
			if (!mCameraIsPlaying) {
				return;
			}
			mCameraIsStopping = true;
		}
		
		if (mCameraInstance != null) {
			mCameraInstance.stopPreview();
			try {
				mCameraInstance.setPreviewTexture(null);
			} catch (IOException e1) {}
			surfaceTexture.release();
		}
		
		releaseCamera();
		// After close, getSampleBuffer returns null until the next lock, and the old session's
		// buffers are dropped.
		unlockSampleBuffer();
		synchronized (bufferLock) {
			lockedSampleBuffer = null;
			nextSampleBuffer = null;
		}
		synchronized (this) {
			mCameraIsPlaying = false;
			mCameraIsStopping = false;
		}
	}

	private void releaseCamera() {
		if (mCameraInstance != null) {
			mCameraInstance.release();
			mCameraInstance = null;
		}
	}
	
	/**
	 * Converts the display's rotation constant to degrees; ROTATION_0 or a missing display gives
	 * 0.
	 */
	public int getRotation() {   
		
		int rotation = 0;
        if (defaultDisplay != null) {
            if(defaultDisplay.getRotation() == Surface.ROTATION_90){
            	rotation = 90;
			}else if(defaultDisplay.getRotation() == Surface.ROTATION_180){
				rotation = 180;
			}else if(defaultDisplay.getRotation() == Surface.ROTATION_270){
				rotation = 270;
			}
        }
        
        return rotation;
    }
	
	/**
	 * Sensor orientation in degrees, read from CameraInfo at the last open.
	 */
	public int getCameraRotation() {   
		return mCameraOrientation;
    }
	
	/**
	 * Only the resume and pause callbacks act; they forward to the static hooks.
	 */
	private static class WebCamLifeCycleListener implements Application.ActivityLifecycleCallbacks
	{
	
	    @Override
	    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	
	    }
	
	    @Override
	    public void onActivityStarted(Activity activity) {
	
	    }
	
	    @Override
	    public void onActivityStopped(Activity activity) {
	
	    }
	
	    @Override
	    public void onActivityResumed(Activity activity) {
	        WebCamConnection.activityResumed();
	    }
	
	    @Override
	    public void onActivityPaused(Activity activity) {
	        WebCamConnection.activityPaused();
	    }
	
	    @Override
	    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	
	    }
	
	    @Override
	    public void onActivityDestroyed(Activity activity) {
	
	    }
	}
}
