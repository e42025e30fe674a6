// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.common;

public enum LifecycleState {
	BEFORE_CREATE,
	BEFORE_RESUME,
	RESUMED
}
