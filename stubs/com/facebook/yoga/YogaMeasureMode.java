// Stand-in for React Native's Yoga layout: what the SDK calls.
package com.facebook.yoga;

public enum YogaMeasureMode {
	UNDEFINED,
	EXACTLY
}
