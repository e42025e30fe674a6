// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.bridge;

import java.util.HashMap;

/** A map from JavaScript. A missing key throws, except in hasKey and isNull. */
public interface ReadableMap {
	boolean hasKey(String name);
	boolean isNull(String name);
	String getString(String name);
	boolean getBoolean(String name);
	int getInt(String name);
	double getDouble(String name);
	ReadableMap getMap(String name);
	ReadableArray getArray(String name);
	ReadableMapKeySetIterator keySetIterator();
	/** Nested maps and arrays become HashMaps and ArrayLists; keys keep their order. */
	HashMap<String, Object> toHashMap();
}
