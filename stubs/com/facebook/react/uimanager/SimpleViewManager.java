// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.uimanager;

import android.view.View;

/** A view manager whose views are laid out by a plain LayoutShadowNode. */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
	@Override
	public LayoutShadowNode createShadowNodeInstance() {
		return new LayoutShadowNode();
	}

	@Override
	public Class getShadowNodeClass() {
		return LayoutShadowNode.class;
	}
}
