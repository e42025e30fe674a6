/*
 * Declares the SDK surface a game drives, and leaves every operation except the no-argument
 * attachToWindow to the concrete class that createInstance returns. The nested Listener gives
 * empty defaults, so a game overrides only the callbacks it needs.
 */
package com.zenbevio.renmerel;

import android.app.Activity;
import android.os.Bundle;

import com.zenbevio.renmerel.pushnotification.PushNotificationOptions;
import com.zenbevio.renmerel.util.annotation.PublicApi;

import java.util.Map;

/**
 * The SDK's entry point for a game. createInstance gives the implementation; the game sets its
 * listener and settings, then calls initialize and attachToWindow.
 */
@PublicApi
public abstract class RenmeRel {
    /**
     * The name the SDK's JavaScript application is registered under.
     */
    public static final String DEFAULT_MODULE_NAME = "RenmeRel";

    /**
     * Each call returns a new, separate RenmeRelImpl rather than a shared one, so a caller that
     * wants one SDK object must keep the result.
     */
    public static RenmeRel createInstance(Activity activity) {
        return new RenmeRelImpl();
    }

    public abstract void initialize(Activity hostActivity, String clientId, PushNotificationOptions pushNotificationOptions);

    public abstract void showNotifications();

    public abstract void hideNotifications();

    public abstract void enableEntryPointUpdates(int sizeInPixels);

    public abstract void disableEntryPointUpdates();

    public abstract Map<String, Object> getEntryPointState();

    public abstract void setEntryPointState(Map<String, Object> state);

    public abstract void setManifestServer(String manifestServer);

    public abstract String getManifestServer();

    public abstract void setColorTheme(Bundle theme);

    public abstract boolean isReady();

    public abstract boolean isSupported();

    public abstract void startSession();

    public abstract void endSession(Bundle validator);

    public abstract void addTags(String[] tags);

    public abstract void removeTags(String[] tags);

    /**
     * Delegates to attachToWindow(String) with DEFAULT_MODULE_NAME, so a subclass implements only
     * the overload.
     */
    public void attachToWindow() {
        attachToWindow(DEFAULT_MODULE_NAME);
    }

    public abstract void attachToWindow(String moduleName);

    public abstract void setListener(Listener listener);

    public abstract Listener getListener();

    public abstract void entryPointClicked(String imageUrl);

    /**
     * The game's callbacks. Each does nothing unless overridden.
     */
    @PublicApi
    public static abstract class Listener {
        public void gameShouldPause() {
        }

        public void gameShouldResume() {
        }

        public void rewardClaimed(Map<String, Object> metadata) {
        }

        public void challengeStarted(Map<String, Object> challenge, Map<String, Object> metadata) {
        }

        public void updateEntryPointState(Map<String, Object> state) {
        }

        public void initialized(boolean isSupported) {
        }
    }
}
