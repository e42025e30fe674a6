/*
 * Static helpers that openCamera uses to pick a device and its preview settings: opening the front
 * camera, choosing the supported size nearest a request, and choosing an fps range whose max does
 * not exceed a target. Each returns null when nothing suitable is found.
 */
package com.renmerel.selfie;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class WebCamTools {

	public static final String LOG_TAG = "RenmeRelSelfie";
	  
	/**
	 * Falls back to index 0 when only one camera exists or none faces front. aCameraInfo is
	 * refilled for the index that was opened, and a failed open is logged and returns null.
	 */
	public static Camera getFrontCameraInstance(Camera.CameraInfo aCameraInfo) {
		
		Camera lCamera = null;
		
		try {
			
			int frontIndex = -1;

			int numCameras = Camera.getNumberOfCameras();
			if (numCameras > 0) {
				
				frontIndex = 0;
				
				if (numCameras > 1) {
					
					for(int i = 0; i < numCameras; i++)
					{
						Camera.getCameraInfo(i, aCameraInfo);
						
						if (aCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
						{
							frontIndex = i;
							break;
						}
					}
				}
			}
			
			if (frontIndex >= 0) {
				
				try {
					
					lCamera = Camera.open(frontIndex);
					Camera.getCameraInfo(frontIndex,aCameraInfo);
				} catch (RuntimeException e) {
					Log.e(LOG_TAG, "Failed to open camera");
				}
				
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to find camera");
		}

		return lCamera;
	}
	
	public static Camera.Size getSupportedVideoSize(Camera aCamera, int aWidth, int aHeight, boolean preview) {
		
		Camera.Size foundSize = null;
		
		if(aCamera != null) {
			List<Camera.Size> lSizeList;

			// For video it uses the video sizes and falls back to preview sizes when the device
			// reports none.
			if(preview)lSizeList = aCamera.getParameters().getSupportedPreviewSizes();
			else {
				lSizeList = aCamera.getParameters().getSupportedVideoSizes();

				if(lSizeList == null) lSizeList = aCamera.getParameters().getSupportedPreviewSizes();
			}

			double lMinErr = Double.MAX_VALUE;
			for(Camera.Size lSize : lSizeList) {
				// The distance is the sum of absolute log ratios, so doubling and halving count
				// the same. For a 640x480 request, 1280x720 scores ln2 + ln1.5 ≈ 1.10, while
				// 640x480 scores 0.
				double lErr = Math.abs(Math.log((double) aWidth / lSize.width)) + Math.abs(Math.log((double) aHeight / lSize.height));
				if (lErr < lMinErr) {
					lMinErr = lErr;
					foundSize = lSize;
				}
			}
		}

		return foundSize;
	}
	
	public static int[] getSupportedFpsRange(Camera aCamera, int aFps) {

		int[] foundRange = null;

		List<int[]> lRangeList = aCamera.getParameters().getSupportedPreviewFpsRange();

		// Preview fps ranges are scaled by 1000, so 30 fps targets 30000.
		double lTargetFPS = aFps * 1000;
		double lBestMin = lTargetFPS;
		double lBestMax = 0.0;
		
		for(int[] lRange : lRangeList) {

			int lRatioMin = lRange[0];
			int lRatioMax = lRange[1];
			
			// Target 30 with ranges [15000,30000], [30000,30000] and [7000,60000]: the last is
			// skipped, both others have max 30000, and the lower min keeps [15000,30000].
			if(lRatioMax > lTargetFPS) continue;
			
			// Prefer the highest max, then the lowest min
			if(foundRange == null || lRatioMax > lBestMax || (lRatioMax == lBestMax && lRatioMin < lBestMin)) {
				
				foundRange = lRange;

				lBestMin = lRatioMin;
				lBestMax = lRatioMax;
			}
			
		}

		return foundRange;
	}
}
