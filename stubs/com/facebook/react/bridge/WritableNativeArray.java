// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** The array that Arguments makes, printed as [a, b, ...]. */
public class WritableNativeArray implements WritableArray {
	private final ArrayList<Object> list = new ArrayList<>();

	public int size() { return list.size(); }

	public ArrayList<Object> toArrayList() {
		ArrayList<Object> out = new ArrayList<>();
		for (Object v : list) {
			out.add(WritableNativeMap.plain(v));
		}
		return out;
	}

	void add(Object value) { list.add(value); }
	public void pushNull() { list.add(null); }
	public void pushMap(ReadableMap value) { list.add(value); }

	@Override public boolean equals(Object o) { return o instanceof WritableNativeArray && list.equals(((WritableNativeArray) o).list); }
	@Override public int hashCode() { return list.hashCode(); }
	@Override public String toString() { return list.toString(); }
}
