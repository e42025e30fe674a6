// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.bridge;

public interface Promise {
	void resolve(Object value);
	void reject(String code, String message);
	void reject(Throwable reason);
}
