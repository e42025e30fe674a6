// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.uimanager.UIImplementationProvider;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the packages and, once a root view starts, the context. Creating it is posted to the main
 * looper: each package's modules in order, then one UIManagerModule with every package's view
 * managers; then the listeners are told.
 */
public class ReactInstanceManager {
	public interface ReactInstanceEventListener {
		void onReactContextInitialized(ReactContext context);
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		Application app;
		String bundle;
		NativeModuleCallExceptionHandler handler;
		final List<ReactPackage> packages = new ArrayList<>();
		LifecycleState state = LifecycleState.BEFORE_CREATE;

		public Builder setApplication(Application a) { app = a; return this; }
		/**
		 * The UI implementation provider, the main module name and the developer-support flag are
		 * ignored in this stub, though React Native uses them.
		 */
		public Builder setUIImplementationProvider(UIImplementationProvider p) { return this; }
		public Builder setJSBundleFile(String file) { bundle = file; return this; }
		public Builder setNativeModuleCallExceptionHandler(NativeModuleCallExceptionHandler h) { handler = h; return this; }
		public Builder setJSMainModuleName(String name) { return this; }
		public Builder addPackage(ReactPackage p) { packages.add(p); return this; }
		public Builder setUseDeveloperSupport(boolean use) { return this; }
		public Builder setInitialLifecycleState(LifecycleState s) { state = s; return this; }

		public ReactInstanceManager build() {
			if (app == null) {
				throw new IllegalStateException("build() needs the application: call setApplication first");
			}
			return new ReactInstanceManager(this);
		}
	}

	private final Builder config;
	private final List<ReactInstanceEventListener> listeners = new ArrayList<>();
	private LifecycleState state;
	private ReactContext context;
	private boolean creating;
	private int generation;
	private Activity hostActivity;

	private ReactInstanceManager(Builder builder) {
		config = builder;
		state = builder.state;
	}

	public void addReactInstanceEventListener(ReactInstanceEventListener l) { listeners.add(l); }
	public ReactContext getCurrentReactContext() { return context; }
	public LifecycleState getLifecycleState() { return state; }
	/** The activity of the last onHostResume, until onHostDestroy. */
	public Activity getHostActivity() { return hostActivity; }
	public String getJSBundleFile() { return config.bundle; }

	/** Posts the creation of the context, unless there is one or it is being created. */
	public void createReactContextInBackground() {
		if (context != null || creating) {
			return;
		}
		creating = true;
		final int started = ++generation;
		// This stub builds the context on the main looper and loads no bundle, unlike React
		// Native, which creates it on a background thread and runs the JavaScript.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (started == generation) {
				createContext();
			}
		});
	}

	private void createContext() {
		ReactApplicationContext ctx = new ReactApplicationContext(config.app);
		List<NativeModule> modules = new ArrayList<>();
		List<ViewManager> viewManagers = new ArrayList<>();
		ctx.initializeWithInstance(modules, config.handler);
		for (ReactPackage p : config.packages) {
			modules.addAll(p.createNativeModules(ctx));
			viewManagers.addAll(p.createViewManagers(ctx));
		}
		modules.add(new UIManagerModule(ctx, viewManagers));
		context = ctx;
		creating = false;
		Log.i("ReactNative", "Context ready with " + modules.size() + " modules, bundle " + config.bundle);
		for (ReactInstanceEventListener l : new ArrayList<>(listeners)) {
			l.onReactContextInitialized(ctx);
		}
	}

	public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler) {
		Log.i("ReactNative", "Host resumed with " + activity);
		hostActivity = activity;
		state = LifecycleState.RESUMED;
	}

	public void onHostPause(Activity activity) { state = LifecycleState.BEFORE_RESUME; }
	public void onHostDestroy(Activity activity) {
		hostActivity = null;
		state = LifecycleState.BEFORE_CREATE;
	}

	/**
	 * This stub only forgets the context, whereas React Native also tears the context and its
	 * modules down.
	 */
	public void destroy() {
		generation++;
		creating = false;
		context = null;
		state = LifecycleState.BEFORE_CREATE;
	}
}
