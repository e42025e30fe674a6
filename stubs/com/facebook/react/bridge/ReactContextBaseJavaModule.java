// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
	private final ReactApplicationContext context;

	public ReactContextBaseJavaModule(ReactApplicationContext context) {
		this.context = context;
	}

	public final ReactApplicationContext getReactApplicationContext() {
		return context;
	}
}
