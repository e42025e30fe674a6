// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

/** The context of native views: the activity's, with the instance's modules. */
public class ThemedReactContext extends ReactContext {
	private final ReactApplicationContext app;

	public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
		super(base);
		app = reactApplicationContext;
	}

	@Override public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) { return app.getNativeModule(moduleClass); }
	@Override public void handleException(Exception e) { app.handleException(e); }
}
