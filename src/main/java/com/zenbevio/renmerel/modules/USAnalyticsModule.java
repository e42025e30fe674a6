/*
 * Exposes the Analytics singleton to JavaScript. Each bridged method forwards its arguments to
 * Analytics.getInstance() and first turns any ReadableMap into a Java Map with
 * BundleConverter.toMap.
 */
package com.zenbevio.renmerel.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.zenbevio.renmerel.data.Analytics;
import com.zenbevio.renmerel.data.BundleConverter;

import java.util.Map;

public class USAnalyticsModule extends ReactContextBaseJavaModule {

    public USAnalyticsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string, so renaming it breaks callers.
        return "USAnalytics";
    }

    @ReactMethod
    public void alias(String newId) {
        Analytics.getInstance().alias(newId);
    }

    @ReactMethod
    public void track(String eventName, ReadableMap parameters) {
        Map<String, Object> params = BundleConverter.toMap(parameters);
        // A null conversion result picks the event-name-only overload instead of passing a null
        // map on.
        if (params == null) {
            Analytics.getInstance().track(eventName);
        }
        else {
            Analytics.getInstance().track(eventName, params);
        }
    }

    @ReactMethod
    public void updateAutomaticProperties(ReadableMap properties) {
        // Unlike track, a null result from toMap is passed on as-is, both here and in setProfile.
        Analytics.getInstance().updateAutomaticProperties(BundleConverter.toMap(properties));
    }

    @ReactMethod
    public void setProfile(ReadableMap profile) {
        Analytics.getInstance().setProfile(BundleConverter.toMap(profile));
    }

    @ReactMethod
    public void setRetryInterval(int seconds) {
        Analytics.getInstance().setRetryInterval(seconds);
    }
}
