/*
 * Delivers native events to the React Native JavaScript side, holding them until a React context
 * exists. Each send method wraps its emit in a Runnable and hands it to runOrQueue. With a context
 * set, the task runs at once on the calling thread; otherwise it is queued, and setReactContext
 * replays the queue when a non-null context arrives. Each event goes out through either the device
 * event emitter or the native app event emitter, with payloads built from strings, Bundles or
 * string arrays. One lazily created instance is shared by all callers.
 */
package com.zenbevio.renmerel;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.zenbevio.renmerel.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public final class ReactEventBridge {

	private ReactContext reactContext = null;
	private List<Runnable> pendingTasks = new ArrayList<Runnable>();

	/**
	 * The holder class loads on the first getInstance call, and class initialization guarantees
	 * the instance is built once, even across threads.
	 */
	private static class InstanceHolder {
		static final ReactEventBridge INSTANCE = new ReactEventBridge();
	}

	private ReactEventBridge() {
	}

	/**
	 * Gets the shared instance of ReactEventBridge
	 *
	 * @return ReactEventBridge
	 */
	public static ReactEventBridge getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Setting null makes later sends queue again. Queued tasks run while this object's lock is
	 * held, so a send from another thread waits for the flush to end rather than interleaving with
	 * it.
	 */
	synchronized void setReactContext(ReactContext context) {
		this.reactContext = context;
		if (this.reactContext != null) {
			flushPendingTasks();
		}
	}

	/**
	 * Shares its lock with setReactContext, so a task can't be queued after a flush has walked the
	 * list and then sit there unsent.
	 */
	private synchronized void runOrQueue(Runnable task) {
		if (reactContext != null) {
			task.run();
		} else {
			pendingTasks.add(task);
		}
	}

	public void openUrl(final String url) {
		runOrQueue(new Runnable() {
			@Override
			public void run() {
				WritableMap params = Arguments.createMap();
				params.putString("url", url);

				emitAppEvent("USOpenURL", params);
			}
		});
	}

	public void sendPushToken(final String token) {
		runOrQueue(new Runnable() {
			@Override
			public void run() {
				emitDeviceEvent("USAndroidRefreshedPushNotificationToken", token);
			}
		});
	}

	public void sendPushNotification(final Bundle notificationBundle) {
		runOrQueue(new Runnable() {
			@Override
			public void run() {
				// Arguments.fromBundle copies the Bundle's values into a WritableMap, so the
				// JavaScript listener receives a plain object.
				WritableMap params = Arguments.fromBundle(notificationBundle);
				emitDeviceEvent("USAndroidReceivedPushNotification", params);
			}
		});
	}

	void sendEntryPointClicked(final String url) {
		runOrQueue(new Runnable() {
			@Override
			public void run() {
				WritableMap map = Arguments.createMap();
				map.putString("url", url);
				emitDeviceEvent("USEntryPointClicked", map);
			}
		});
	}

	void sendActorPositionUpdated(final Bundle notificationBundle) {
		runOrQueue(new Runnable() {
			@Override
			public void run() {
				WritableMap params = Arguments.fromBundle(notificationBundle);
				emitDeviceEvent("USNotificationActorPositionUpdated", params);
			}
		});
	}

	void sendEntryPointSettingsUpdated(final Bundle notificationBundle) {
		runOrQueue(new Runnable() {
			@Override
			public void run() {
				WritableMap params = Arguments.fromBundle(notificationBundle);
				emitDeviceEvent("USEntryPointSettingsUpdated", params);
			}
		});
	}


	void sendSessionStart() {
		runOrQueue(new Runnable() {
			@Override
			public void run() {
				// This event carries no payload.
				emitAppEvent("USSessionStart", null);
			}
		});
	}

	void sendSessionEnd(final Bundle bundle) {
		runOrQueue(new Runnable() {
			@Override
			public void run() {
				WritableMap params = Arguments.fromBundle(bundle);
				emitAppEvent("USSessionEnd", params);
			}
		});
	}

	void sendTagsAdded(final String[] tags) {
		runOrQueue(new Runnable() {
			@Override
			public void run() {
				// Each string becomes one element of a native array, keeping the order of the
				// tags.
				WritableNativeArray params = Arguments.fromJavaArgs(tags);
				emitDeviceEvent("USUserTagsAdded", params);
			}
		});
	}

	void sendTagsRemoved(final String[] tags) {
		runOrQueue(new Runnable() {
			@Override
			public void run() {
				WritableNativeArray params = Arguments.fromJavaArgs(tags);
				emitDeviceEvent("USUserTagsRemoved", params);
			}
		});
	}

	void sendBundleRefreshed(final Bundle bundle) {
		runOrQueue(new Runnable() {
			@Override
			public void run() {
				emitDeviceEvent("USBundleRefreshed", Arguments.fromBundle(bundle));
			}
		});
	}

	void sendUnityMessageReceived(final String methodName, final String data) {
		runOrQueue(new Runnable() {
			@Override
			public void run() {
				// Method name and data are packed under the keys methodName and data so the
				// JavaScript side gets one object.
				Bundle bundle = new Bundle();
				bundle.putString("methodName", methodName);
				bundle.putString("data", data);
				WritableMap params = Arguments.fromBundle(bundle);
				emitAppEvent("USUnityMessageReceived", params);
			}
		});
	}

	/**
	 * Emits an event through the device event emitter.
	 *
	 * @param eventName Name of the event
	 * @param data      Data for the event
	 */
	public void emitDeviceEvent(String eventName, @Nullable Object data) {
		// Unlike the send methods, the public emitters do not queue: before a context exists the
		// event is logged and dropped.
		if (reactContext == null) {
			Logger.warn("Tried sending event before initializing react context...");
			return;
		}

		DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
		eventEmitter.emit(eventName, data);
	}

	/**
	 * Emits an event through the native app event emitter.
	 *
	 * @param eventName Name of the event
	 * @param data      Data for the event
	 */
	public void emitAppEvent(String eventName, @Nullable Object data) {
		if (reactContext == null) {
			Logger.warn("Tried sending event before initializing react context...");
			return;
		}

		RCTNativeAppEventEmitter eventEmitter = reactContext.getJSModule(RCTNativeAppEventEmitter.class);
		eventEmitter.emit(eventName, data);
	}

	/**
	 * Runs tasks in the order they were queued, then empties the list. It is only called from
	 * setReactContext with the lock held.
	 */
	private void flushPendingTasks() {
		for (Runnable task : pendingTasks) {
			task.run();
		}
		pendingTasks.clear();
	}

}
