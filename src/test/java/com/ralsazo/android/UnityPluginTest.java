/*
 * Robolectric tests of the native dialog and texture plugins inside a UnityPlayerActivity. Results
 * are read from UnityPlayer.messages, where each entry is an array of receiver, method and
 * argument; the list is cleared before every test.
 */
package com.ralsazo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityPluginTest {
	@Before
	public void startGame() {
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		UnityPlayer.messages.clear();
	}

	@Test
	public void dialogShowsLabelledButtonsAndSendsEachChoice() {
		NativeDialog.SetCallbackNames("Receiver", "OnChoice");
		// Each row gives positive, negative and neutral labels: an empty neutral, a null neutral,
		// an empty positive, and all three set.
		String[][] labels = {{"Yes", "No", ""}, {"Yes", "No", null}, {"", "No", "Alt"}, {"Yes", "No", "Alt"}};
		int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
		for (int i = 0; i < 4; i++) {
			NativeDialog.Show("T", "M", labels[i][0], labels[i][1], labels[i][2]);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			for (int b = 0; b < 3; b++) {
				// A null or empty label must hide its button, and any other label must show it.
				boolean empty = labels[i][b] == null || labels[i][b].isEmpty();
				assertEquals(empty ? View.GONE : View.VISIBLE, d.getButton(buttons[b]).getVisibility());
			}
			// Rows 0 to 2 click the button at their own index and row 3 cancels; each must report
			// its row index, so cancel is expected to send "3".
			if (i < 3) d.getButton(buttons[i]).performClick(); else d.cancel();
			// Runs the main looper's pending tasks so the choice message is delivered before it is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertArrayEquals(new String[]{"Receiver", "OnChoice", String.valueOf(i)}, UnityPlayer.messages.get(i));
		}
	}

	@Test
	public void textureIsLoadedAttachedAndCleanedUp() throws Exception {
		FastTexture2D.SetTextureCallbackNames("Tex", "OnLoaded", "OnAttached");
		FastTexture2D.AsyncLoadTexture("u0", "missing.png");
		FastTexture2D.AsyncLoadTexture("u1", "placeholder.png");
		// Loading completes outside the test's flow, so the loop idles the main looper and sleeps
		// 10 ms for up to 500 rounds until a message arrives.
		for (int i = 0; i < 500 && UnityPlayer.messages.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertArrayEquals(new String[]{"Tex", "OnLoaded", "u1"}, UnityPlayer.messages.get(0));
		// The missing file must leave no entry and send no message, which is why the first message
		// is for u1.
		assertFalse(FastTexture2D.Images.containsKey("u0"));
		Bitmap bmp = FastTexture2D.Images.get("u1").BMP;
		assertEquals(0xFF2E7D32, bmp.getPixel(7, 3));
		FastTexture2D.AttachTexture("u1");
		int handle = FastTexture2D.Images.get("u1").Result;
		// Attaching must hand out a positive texture handle and recycle the loaded bitmap.
		assertTrue(handle > 0 && bmp.isRecycled());
		assertArrayEquals(new String[]{"Tex", "OnAttached", "u1;" + handle + ";8;4"}, UnityPlayer.messages.get(1));
		FastTexture2D.CleanUpTexture("u1");
		assertFalse(FastTexture2D.Images.containsKey("u1"));
	}
}
