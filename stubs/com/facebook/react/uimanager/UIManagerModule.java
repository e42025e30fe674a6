// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.List;

/** Holds the view managers of every package and the event dispatcher. */
public class UIManagerModule extends ReactContextBaseJavaModule {
	private final List<ViewManager> viewManagers;
	private final EventDispatcher eventDispatcher;

	public UIManagerModule(ReactApplicationContext context, List<ViewManager> viewManagers) {
		super(context);
		this.viewManagers = viewManagers;
		this.eventDispatcher = new EventDispatcher(context);
	}

	@Override public String getName() { return "UIManager"; }

	public EventDispatcher getEventDispatcher() { return eventDispatcher; }

	public ViewManager resolveViewManager(String name) {
		for (ViewManager viewManager : viewManagers) {
			if (viewManager.getName().equals(name)) {
				return viewManager;
			}
		}
		throw new IllegalArgumentException("No view manager is registered under the name " + name);
	}
}
