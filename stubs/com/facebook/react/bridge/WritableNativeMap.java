// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The map that Arguments makes: insertion-ordered, printed as {key=value, ...}. */
public class WritableNativeMap implements WritableMap {
	private final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

	private Object at(String key) {
		if (!map.containsKey(key)) {
			// A missing key throws IllegalArgumentException in this stub, whereas React Native
			// throws its own NoSuchKeyException.
			throw new IllegalArgumentException("No such key: " + key);
		}
		return map.get(key);
	}

	static Object plain(Object v) {
		return v instanceof ReadableMap ? ((ReadableMap) v).toHashMap()
				: v instanceof ReadableArray ? ((ReadableArray) v).toArrayList() : v;
	}

	public boolean hasKey(String name) { return map.containsKey(name); }
	public boolean isNull(String name) { return map.get(name) == null; }
	public String getString(String name) { return (String) at(name); }
	public boolean getBoolean(String name) { return (Boolean) at(name); }
	public int getInt(String name) { return ((Number) at(name)).intValue(); }
	public double getDouble(String name) { return ((Number) at(name)).doubleValue(); }
	public ReadableMap getMap(String name) { return (ReadableMap) at(name); }
	public ReadableArray getArray(String name) { return (ReadableArray) at(name); }

	public ReadableMapKeySetIterator keySetIterator() {
		final Iterator<String> it = new ArrayList<>(map.keySet()).iterator();
		return new ReadableMapKeySetIterator() {
			public boolean hasNextKey() { return it.hasNext(); }
			public String nextKey() { return it.next(); }
		};
	}

	public HashMap<String, Object> toHashMap() {
		// This stub keeps insertion order, whereas React Native returns a plain HashMap, whose key
		// order is unspecified.
		HashMap<String, Object> out = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			out.put(e.getKey(), plain(e.getValue()));
		}
		return out;
	}

	void put(String key, Object value) { map.put(key, value); }
	public void putString(String key, String value) { map.put(key, value); }
	public void putInt(String key, int value) { map.put(key, value); }
	public void putDouble(String key, double value) { map.put(key, value); }
	public void putBoolean(String key, boolean value) { map.put(key, value); }
	public void putNull(String key) { map.put(key, null); }
	public void putMap(String key, ReadableMap value) { map.put(key, value); }
	public void putArray(String key, ReadableArray value) { map.put(key, value); }

	@Override public boolean equals(Object o) { return o instanceof WritableNativeMap && map.equals(((WritableNativeMap) o).map); }
	@Override public int hashCode() { return map.hashCode(); }
	@Override public String toString() { return map.toString(); }
}
