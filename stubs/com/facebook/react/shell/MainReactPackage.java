// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/** React Native's own modules and views: none here. */
public class MainReactPackage implements ReactPackage {
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		return new ArrayList<>();
	}

	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		return new ArrayList<>();
	}
}
