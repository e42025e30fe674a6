// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
	void pushNull();
	void pushMap(ReadableMap value);
}
