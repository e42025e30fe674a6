// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public interface RCTNativeAppEventEmitter extends JavaScriptModule {
	void emit(String eventName, Object data);
}
