/*
 * Connects a Unity game, reached by reflection on UnityPlayer, to a RenmeRel instance and relays
 * messages and pause state between them. initialize reads the current Unity activity and its
 * player object, caches the player's messaging, focus, pause and resume methods, creates the
 * RenmeRel instance and replays settings made before that point. From then on, RenmeRel callbacks
 * reach the inner Listener, which turns them into UnitySendMessage calls to the game object named
 * by eventListenerName. Engine pause and resume go through a main-thread Handler with a short
 * delay. Selfie mode flags hold back RenmeRel pause requests while that mode is open and restore a
 * lifted pause when Unity reports it closed.
 */
package com.zenbevio.renmerel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenbevio.renmerel.common.annotation.Keep;
import com.zenbevio.renmerel.data.BundleConverter;
import com.zenbevio.renmerel.logging.Logger;
import com.zenbevio.renmerel.pushnotification.PushNotificationOptions;
import com.zenbevio.renmerel.views.react.ReactRootContainer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that connects the Unity player to RenmeRel. Settings made before initialization are
 * kept in fields and applied once the RenmeRel instance exists.
 */
@Keep
public class UnityWrapper {
	/**
	 * Null until attachToActivity succeeds. The setters test it to decide between applying a value
	 * at once and buffering it.
	 */
	private RenmeRel socialInstance;
	private String eventListenerName = null;
	private Method sendMessageMethod = null;
	private Method windowFocusMethod = null;
	private Method resumeMethod = null;
	private Method pauseMethod = null;
	private Object unityPlayer = null;
	private OnPauseCallback pauseCallback = null;
	/**
	 * Written only inside pauseEngine's delayed runnable, so it reflects the last pause or resume
	 * actually sent to the engine, not the last one requested.
	 */
	private boolean paused = false;
	private Bundle colorTheme = null;
	private List<String> tags = new ArrayList<>();
	/**
	 * Negative means no entry-point updates were requested before initialization; any value of
	 * zero or more is replayed.
	 */
	private int entryPointImageSize = -1;
	private String manifestServer = null;
	private boolean inSelfieMode = false;
	// Set when opening selfie mode lifted a pause, so closing it pauses again.
	private boolean pausedBeforeSelfieMode = false;
	/**
	 * Bound to the main looper, so engine pause and resume calls run on the main thread.
	 */
	private Handler handler = null;

	private static class InstanceHolder {
		public static final UnityWrapper INSTANCE = new UnityWrapper();
	}

	public static UnityWrapper getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private UnityWrapper() {
		this.handler = new Handler(Looper.getMainLooper());
	}

	public void initialize(String clientId, String eventListenerName, String pushNotificationOptions) {
		// eventListenerName is stored even when attachment fails. A failed attachment leaves
		// socialInstance null, so a later call tries again.
		attachToActivity(clientId, pushNotificationOptions);
		this.eventListenerName = eventListenerName;
	}

	private void attachToActivity(String clientId, String json) {
		if (socialInstance != null) {
			Logger.warn("Unity wrapper is already initialized...");
			return;
		}

		Class<?> unityClass;
		Object currentActivity;
		try {
			unityClass = Class.forName("com.unity3d.player.UnityPlayer");
			Field currentActivityField = unityClass.getField("currentActivity");
			// currentActivity is a static field, so it is read with a null receiver. Anything that
			// is not an Activity, null included, aborts before an instance is created.
			currentActivity = currentActivityField.get(null);
			if (!(currentActivity instanceof Activity)) {
				Logger.error("Failed to find an activity. Aborting.");
				return;
			}

			// The field may be declared on a superclass of the concrete activity; setAccessible
			// lets a private field be read.
			Field mUnityPlayer = findUnityPlayerField(currentActivity.getClass());
			if (mUnityPlayer == null) {
				Logger.error("Cannot access mUnityPlayer. Aborting.");
				return;
			}

			mUnityPlayer.setAccessible(true);
			unityPlayer = mUnityPlayer.get(currentActivity);
			if (!unityClass.isInstance(unityPlayer)) {
				Logger.error("Found a mUnityPlayer field but it's not the correct type. Aborting.");
				return;
			}
		} catch (ClassNotFoundException e) {
			Logger.error("Something went wrong while accessing unity player");
			return;
		} catch (NoSuchFieldException e) {
			Logger.error("Something went wrong while accessing currentActivity field");
			return;
		} catch (IllegalAccessException e) {
			Logger.error("Something went wrong while accessing unity activity");
			return;
		}

		// find the UnityPlayer methods used for messaging, focus and pause/resume
		try {
			// Lookups stop at the first missing method, leaving any later ones null.
			sendMessageMethod = unityClass.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);

			windowFocusMethod = unityClass.getDeclaredMethod("windowFocusChanged", Boolean.TYPE);
			resumeMethod = unityClass.getDeclaredMethod("resume");
			pauseMethod = unityClass.getDeclaredMethod("pause");
		} catch (NoSuchMethodException ex) {
			Logger.error("Error getting class or method of com.unity3d.player.UnityPlayer, method UnitySendMessage(string, string, string). " + ex.getLocalizedMessage());
		}

