/*
 * Robolectric tests of the CameraGrabber and WebCamConnection paths on the legacy Camera API,
 * using shadow cameras registered by addCamera. They check which camera, preview size and fps
 * range get opened, and how preview callback buffers are queued and handed back. They also check
 * that pausing the activity releases the camera and that resuming reopens it only while a camera
 * is in use. WebCamTools' nearest-size and fps choices are tested directly.
 */
package com.renmerel.selfie;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.Surface;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelfieCameraTest {
	private ActivityController<UnityPlayerActivity> game;

	@Before
	public void startGame() {
		// Clears the shared instance by reflection so no test sees a camera opened by an earlier
		// one.
		ReflectionHelpers.setStaticField(WebCamConnection.class, "sSharedInstance", null);
		game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
	}

	@Test
	public void grabberStreamsFramesAndReopensAfterPause() {
		addCamera(0, CAMERA_FACING_BACK, "(10000,30000)", 320, 240);
		addCamera(1, CAMERA_FACING_FRONT, "(10000,30000)", 352, 288, 640, 480);
		CameraGrabber.initialize();
		// With -1 for both dimensions and pick 0, front camera 1 is expected to open at 352x288,
		// the first size added for it.
		CameraGrabber.GrabFromCamera(-1, -1, 0);
		Camera cam = grabbed();
		List<byte[]> queue = shadowOf(cam).getAddedCallbackBuffers();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(352, cam.getParameters().getPreviewSize().width);
		// Ten buffers are queued, each sized at 1.5 bytes per pixel: 352 * 288 * 3 / 2 = 152064
		// bytes.
		assertEquals(10, queue.size());
		assertEquals(352 * 288 * 3 / 2, queue.get(9).length);
		shadowOf(cam).invokePreviewCallback(queue.get(0));
		// The shadow records every addCallbackBuffer call, so the used buffer reappearing as entry
		// 10 shows it was returned after the frame.
		assertSame(queue.get(0), queue.get(10));
		game.pause();
		assertTrue(shadowOf(cam).isReleased());
		game.resume();
		// Resume must open a new camera and start its preview because a grab was still active.
		assertTrue(shadowOf(grabbed()).isPreviewing());
		cam = grabbed();
		CameraGrabber.GrabFromCamera(-1, -1, 0);
		// A second grab must release the camera it had open before opening again.
		assertTrue(shadowOf(cam).isReleased());
		CameraGrabber.closeCamera();
		game.pause();
		game.resume();
		// After closeCamera, a pause and resume must not reopen anything.
		assertNull(grabbed());
	}

	@Test
	public void webCamStreamsFramesAndReopensAfterPause() {
		addCamera(0, CAMERA_FACING_BACK, "(10000,30000)", 640, 480);
		addCamera(1, CAMERA_FACING_FRONT, "(15000,15000),(10000,30000)", 352, 288, 640, 480, 1280, 720);
		WebCamConnection web = WebCamConnection.getSharedInstance();
		// Asks for 600x400 at 15 fps; width 640 and the range (15000,15000) are expected, as
		// ranges are in thousandths of a frame per second.
		web.openCamera(600, 400, 15);
		Camera cam = ReflectionHelpers.getField(web, "mCameraInstance");
		int[] fps = new int[2];
		cam.getParameters().getPreviewFpsRange(fps);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(640, web.getActualWidth());
		assertArrayEquals(new int[]{15000, 15000}, fps);
		// 270 is the front camera orientation that addCamera sets.
		assertEquals(270, web.getCameraRotation());
		shadowOf(game.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		// getRotation must follow the display once its rotation is set to ROTATION_270.
		assertEquals(270, web.getRotation());
		byte[] frame = shadowOf(cam).getAddedCallbackBuffers().get(0);
		shadowOf(cam).invokePreviewCallback(frame);
		// While locked, getSampleBuffer must return the last delivered frame.
		web.lockSampleBuffer();
		assertSame(frame, web.getSampleBuffer());
		web.unlockSampleBuffer();
		game.pause();
		assertTrue(shadowOf(cam).isReleased());
		game.resume();
		Camera again = ReflectionHelpers.getField(web, "mCameraInstance");
		assertTrue(shadowOf(again).isPreviewing());
		// Reopening must release the previous camera and apply the new size, 352.
		web.openCamera(352, 288, 0);
		assertTrue(shadowOf(again).isReleased());
		again = ReflectionHelpers.getField(web, "mCameraInstance");
		assertEquals(352, web.getActualWidth());
		web.closeCamera();
		assertTrue(shadowOf(again).isReleased());
		game.pause();
		game.resume();
		assertNull(ReflectionHelpers.getField(web, "mCameraInstance"));
	}

	@Test
	public void sizeAndFpsAreTheNearestSupported() {
		addCamera(0, CAMERA_FACING_FRONT, "(30000,30000),(15000,24000),(10000,24000),(7000,7000)", 640, 480, 1280, 720, 320, 240);
		Camera cam = Camera.open(0);
		// From 640x480, 1280x720 and 320x240, a request of 1000x600 with true must give 1280 and
		// 330x250 with false must give 320.
		assertEquals(1280, WebCamTools.getSupportedVideoSize(cam, 1000, 600, true).width);
		assertEquals(320, WebCamTools.getSupportedVideoSize(cam, 330, 250, false).width);
		// 24 fps lies in both (15000,24000) and (10000,24000), and (10000,24000) is expected; 30
		// gives (30000,30000); 5 lies in no listed range and gives null.
		assertArrayEquals(new int[]{10000, 24000}, WebCamTools.getSupportedFpsRange(cam, 24));
		assertArrayEquals(new int[]{30000, 30000}, WebCamTools.getSupportedFpsRange(cam, 30));
		assertNull(WebCamTools.getSupportedFpsRange(cam, 5));
		cam.release();
		CameraGrabber.initialize();
		// CameraGrabber must make the same size choice: 1000x700 opens at 1280 wide.
		CameraGrabber.GrabFromCamera(1000, 700, 0);
		assertEquals(1280, grabbed().getParameters().getPreviewSize().width);
		CameraGrabber.closeCamera();
	}

	@Test
	public void camerasArePickedByFacing() {
		addCamera(0, CAMERA_FACING_BACK, "(10000,30000)", 320, 240);
		addCamera(1, CAMERA_FACING_FRONT, "(10000,30000)", 320, 240);
		addCamera(2, CAMERA_FACING_FRONT, "(10000,30000)", 320, 240);
		CameraGrabber.initialize();
		for (int pick = 0; pick < 3; pick++) {
			// Picks 0 and 2 must open front camera 1 and pick 1 back camera 0, so with two front
			// cameras the lower id is used.
			CameraGrabber.GrabFromCamera(-1, -1, pick);
			assertEquals(pick == 1 ? 0 : 1, ShadowCamera.getLastOpenedCameraId());
			CameraGrabber.closeCamera();
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		WebCamTools.getFrontCameraInstance(info).release();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		ShadowCamera.clearCameraInfo();
		// With no cameras there is no instance; with only a back camera it must fall back to that
		// one and fill info with its facing.
		assertNull(WebCamTools.getFrontCameraInstance(info));
		addCamera(0, CAMERA_FACING_BACK, "(10000,30000)", 320, 240);
		assertNotNull(WebCamTools.getFrontCameraInstance(info));
		assertEquals(CAMERA_FACING_BACK, info.facing);
	}

	@Test
	public void lockedBufferIsHeldUntilTheFirstFrameAfterUnlock() {
		addCamera(0, CAMERA_FACING_FRONT, "(10000,30000)", 320, 240);
		WebCamConnection web = new WebCamConnection();
		web.openCamera(320, 240, 0);
		Camera cam = ReflectionHelpers.getField(web, "mCameraInstance");
		List<byte[]> queue = shadowOf(cam).getAddedCallbackBuffers();
		// The first three queued buffers, named so the trace can follow which one is held and
		// which is handed back.
		byte[] a = queue.get(0), b = queue.get(1), c = queue.get(2);
		web.lockSampleBuffer();
		assertNull(web.getSampleBuffer());
		web.unlockSampleBuffer();
		shadowOf(cam).invokePreviewCallback(a);
		shadowOf(cam).invokePreviewCallback(b);
		// When b arrives, a is no longer the latest frame and must go back to the queue as entry
		// 3.
		assertSame(a, queue.get(3));
		web.lockSampleBuffer();
		shadowOf(cam).invokePreviewCallback(c);
		// While locked, the new frame c must go straight back and b stays the sample.
		assertSame(c, queue.get(4));
		assertSame(b, web.getSampleBuffer());
		web.unlockSampleBuffer();
		// After unlock the sample must read null, and locking again must still read null until a
		// new frame arrives.
		assertNull(web.getSampleBuffer());
		web.lockSampleBuffer();
		assertNull(web.getSampleBuffer());
		shadowOf(cam).invokePreviewCallback(a);
		// Frame a must replace b, which is requeued as entry 5, giving six buffer additions in
		// all.
		assertSame(b, queue.get(5));
		assertEquals(6, queue.size());
		web.lockSampleBuffer();
		assertSame(a, web.getSampleBuffer());
		web.closeCamera();
		// Closing the camera must drop the held sample.
		assertNull(web.getSampleBuffer());
	}

	@Test
	public void aCameraThatFailsSetupIsReleased() {
		// No preview sizes are added, so setup cannot succeed and openCamera must leave no camera
		// instance.
		addCamera(0, CAMERA_FACING_FRONT, "(10000,30000)");
		WebCamConnection web = new WebCamConnection();
		web.openCamera(320, 240, 0);
		assertNull(ReflectionHelpers.getField(web, "mCameraInstance"));
	}

	private static Camera grabbed() {
		// Reads CameraGrabber's private static camera field by reflection.
		return ReflectionHelpers.getStaticField(CameraGrabber.class, "camera");
	}

	// A camera as the device reports it: facing, fps ranges, and preview sizes as width, height pairs
	private static void addCamera(int id, int facing, String fpsRanges, int... sizes) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		// Front cameras report orientation 270 and back cameras 90; the rotation assertions rely
		// on these values.
		info.orientation = facing == CAMERA_FACING_FRONT ? 270 : 90;
		ShadowCamera.addCameraInfo(id, info);
		Camera camera = Camera.open(id);
		Camera.Parameters parameters = camera.getParameters();
		// Clears the shadow's default preview sizes, then adds the given width and height pairs.
		shadowOf(parameters).initSupportedPreviewSizes();
		for (int i = 0; i < sizes.length; i += 2) shadowOf(parameters).addSupportedPreviewSize(sizes[i], sizes[i + 1]);
		// Sets the raw fps range list that the Parameters getter parses, as comma-separated
		// (min,max) pairs.
		parameters.set("preview-fps-range-values", fpsRanges);
		shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		// Released here so the code under test can open the same camera.
		camera.release();
	}
}
