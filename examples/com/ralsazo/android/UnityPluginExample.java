/*
 * Runs the plug-ins for the Unity player inside a Robolectric-built UnityPlayerActivity, on a
 * device given two cameras. It drives them in this order: the native dialog, then texture loading,
 * attaching and cleanup, then the camera grabber, then the webcam connection. Results come back as
 * entries in UnityPlayer.messages, each an object name, a method name and an argument.
 * awaitMessage polls that list by count, so the list is cleared before each section that counts
 * from one. Each check throws AssertionError when a result differs. The two camera plug-ins are
 * also put through the activity's pause and resume, which must release and reopen their cameras.
 */
package com.ralsazo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.renmerel.selfie.CameraGrabber;
import com.renmerel.selfie.WebCamConnection;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * Plays the Unity game that uses the plug-ins: the C# side's calls on NativeDialog, FastTexture2D,
 * CameraGrabber and WebCamConnection, with the device's cameras from ShadowCamera and
 * examples/assets/placeholder.png as the game's asset. Prints what Unity gets back. Native graphics,
 * because the legacy bitmap shadows drop the pixels of a flipped copy.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityPluginExample {

	@Test
	public void playUnityGame() throws Exception {
		// The device: a back camera and a front camera, each with its own preview sizes and fps ranges.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "(10000,30000)", 320, 240, 640, 480, 1280, 720);
		// The front camera has three fps ranges, while the back camera has one. The webcam check
		// later expects a 24 fps request to land on (15000,24000), the only range topping out at
		// 24000. The grabber check expects 352x288, the first size listed here.
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, "(15000,15000),(15000,24000),(10000,30000)", 352, 288, 640, 480, 1280, 720);
		// setup() runs the activity through create, start and resume. The same controller later
		// pauses and resumes it, which drives the camera plug-ins' lifecycle handling.
		ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		// Clears anything sent during activity start-up so that the dialog results are messages 1
		// to 4.
		UnityPlayer.messages.clear();

		System.out.println("== Native dialog");
		NativeDialog.SetCallbackNames("DialogReceiver", "OnDialogDone");
		// The press order gives the expected result codes: Yes is 0, No is 1, Alt (the neutral
		// button) is 2, and cancel is 3.
		String[] press = {"Yes", "No", "Alt", "cancel"};
		int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
		for (int i = 0; i < press.length; i++) {
			// A neutral label "Later" is passed only for the last two rounds. With "" the neutral
			// button is expected to stay hidden, which the printed button list shows.
			NativeDialog.Show("Quit?", "Leave the match?", "Yes", "No", i == 2 || i == 3 ? "Later" : "");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			StringBuilder shown = new StringBuilder();
			for (int b : buttons) {
				// Lists only the buttons whose view is VISIBLE, so the output shows which labels
				// produced a button.
				if (dialog.getButton(b).getVisibility() == View.VISIBLE) shown.append(" [").append(dialog.getButton(b).getText()).append("]");
			}
			// The first three rounds click positive, negative and neutral in turn. The fourth
			// cancels the dialog instead of pressing a button.
			if (i < 3) dialog.getButton(buttons[i]).performClick(); else dialog.cancel();
			// The list is not cleared between rounds, so round i waits for the (i + 1)-th message.
			String[] m = awaitMessage(i + 1);
			System.out.println("buttons" + shown + ", press " + press[i] + " -> Unity gets " + Arrays.toString(m));
			check(m[0].equals("DialogReceiver") && m[1].equals("OnDialogDone") && m[2].equals(String.valueOf(i)), "dialog result " + i);
		}

		System.out.println("== Fast texture");
		// Cleared again so that the load and attach results are messages 1 and 2.
		UnityPlayer.messages.clear();
		FastTexture2D.SetTextureCallbackNames("TextureReceiver", "OnTextureLoaded", "OnTextureAttached");
		FastTexture2D.AsyncLoadTexture("tex-1", "placeholder.png");
		String[] loaded = awaitMessage(1);
		Bitmap bmp = FastTexture2D.Images.get("tex-1").BMP;
		System.out.printf("loaded -> Unity gets %s; bitmap %dx%d #%08X%n", Arrays.toString(loaded), bmp.getWidth(), bmp.getHeight(), bmp.getPixel(0, 0));
		// The check expects the asset to decode to an 8x4 bitmap with the given top-left pixel,
		// and the message argument to be the texture id.
		check(loaded[2].equals("tex-1") && bmp.getWidth() == 8 && bmp.getHeight() == 4 && bmp.getPixel(0, 0) == 0xFF2E7D32, "texture loaded");
		FastTexture2D.AttachTexture("tex-1");
		String[] attached = awaitMessage(2);
		// Robolectric's GLES20 shadow hands out texture names 1, 2, ...; binding, upload and delete are no-ops.
		System.out.println("attached -> Unity gets " + Arrays.toString(attached) + "; bitmap recycled " + bmp.isRecycled());
		// The argument must read as id;texture name;width;height, for example "tex-1;1;8;4".
		check(attached[1].equals("OnTextureAttached") && attached[2].matches("tex-1;\\d+;8;4"), "texture attached");
		FastTexture2D.CleanUpTexture("tex-1");
		System.out.println("cleaned up -> entry kept: " + FastTexture2D.Images.containsKey("tex-1"));
		// After cleanup the id's entry must no longer be in the Images map.
		check(!FastTexture2D.Images.containsKey("tex-1"), "texture cleaned up");

		System.out.println("== Camera grabber");
		CameraGrabber.initialize();
		CameraGrabber.GrabFromCamera(-1, -1, 0);
		// The grabber keeps its Camera in a private static field, read here by reflection.
		Camera grab = ReflectionHelpers.getStaticField(CameraGrabber.class, "camera");
		List<byte[]> queue = shadowOf(grab).getAddedCallbackBuffers();
		System.out.println("camera " + ShadowCamera.getLastOpenedCameraId() + " (front) at " + size(grab) + ", " + queue.size() + " NV21 buffers of " + queue.get(0).length + " bytes");
		// An NV21 frame holds one luma byte per pixel plus half as many chroma bytes. For 352x288
		// that is 352*288*3/2 = 152064 bytes.
		check(ShadowCamera.getLastOpenedCameraId() == 1 && size(grab).equals("352x288") && queue.get(0).length == 352 * 288 * 3 / 2, "grabber opened");
		shadowOf(grab).invokePreviewCallback(queue.get(0));
		// Index 10 is the first buffer added after the ten queued at open. It must be the same
		// array as buffer 0, which shows the frame was returned to the camera.
		System.out.println("a frame goes to the tracker and back to the camera: " + (queue.get(10) == queue.get(0)));
		check(queue.get(10) == queue.get(0), "frame handed back");
		game.pause();
		game.resume();
		// Pause and resume replace the Camera, so the static field is read again rather than
		// reusing grab.
		Camera reopened = ReflectionHelpers.getStaticField(CameraGrabber.class, "camera");
		System.out.println("activity paused: camera released " + shadowOf(grab).isReleased() + "; resumed: reopened at " + size(reopened));
		check(shadowOf(grab).isReleased() && shadowOf(reopened).isPreviewing(), "grabber pause/resume");
		// After an explicit close, a pause and resume cycle must leave the field null instead of
		// reopening.
		CameraGrabber.closeCamera();
		game.pause();
		game.resume();
		System.out.println("closed, paused, resumed: stays closed " + (ReflectionHelpers.getStaticField(CameraGrabber.class, "camera") == null));
		// The third argument chooses the camera. The check expects 1 to open camera id 0, the back
		// one.
		CameraGrabber.GrabFromCamera(640, 480, 1);
		System.out.println("camera " + ShadowCamera.getLastOpenedCameraId() + " (back) at " + size(ReflectionHelpers.getStaticField(CameraGrabber.class, "camera")));
		check(ShadowCamera.getLastOpenedCameraId() == 0, "back camera");
		CameraGrabber.closeCamera();

		System.out.println("== Web cam connection");
		WebCamConnection webcam = WebCamConnection.getSharedInstance();
		webcam.openCamera(640, 480, 24);
		// The webcam connection keeps its camera in the instance field mCameraInstance.
		Camera cam = ReflectionHelpers.getField(webcam, "mCameraInstance");
		int[] fps = new int[2];
		// Android fps ranges are in frames per second times 1000. A request for 24 fps therefore
		// shows as an upper bound of 24000.
		cam.getParameters().getPreviewFpsRange(fps);
		System.out.println("camera " + ShadowCamera.getLastOpenedCameraId() + " (front) at " + size(cam) + ", fps range " + Arrays.toString(fps) + ", rotation " + webcam.getRotation() + ", camera rotation " + webcam.getCameraRotation());
		check(webcam.getActualWidth() == 640 && fps[1] == 24000 && webcam.getCameraRotation() == 270, "webcam opened");
		// The first callback buffer the webcam queued is fed back as a preview frame.
		byte[] sample = shadowOf(cam).getAddedCallbackBuffers().get(0);
		shadowOf(cam).invokePreviewCallback(sample);
		// getSampleBuffer is read between lock and unlock. The check expects the very array the
		// preview callback received (compared with ==), not a copy.
		webcam.lockSampleBuffer();
		byte[] got = webcam.getSampleBuffer();
		webcam.unlockSampleBuffer();
		System.out.println("frame locked and read: " + (got == sample) + "; unlocked, getSampleBuffer gives " + webcam.getSampleBuffer());
		check(got == sample, "sample buffer");
		game.pause();
		game.resume();
		// Re-read after resume because the old Camera has been released and a new one opened.
		Camera again = ReflectionHelpers.getField(webcam, "mCameraInstance");
		System.out.println("activity paused: camera released " + shadowOf(cam).isReleased() + "; resumed: reopened at " + size(again));
		check(shadowOf(cam).isReleased() && shadowOf(again).isPreviewing(), "webcam pause/resume");
		// After closeCamera the last opened Camera must be released.
		webcam.closeCamera();
		System.out.println("closed: camera released " + shadowOf(again).isReleased());
		check(shadowOf(again).isReleased(), "webcam closed");
	}

	// A camera as the device reports it, with its preview sizes (width, height pairs) and fps ranges
	private static void addCamera(int id, int facing, int orientation, String fpsRanges, int... sizes) {
		// Registers the camera info under the id, then opens the camera only long enough to set
		// its parameters. It is released again so the plug-ins can open it themselves.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
		Camera camera = Camera.open(id);
		Camera.Parameters parameters = camera.getParameters();
		// Starts an empty preview size list so that only the listed sizes are offered.
		shadowOf(parameters).initSupportedPreviewSizes();
		// The sizes are read as width, height pairs. An odd count would index past the end of the
		// array.
		for (int i = 0; i < sizes.length; i += 2) shadowOf(parameters).addSupportedPreviewSize(sizes[i], sizes[i + 1]);
		// Android parses the "preview-fps-range-values" key for getSupportedPreviewFpsRange, so
		// this string sets the fps ranges the plug-ins see.
		parameters.set("preview-fps-range-values", fpsRanges);
		shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		camera.release();
	}

	private static String size(Camera camera) {
		// Gives the preview size the camera's parameters now hold, as "WxH".
		return camera.getParameters().getPreviewSize().width + "x" + camera.getParameters().getPreviewSize().height;
	}

	// Idles the main looper until Unity has the given number of messages, and returns the last one
	private static String[] awaitMessage(int count) throws InterruptedException {
		// Makes at most 500 rounds of 10 ms, about 5 seconds. Each round runs posted main-looper
		// work, and the sleep gives work off the main thread time to finish.
		for (int i = 0; i < 500 && UnityPlayer.messages.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		check(UnityPlayer.messages.size() >= count, "message " + count + " from the plug-in");
		// Returns the count-th message, which is not the newest one if more have arrived.
		return UnityPlayer.messages.get(count - 1);
	}

	private static void check(boolean ok, String what) {
		// Fails the test and names the expectation that did not hold.
		if (!ok) throw new AssertionError("expected: " + what);
	}
}
