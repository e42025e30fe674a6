// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.ReactContext;

/** Dispatches each event at once to its context's RCTEventEmitter recorder. */
public class EventDispatcher {
	private final ReactContext context;

	public EventDispatcher(ReactContext context) {
		this.context = context;
	}

	public void dispatchEvent(Event event) {
		event.dispatch(context.getJSModule(RCTEventEmitter.class));
	}
}
