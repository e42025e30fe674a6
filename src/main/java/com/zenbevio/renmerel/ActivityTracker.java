/*
 * Tracks one activity class, fixed by the first register call, through the application's lifecycle
 * callbacks, and forwards its create, resume, pause and destroy events to a single static
 * listener. register must run first: it stores a weak reference to the given activity, installs
 * the callback object once and records the class that later callbacks compare against. All state
 * is static and shared by every caller.
 */
package com.zenbevio.renmerel;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zenbevio.renmerel.logging.Logger;

import java.lang.ref.WeakReference;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
	private static WeakReference<Activity> activityRef = null; // Keeps a weak reference to main activity
	private static ActivityTracker instance = null;
	private static ActivityListener listener = null;
	private static Class<? extends Activity> mainActivityClass = null;

	public static Activity getCurrentActivity() {
		Activity activity = null;

		if (activityRef != null) {
			activity = activityRef.get();
		} else {
			Logger.debug("Get current activity returns NULL");
		}

		return activity;
	}

	static void setActivityListener(ActivityListener listener) {
		ActivityTracker.listener = listener;
	}

	/**
	 * Matches the exact runtime class, so a subclass of the registered activity does not count;
	 * before register records a class, nothing matches.
	 */
	private boolean isMainActivity(Activity activity) {
		return activity != null && activity.getClass().equals(mainActivityClass);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// When the activity is recreated, for example after rotation, the weak reference is
		// switched to the new instance before the listener hears of it.
		if (isMainActivity(activity)) {
			trackActivity(activity);
			if (listener != null) {
				listener.onTrackedCreated(activity);
			}
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		String activityString = activity.getClass().getName();
		Logger.debug("Activity: " + activityString + " started");
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (listener != null && isMainActivity(activity)) {
			listener.onTrackedResumed(activity);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (listener != null && isMainActivity(activity)) {
			listener.onTrackedPaused(activity);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (isMainActivity(activity)) {
			if (listener != null) {
				listener.onTrackedDestroyed(activity);
			}
			// activityRef is non-null here because register tracks an activity before it records
			// the class this match needs. After clearing, getCurrentActivity returns null until
			// the next tracked create.
			activityRef.clear();
		}
	}

	// Keeps a weak reference to the given activity
	private static void trackActivity(Activity activity) {
		activityRef = new WeakReference<>(activity);
	}

	// Register app to start tracking activity
	public static void register(Activity activity) {
		// A second call still replaces the tracked activity, but keeps the first class and adds no
		// second callback object.
		trackActivity(activity);
		registerLifecycleCallbacks(activity.getApplication());

		if (mainActivityClass == null) {
			mainActivityClass = activity.getClass();
			Logger.info("Main activity class is: " + mainActivityClass);
		} else {
			Logger.error("You should not be calling this more than once...");
		}
	}

	private static void registerLifecycleCallbacks(Application application) {
		if (instance == null) {
			Logger.debug("Registering application listener");
			instance = new ActivityTracker();
			application.registerActivityLifecycleCallbacks(instance);
		}
	}

	public interface ActivityListener {
		void onTrackedCreated(Activity tracked);

		void onTrackedResumed(Activity tracked);

		void onTrackedPaused(Activity tracked);

		void onTrackedDestroyed(Activity tracked);
	}
}