		final Activity activity = (Activity) currentActivity;
		socialInstance = RenmeRel.createInstance(activity);

		if (socialInstance == null) {
			Logger.error("Failed to create RenmeRel instance.");
			return;
		}

		// Window focus changes arrive as a local broadcast and are passed on to
		// UnityPlayer.windowFocusChanged. Registered once the instance exists, so a retried
		// initialize adds no second receiver.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity.getApplicationContext());
		lbm.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra counts as lost focus.
				boolean focused = intent.getBooleanExtra(ReactRootContainer.EXTRA_HAS_WINDOW_FOCUS, false);
				setWindowFocus(focused);
			}
		}, new IntentFilter(ReactRootContainer.ACTION_WINDOW_FOCUS_CHANGED));

		// Buffered settings are replayed before initialize, so they are in place when RenmeRel
		// starts.
		socialInstance.setListener(new Listener());
		if (colorTheme != null) {
			Logger.debug("mInitialColorTheme: %s", colorTheme);
			socialInstance.setColorTheme(colorTheme);
		}

		if (!tags.isEmpty()) {
			// Tags gathered before initialization are added in one call, in the order they were
			// collected, duplicates included.
			socialInstance.addTags(tags.toArray(new String[0]));
		}

		if (entryPointImageSize >= 0) {
			socialInstance.enableEntryPointUpdates(entryPointImageSize);
		}

		if (manifestServer != null) {
			socialInstance.setManifestServer(manifestServer);
		}

		// Null or malformed push JSON yields null options, which are passed to initialize as they
		// are.
		PushNotificationOptions options = parsePushOptions(json);
		socialInstance.initialize(activity, clientId, options);
		socialInstance.attachToWindow();
	}

	public boolean isInitialized() {
		return socialInstance != null;
	}

	/**
	 * Climbs the class chain toward Object and returns the first declared field named
	 * mUnityPlayer. For A extends B, a miss on A tries B, then B's superclass, stopping before
	 * Object; if no class declares the field, it returns null.
	 */
	private static Field findUnityPlayerField(Class<?> activityClass) throws ClassNotFoundException {
		Field mUnityPlayer = null;
		while (true) {
			if (activityClass == null || activityClass == Object.class) {
				break;
			}

			try {
				mUnityPlayer = activityClass.getDeclaredField("mUnityPlayer");
			} catch (NoSuchFieldException ex) {
				activityClass = activityClass.getSuperclass();
				continue;
			}
			break;
		}
		return mUnityPlayer;
	}

	private PushNotificationOptions parsePushOptions(String json) {
		PushNotificationOptions options = null;
		if (json != null) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				PushNotificationOptions.Builder builder = PushNotificationOptions.builder();
				// getString throws on a missing key, so both backend and senderId are required;
				// the exception is logged and null is returned.
				builder.setBackend(jsonObject.getString("backend"));
				builder.setSenderId(jsonObject.getString("senderId"));
				options = builder.build();
			} catch (JSONException e) {
				Logger.error("Error parsing push notification options.");
			}
		}
		return options;
	}

	/**
	 * These pass-through calls need a successful initialize; unlike the setters, they do not
	 * buffer.
	 */
	public void showNotifications() {
		socialInstance.showNotifications();
	}

	public void hideNotifications() {
		socialInstance.hideNotifications();
	}

	public void entryPointClicked(String url) {
		socialInstance.entryPointClicked(url);
	}

	public void enableEntryPointUpdatesWithImageSize(int sizeInPhysicalPixels) {
		if (socialInstance != null) {
			socialInstance.enableEntryPointUpdates(sizeInPhysicalPixels);
		} else {
			// Before initialization only the latest size is kept and replayed.
			this.entryPointImageSize = sizeInPhysicalPixels;
		}
	}

	public void disableEntryPointUpdates() {
		socialInstance.disableEntryPointUpdates();
	}

	public String getEntryPointState() {
		if (socialInstance == null) {
			return null;
		}

		Map<String, Object> state = socialInstance.getEntryPointState();
		// The state map is serialized as a JSON object string for Unity.
		JSONObject jsonObject = new JSONObject(state);
		return jsonObject.toString();
	}

	public void setManifestServer(String server) {
		if (socialInstance != null) {
			socialInstance.setManifestServer(server);
		} else {
			this.manifestServer = server;
		}
	}

	public void setColorTheme(String data) {
		try {
			// Invalid JSON is logged and leaves both the live and the buffered theme unchanged;
			// before initialization the last valid theme wins.
			JSONObject jsonObject = new JSONObject(data);
			Bundle bundle = BundleConverter.toBundle(jsonObject);
			if (socialInstance != null) {
				socialInstance.setColorTheme(bundle);
			} else {
				this.colorTheme = bundle;
			}
			Logger.debug("Setting color theme json: %s", jsonObject.toString());
		} catch (JSONException e) {
			Logger.error("Error setting color theme: %s", e.getMessage());
		}
	}

	public boolean isReady() {
		return socialInstance.isReady();
	}

	public boolean isSupported() {
		// Returns false before initialization rather than asking the null instance.
		return isInitialized() && socialInstance.isSupported();
	}

	public void startSession() {
		socialInstance.startSession();
	}

	public void endSession(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			Bundle bundle = BundleConverter.toBundle(jsonObject);
			socialInstance.endSession(bundle);
		} catch (JSONException ex) {
			Logger.error("Error parsing endSession data");
		}
	}

	public void addTags(String data) {
		try {
			// A parse error drops the whole batch, so no tag from it is added.
			JSONArray array = new JSONArray(data);
			String[] parsedTags = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				parsedTags[i] = array.getString(i);
			}

			if (socialInstance != null) {
				socialInstance.addTags(parsedTags);
			} else {
				// Buffered tags are appended, so a tag added twice is stored twice.
				Collections.addAll(tags, parsedTags);
			}
		} catch (JSONException ex) {
			Logger.error("Error parsing add tags data");
		}
	}

	public void removeTags(String data) {
		try {
			JSONArray array = new JSONArray(data);
			String[] parsedTags = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				parsedTags[i] = array.getString(i);
			}

			if (socialInstance != null) {
				socialInstance.removeTags(parsedTags);
			} else {
				for (String tag : parsedTags) {
					// List.remove drops only the first matching entry: buffered ["a","a"] minus
					// ["a"] leaves ["a"]. Names not in the buffer are ignored.
					tags.remove(tag);
				}
			}
		} catch (JSONException ex) {
			Logger.error("Error parsing remove tags data");
		}
	}

	@Keep
	private class Listener extends RenmeRel.Listener {
		@Override
		public void gameShouldPause() {
			// While selfie mode is open, pause and resume requests are ignored, so the engine
			// keeps the state it was given when that mode opened.
			if (inSelfieMode) {
				return;
			}

			// If the engine is already paused, the pause is applied again directly; otherwise only
			// the game object is told to pause, and the engine keeps running.
			if (UnityWrapper.this.paused) {
				UnityWrapper.this.pauseEngine(true);
			} else {
				if (eventListenerName != null && eventListenerName.length() > 0) {
					sendUnityMessage(eventListenerName, "RenmeRelGameShouldPause", "");
				}
			}
		}

		@Override
		public void gameShouldResume() {
			if (inSelfieMode) {
				return;
			}

			// Resume reaches the engine even if it was not paused; the game object is told only
			// when a non-empty listener name is set.
			UnityWrapper.this.pauseEngine(false);
			if (eventListenerName != null && eventListenerName.length() > 0) {
				sendUnityMessage(eventListenerName, "RenmeRelGameShouldResume", "");
			}
		}

		@Override
		public void rewardClaimed(Map<String, Object> metadata) {
			JSONObject jsonObject = new JSONObject(metadata);
			String reward = jsonObject.toString();
			sendUnityMessage(eventListenerName, "RenmeRelRewardClaimed", reward);
		}

		@Override
		public void challengeStarted(Map<String, Object> challenge, Map<String, Object> metadata) {
			// Both maps are nested under the challenge and metadata keys, so Unity receives one
			// object of the form {"challenge":{...},"metadata":{...}}.
			Map<String, Object> map = new HashMap<>();
			map.put("challenge", challenge);
			map.put("metadata", metadata);
			JSONObject jsonObject = new JSONObject(map);
			String challengeData = jsonObject.toString();
			sendUnityMessage(eventListenerName, "RenmeRelChallengeStarted", challengeData);
		}

		@Override
		public void updateEntryPointState(Map<String, Object> state) {
			JSONObject jsonObject = new JSONObject(state);
			String entryPointState = jsonObject.toString();
			sendUnityMessage(eventListenerName, "RenmeRelUpdateEntryPointState", entryPointState);
		}

		@Override
		public void initialized(boolean isSupported) {
			Map<String, Object> map = new HashMap<>();
			map.put("isSupported", isSupported);
			JSONObject jsonObject = new JSONObject(map);
			String initializeData = jsonObject.toString();
			UnityWrapper.this.sendUnityMessage(eventListenerName, "RenmeRelInitialized", initializeData);
		}

		@Keep
		private void unitySendMessage(String methodName, String data) {
			// Opening or loading a selfie effect while paused gives the game focus back and
			// resumes the engine, recording that the pause was lifted.
			if ("RenmeRelOpenSelfieMode".equals(methodName) || "RenmeRelLoadSelfieEffect".equals(methodName)) {
				if (paused) {
					setWindowFocus(true);
					pauseEngine(false);
					pausedBeforeSelfieMode = true;
				}
				inSelfieMode = true;
			}

			// Forwarded even when eventListenerName is empty, unlike the pause and resume
			// notifications.
			if (eventListenerName != null) {
				sendUnityMessage(eventListenerName, methodName, data);
			}
		}
	}

	/**
	 * The parameter shadows the field of the same name. Null data is sent as an empty string.
	 */
	private void sendUnityMessage(String eventListenerName, String type, String data) {
		if (data == null) {
			data = "";
		}

		if (sendMessageMethod == null) {
			Logger.error("UnitySendMessageMethod is not found...");
			return;
		}

		try {
			// UnitySendMessage is invoked with a null receiver, so it is called as a static
			// method.
			sendMessageMethod.invoke(null, eventListenerName, type, data);
		} catch (InvocationTargetException e) {
			Logger.error("Error invoking UnitySendMessage");
		} catch (IllegalAccessException e) {
			Logger.error("Error accessing UnitySendMessage");
		}
	}

	@Keep
	public interface OnPauseCallback {
		void onPauseStateChanged(boolean isPaused);
	}

	@Keep
	private void pauseEngine(final boolean pause) {
		if (this.pauseCallback != null) {
			// The callback hears every request at once, even those that the delay below collapses.
			this.pauseCallback.onPauseStateChanged(pause);
		}

		// This clears every pending runnable on the handler, so only the last request within 100
		// ms reaches the engine. For example, pauseEngine(true) followed 50 ms later by
		// pauseEngine(false) yields one resume call and leaves paused false.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final Method method = pause ? pauseMethod : resumeMethod;
				paused = pause;
				try {
					method.invoke(unityPlayer);
				} catch (IllegalAccessException e) {
					Logger.error("Error calling %s: %s", method.getName(), e.getMessage());
				} catch (InvocationTargetException e) {
					Logger.error("Error calling %s: %s", method.getName(), e.getMessage());
				}
			}
		}, 100);
	}

	@Keep
	private void unityMessageReceived(String methodName, String data) {
		if ("selfieModeClosed".equals(methodName)) {
			// The engine is paused again if it was still paused, or if opening selfie mode lifted
			// a pause; focus is taken away first.
			if (paused || pausedBeforeSelfieMode) {
				setWindowFocus(false);
				pauseEngine(true);
				pausedBeforeSelfieMode = false;
			}
			inSelfieMode = false;
		}

		try {
			// getDeclaredMethod searches only the runtime class of socialInstance, not its
			// superclasses; setAccessible permits calling a non-public method.
			Method method = socialInstance.getClass().getDeclaredMethod("unityMessageReceived", String.class, String.class);
			method.setAccessible(true);
			method.invoke(socialInstance, methodName, data);
		} catch (NoSuchMethodException e) {
			Logger.error("Error finding method unityMessageReceived");
		} catch (InvocationTargetException e) {
			Logger.error("Error invoking unityMessageReceived");
		} catch (IllegalAccessException e) {
			Logger.error("Error accessing unityMessageReceived");
		}
	}

	@Keep
	private void setPauseCallback(OnPauseCallback callback) {
		this.pauseCallback = callback;
	}

	private void setWindowFocus(boolean windowFocus) {
		try {
			// Reflection errors are logged and do not propagate to the caller.
			windowFocusMethod.invoke(unityPlayer, windowFocus);
		} catch (IllegalAccessException e) {
			Logger.error("Error accessing UnityPlayer.windowFocusChanged. %s", e.getMessage());
		} catch (InvocationTargetException e) {
			Logger.error("Error calling UnityPlayer.windowFocusChanged. %s", e.getMessage());
		}
	}
}
