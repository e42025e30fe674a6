// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.List;

public class Arguments {
	public static WritableMap createMap() {
		return new WritableNativeMap();
	}

	public static WritableArray createArray() {
		return new WritableNativeArray();
	}

	/**
	 * Nested Bundles become maps, arrays and lists become arrays; strings, integers, booleans and
	 * null are kept, other numbers become doubles. Anything else throws IllegalArgumentException.
	 */
	public static WritableMap fromBundle(Bundle bundle) {
		WritableNativeMap map = new WritableNativeMap();
		for (String key : bundle.keySet()) {
			map.put(key, convert(bundle.get(key)));
		}
		return map;
	}

	public static WritableNativeArray fromJavaArgs(Object[] args) {
		return (WritableNativeArray) convert(args);
	}

	private static Object convert(Object v) {
		if (v == null || v instanceof String || v instanceof Boolean || v instanceof Integer
				|| v instanceof ReadableMap || v instanceof ReadableArray) {
			return v;
		} else if (v instanceof CharSequence) {
			return v.toString();
		} else if (v instanceof Number) {
			return ((Number) v).doubleValue();
		} else if (v instanceof Bundle) {
			return fromBundle((Bundle) v);
		} else if (v instanceof List || v.getClass().isArray()) {
			Object[] items = v instanceof List ? ((List<?>) v).toArray() : null;
			int n = items != null ? items.length : Array.getLength(v);
			WritableNativeArray array = new WritableNativeArray();
			for (int i = 0; i < n; i++) {
				array.add(convert(items != null ? items[i] : Array.get(v, i)));
			}
			return array;
		}
		throw new IllegalArgumentException("Could not convert " + v.getClass());
	}
}
