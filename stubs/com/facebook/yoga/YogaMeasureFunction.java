// Stand-in for React Native's Yoga layout: what the SDK calls.
package com.facebook.yoga;

public interface YogaMeasureFunction {
	long measure(YogaNodeAPI node, float width, YogaMeasureMode widthMode, float height, YogaMeasureMode heightMode);
}
