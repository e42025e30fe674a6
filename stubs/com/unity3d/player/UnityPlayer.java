// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which only a Unity game
// brings. It logs and keeps each message sent to the game, and keeps the focus and pause state
// that the SDK sets, so that a run here shows what the game would get.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Each message sent to the game, as {gameObject, method, message}, oldest first. */
	public static final List<String[]> messages = new ArrayList<>();

	private boolean windowFocus = true;
	private boolean paused = false;

	public UnityPlayer(Activity activity) {
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
		messages.add(new String[]{gameObject, method, message});
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.i("Unity", "windowFocusChanged(" + hasFocus + ")");
		windowFocus = hasFocus;
	}

	public void pause() {
		Log.i("Unity", "pause()");
		paused = true;
	}

	public void resume() {
		Log.i("Unity", "resume()");
		paused = false;
	}

	public boolean hasWindowFocus() {
		return windowFocus;
	}

	public boolean isPaused() {
		return paused;
	}
}
