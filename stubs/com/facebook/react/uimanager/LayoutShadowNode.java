// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.uimanager;

import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;
import com.facebook.yoga.YogaNodeAPI;

/** A view's layout node; it is its own Yoga node. */
public class LayoutShadowNode implements YogaNodeAPI {
	private YogaMeasureFunction measureFunction;
	private ThemedReactContext themedContext;
	private float layoutWidth;
	private float layoutHeight;

	public void setMeasureFunction(YogaMeasureFunction measureFunction) { this.measureFunction = measureFunction; }
	public void setThemedContext(ThemedReactContext themedContext) { this.themedContext = themedContext; }
	public ThemedReactContext getThemedContext() { return themedContext; }
	public float getLayoutWidth() { return layoutWidth; }
	public float getLayoutHeight() { return layoutHeight; }

	/** Float.NaN is an undefined size. The size is the measure function's, else the one given (NaN as 0). */
	public void calculateLayout(float width, float height) {
		if (measureFunction == null) {
			layoutWidth = Float.isNaN(width) ? 0 : width;
			layoutHeight = Float.isNaN(height) ? 0 : height;
			return;
		}
		long size = measureFunction.measure(this, width, mode(width), height, mode(height));
		layoutWidth = YogaMeasureOutput.getWidth(size);
		layoutHeight = YogaMeasureOutput.getHeight(size);
	}

	private static YogaMeasureMode mode(float size) {
		return Float.isNaN(size) ? YogaMeasureMode.UNDEFINED : YogaMeasureMode.EXACTLY;
	}
}
