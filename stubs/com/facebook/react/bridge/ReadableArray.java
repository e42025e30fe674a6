// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
	int size();
	/** Nested maps and arrays become HashMaps and ArrayLists. */
	ArrayList<Object> toArrayList();
}
