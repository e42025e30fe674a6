// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.uimanager.events;

public abstract class Event<T extends Event> {
	private final int viewTag;

	protected Event(int viewTag) {
		this.viewTag = viewTag;
	}

	public final int getViewTag() {
		return viewTag;
	}

	public abstract String getEventName();

	public abstract void dispatch(RCTEventEmitter rctEventEmitter);
}
