// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
	void invokeDefaultOnBackPressed();
}
