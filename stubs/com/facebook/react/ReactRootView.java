// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

/** The view that JavaScript renders into; starting it gets the manager to create its context. */
public class ReactRootView extends FrameLayout {
	private ReactInstanceManager manager;
	private String moduleName;
	private Bundle appProperties;

	public ReactRootView(Context context) {
		super(context);
	}

	public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
		this.manager = reactInstanceManager;
		this.moduleName = moduleName;
		this.appProperties = initialProperties;
		reactInstanceManager.createReactContextInBackground();
	}

	public void unmountReactApplication() {
		removeAllViews();
	}

	public Bundle getAppProperties() { return appProperties; }
	public String getJSModuleName() { return moduleName; }
	public ReactInstanceManager getReactInstanceManager() { return manager; }
}
