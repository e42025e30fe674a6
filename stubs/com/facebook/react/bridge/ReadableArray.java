// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
	int size();
	boolean isNull(int index);
	String getString(int index);
	boolean getBoolean(int index);
	int getInt(int index);
	double getDouble(int index);
	ReadableMap getMap(int index);
	ReadableArray getArray(int index);
	/** Nested maps and arrays become HashMaps and ArrayLists. */
	ArrayList<Object> toArrayList();
}
