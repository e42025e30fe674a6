/*
 * Opens an Android camera, streams its NV21 preview frames into native code, and keeps the native
 * side told the frame rotation, size and mirroring. initialize() must run first: it reads the
 * current activity from the UnityPlayer class by reflection, sends an early rotation and registers
 * activity lifecycle callbacks. GrabFromCamera() then opens the chosen camera, sizes the preview,
 * fills a pool of callback buffers and starts the preview, handing each frame to WriteFrame. All
 * state is static, and the lifecycle callbacks call pause() and resume() to close the camera and
 * reopen it with the stored size and camera choice.
 */
package com.renmerel.selfie;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

public class CameraGrabber {
    private static Activity activity = null;
    private static Camera camera;
    /**
     * Stays -1 until GrabFromCamera resolves a camera through getCameraId.
     */
    private static int cameraId = -1;
    /**
     * Read by resume() to decide whether to reopen. pause() releases the camera but keeps this
     * flag, and closeCamera() with no argument clears it.
     */
    private static boolean cameraOpen = false;
    private static int imageWidth = -1;
    private static int imageHeight = -1;
    private static int orientation;
    /**
     * Remembers the caller's camera choice so resume() can reopen the same camera.
     */
    private static int pickCam = -1;

    /**
     * Rotation is in degrees (0 to 359) and mirrored is 1 or 0; initialize() sends -1 for the size
     * and mirror arguments because no camera is open yet.
     */
    public static native void SetParameters(int rotation, int width, int height, int mirrored);

    /**
     * Receives one preview frame per call, laid out in the NV21 format set in GrabFromCamera.
     */
    public static native void WriteFrame(byte[] data);

    private static SurfaceTexture previewTexture;

    static {
        // Both libraries load when the class is first used, so the native methods above resolve
        // before any call reaches them.
        System.loadLibrary("VisageVision");
        System.loadLibrary("RenmeRelFaceTracker");
    }

