// Stand-in for React Native's Yoga layout: what the SDK calls.
package com.facebook.yoga;

/** A width and a height packed into one long: the width's float bits high, the height's low. */
public class YogaMeasureOutput {
	public static long make(float width, float height) {
		return ((long) Float.floatToRawIntBits(width)) << 32 | (Float.floatToRawIntBits(height) & 0xFFFFFFFFL);
	}

	public static long make(int width, int height) {
		return make((float) width, (float) height);
	}

	public static float getWidth(long measureOutput) {
		return Float.intBitsToFloat((int) (measureOutput >>> 32));
	}

	public static float getHeight(long measureOutput) {
		return Float.intBitsToFloat((int) measureOutput);
	}
}
