// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
	void pushNull();
	void pushString(String value);
	void pushInt(int value);
	void pushDouble(double value);
	void pushBoolean(boolean value);
	void pushMap(ReadableMap value);
	void pushArray(ReadableArray value);
}