    public static void GrabFromCamera(int width, int height, int camPick) {
        int targetWidth;
        int targetHeight;
        // If either dimension is -1, the request falls back to 320x240.
        if (width == -1 || height == -1) {
            targetWidth = 320;
            targetHeight = 240;
        } else {
            targetWidth = width;
            targetHeight = height;
        }
        // A camera that is still open is released first; the flag resume() reads is kept.
        closeCamera(cameraOpen);
        pickCam = camPick;
        cameraId = getCameraId(camPick);
        try {
            // On failure the method returns before touching any parameters, so cameraOpen keeps
            // whatever value closeCamera left.
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            System.out.println("Unable to open camera");
            return;
        }
        // These hold the requested size only until the camera reports the preview size it actually
        // chose.
        imageWidth = targetWidth;
        imageHeight = targetHeight;
        Camera.Parameters parameters = camera.getParameters();
        setPreviewSize(parameters, imageWidth, imageHeight);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        // Needs activity, which is set by initialize(), so initialize() must have run first.
        int rotation = ((WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        Camera.Size size = camera.getParameters().getPreviewSize();
        System.out.println("Current preview size is " + size.width + ", " + size.height);
        // NV21 uses 12 bits per pixel, so a 640x480 preview gives 640*480*1.5 = 460800 bytes per
        // buffer.
        int bufferSize = (int) (size.height * size.width * (ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat()) / 8.0d));
        for (int i = 0; i < 10; i++) {
            camera.addCallbackBuffer(new byte[bufferSize]);
        }
        // The preview needs a target surface to run. An offscreen texture supplies one, so frames
        // reach the callback without a visible view.
        previewTexture = new SurfaceTexture(0);
        try {
            camera.setPreviewTexture(previewTexture);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        orientation = cameraInfo.orientation;
        boolean isCamMirrored = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // From here the sizes are the ones the camera chose, so resume() requests that exact size
        // again.
        imageWidth = size.width;
        imageHeight = size.height;
        // getRotation() gives 0 to 3, hence times 90. Front example: orientation 270 and rotation 1
        // give (270+90)%360 = 0. Back example: orientation 90 and rotation 1 give (90-90+360)%360 = 0.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            SetParameters((orientation + (rotation * 90)) % 360, imageWidth, imageHeight, isCamMirrored ? 1 : 0);
        } else {
            SetParameters(((orientation - (rotation * 90)) + 360) % 360, imageWidth, imageHeight, isCamMirrored ? 1 : 0);
        }
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            public final void onPreviewFrame(byte[] data, Camera camera) {
                CameraGrabber.WriteFrame(data);
                // Returning the buffer to the queue keeps the pool of ten in circulation. Without
                // this, frames stop arriving once all ten buffers have been used.
                camera.addCallbackBuffer(data);
            }
        });
        camera.startPreview();
        cameraOpen = true;
    }

    public static void closeCamera() {
        closeCamera(false);
    }

    public static void closeCamera(boolean shouldContinue) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
        cameraOpen = shouldContinue;
    }

    /**
     * camPick 1 selects the first back-facing camera; any other value selects the first
     * front-facing one. Returns -1 when no camera matches.
     */
    private static int getCameraId(int camPick) {
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            if ((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && camPick != 1) || (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && camPick == 1)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Call once before GrabFromCamera. The rotation is sent to native code only if the camera info
     * reports front or back facing, and any error from the info lookup is ignored.
     */
    public static void initialize() {
        try {
            Object activityObj = Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity").get(null);
            if (activityObj == null || !(activityObj instanceof Activity)) {
                System.out.println("Something went wrong while casting activity");
                return;
            }
            activity = (Activity) activityObj;
            if (activity != null) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                try {
                    Camera.getCameraInfo(cameraId, cameraInfo);
                } catch (Exception e) {
                }
                Display display = ((WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                orientation = cameraInfo.orientation;
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    SetParameters((orientation + (display.getRotation() * 90)) % 360, -1, -1, -1);
                } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    SetParameters(((orientation - (display.getRotation() * 90)) + 360) % 360, -1, -1, -1);
                }
                // Registering these callbacks makes activity pauses and resumes stop and restart
                // the camera automatically.
                activity.getApplication().registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());
            }
        } catch (ClassNotFoundException e) {
            System.out.println("Something went wrong while accessing unity player");
        } catch (NoSuchFieldException e) {
            System.out.println("Something went wrong while accessing currentActivity field");
        } catch (IllegalAccessException e) {
            System.out.println("Something went wrong while accessing unity activity");
        }
    }

    /**
     * Releases the camera but keeps the cameraOpen flag, so the next resume() reopens it.
     */
    public static void pause() {
        closeCamera(cameraOpen);
    }

    public static void resume() {
        if (cameraOpen) {
            // imageWidth and imageHeight hold the size the camera last chose, and pickCam holds
            // the last camera choice.
            GrabFromCamera(imageWidth, imageHeight, pickCam);
        }
    }

    /**
     * Only the resumed and paused callbacks act on the camera; the other callbacks just log.
     */
    static class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle bundle) {
            System.out.println("1234 - onActivityCreated:" + activity.getLocalClassName());
        }

        public void onActivityStarted(Activity activity) {
            System.out.println("1234 - onActivityStarted:" + activity.getLocalClassName());
        }

        public void onActivityResumed(Activity activity) {
            System.out.println("1234 - onActivityResumed:" + activity.getLocalClassName());
            CameraGrabber.resume();
        }

        public void onActivityPaused(Activity activity) {
            System.out.println("1234 - onActivityPaused:" + activity.getLocalClassName());
            CameraGrabber.pause();
        }

        public void onActivityStopped(Activity activity) {
            System.out.println("1234 - onActivityStopped:" + activity.getLocalClassName());
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            System.out.println("1234 - onActivitySaveInstanceState:" + activity.getLocalClassName());
        }

        public void onActivityDestroyed(Activity activity) {
            System.out.println("1234 - onActivityDestroyed:" + activity.getLocalClassName());
        }
    }

    // Picks the supported preview size closest to the requested one
    private static void setPreviewSize(Camera.Parameters params, int width, int height) {
        int index = 0;
        double minOffset = 100000.0d;
        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
        for (int i = 0; i < previewSizes.size(); i++) {
            // The score is the straight-line distance between sizes. For a 300x200 request,
            // 320x240 scores sqrt(400+1600) ≈ 44.7 and 176x144 scores sqrt(15376+3136) ≈ 136, so
            // 320x240 wins. Because the test is strict, a tie keeps the earlier size.
            double sizeOffset = Math.abs(Math.sqrt(Math.pow(previewSizes.get(i).width - width, 2.0d) + Math.pow(previewSizes.get(i).height - height, 2.0d)));
            if (sizeOffset < minOffset) {
                minOffset = sizeOffset;
                index = i;
            }
        }
        params.setPreviewSize(previewSizes.get(index).width, previewSizes.get(index).height);
    }
}
