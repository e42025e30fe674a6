// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReactContext extends ContextWrapper {
	/** Each call made on a JavaScript module: {interfaceSimpleName, methodName, arg0, arg1, ...}. */
	public static final List<Object[]> JS_CALLS = Collections.synchronizedList(new ArrayList<Object[]>());

	private List<NativeModule> modules = new ArrayList<>();
	private NativeModuleCallExceptionHandler exceptionHandler;

	public ReactContext(Context base) {
		super(base);
	}

	/** Called by ReactInstanceManager: the modules of the instance (filled as they are created). */
	public void initializeWithInstance(List<NativeModule> modules, NativeModuleCallExceptionHandler handler) {
		this.modules = modules;
		this.exceptionHandler = handler;
	}

	/** A recorder: each call is printed as one line and appended to JS_CALLS. */
	@SuppressWarnings("unchecked")
	public <T extends JavaScriptModule> T getJSModule(final Class<T> moduleInterface) {
		return (T) Proxy.newProxyInstance(moduleInterface.getClassLoader(), new Class<?>[]{moduleInterface},
				(proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						String n = method.getName();
						return n.equals("equals") ? proxy == args[0] : n.equals("hashCode") ? System.identityHashCode(proxy) : "JS module";
					}
					List<Object> call = new ArrayList<>(Arrays.asList(moduleInterface.getSimpleName(), method.getName()));
					call.addAll(Arrays.asList(args == null ? new Object[0] : args));
					String list = Arrays.deepToString(call.subList(2, call.size()).toArray());
					System.out.println("JS <- " + call.get(0) + "." + call.get(1) + "(" + list.substring(1, list.length() - 1) + ")");
					JS_CALLS.add(call.toArray());
					return null;
				});
	}

	/** The created module of that class, or null. */
	public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
		for (NativeModule module : modules) {
			if (moduleClass.isInstance(module)) {
				return moduleClass.cast(module);
			}
		}
		return null;
	}

	/** Runs at once on the main thread, else posts to the main looper. */
	public void runOnUiQueueThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	/** As a failing module call: to the builder's handler, or thrown when there is none. */
	public void handleException(Exception e) {
		if (exceptionHandler == null) {
			throw new RuntimeException(e);
		}
		exceptionHandler.handleException(e);
	}
}
