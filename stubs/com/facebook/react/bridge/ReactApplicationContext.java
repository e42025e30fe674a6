// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
	public ReactApplicationContext(Context context) {
		super(context.getApplicationContext());
	}
}
