/*
 * Lets JavaScript ask the host to reload, recover or deinitialize. Each call broadcasts a local
 * Intent whose action is one of the three public constants. Any receiver registered with
 * LocalBroadcastManager for that action gets it, and the module itself keeps no state.
 */
package com.zenbevio.renmerel.modules;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.zenbevio.renmerel.logging.Logger;

public class USBridgeModule extends ReactContextBaseJavaModule {

    /**
     * Receivers must register for these exact action strings. The three bridged calls send nothing
     * but the action.
     */
    public static final String INTENT_RELOAD = "com.zenbevio.renmerel.bridge.intent_reload";
    public static final String INTENT_RECOVER = "com.zenbevio.renmerel.bridge.intent_recover";
    public static final String INTENT_DEINITIALIZE = "com.zenbevio.renmerel.bridge.intent_deinitialize";

    public USBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "USBridgeManager";
    }

    private void sendIntent(String intentType) {
        // Passes no extras, so the Intent carries only its action.
        sendIntent(intentType, null);
    }

    private void sendIntent(String intentType, Bundle extras) {
        // LocalBroadcastManager delivers only within this app's process. Using the application
        // context keeps the manager from being tied to an activity.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getReactApplicationContext().getApplicationContext());
        Intent stopIntent = new Intent(intentType);
        if (extras != null) {
            stopIntent.putExtras(extras);
        }
        localBroadcastManager.sendBroadcast(stopIntent);
    }

    @ReactMethod
    public void reload() {
        sendIntent(INTENT_RELOAD);
    }

    @ReactMethod
    public void recover() {
        sendIntent(INTENT_RECOVER);
    }

    @ReactMethod
    public void deinitialize() {
        sendIntent(INTENT_DEINITIALIZE);
    }

    @ReactMethod
    public void reloadWithManifest(ReadableMap manifest) {
        Logger.info("Not yet implemented...");
    }

}
