// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Makes one kind of native view and sets its props. */
public abstract class ViewManager<T extends View> {
	public abstract String getName();
	protected abstract T createViewInstance(ThemedReactContext reactContext);
	protected void addEventEmitters(ThemedReactContext reactContext, T view) { }
	public abstract LayoutShadowNode createShadowNodeInstance();
	public abstract Class getShadowNodeClass();

	public T createView(ThemedReactContext reactContext) {
		T view = createViewInstance(reactContext);
		addEventEmitters(reactContext, view);
		return view;
	}

	/** Calls the @ReactProp setter of each prop; a null value gives the setter's default. Unknown props are skipped. */
	public void updateProperties(T view, ReadableMap props) {
		// This stub ignores @ReactPropGroup setters and calls no onAfterUpdateTransaction after
		// the update, both of which React Native does.
		for (ReadableMapKeySetIterator it = props.keySetIterator(); it.hasNextKey(); ) {
			String name = it.nextKey();
			for (Method m : getClass().getMethods()) {
				ReactProp prop = m.getAnnotation(ReactProp.class);
				if (prop != null && prop.name().equals(name) && m.getParameterTypes().length == 2) {
					try {
						m.invoke(this, view, value(m.getParameterTypes()[1], prop, props, name));
					} catch (IllegalAccessException | InvocationTargetException e) {
						throw new RuntimeException("Setting the property " + name + " failed", e.getCause() != null ? e.getCause() : e);
					}
				}
			}
		}
	}

	private static Object value(Class<?> type, ReactProp prop, ReadableMap props, String name) {
		boolean none = props.isNull(name);
		if (type == boolean.class) return none ? prop.defaultBoolean() : props.getBoolean(name);
		if (type == int.class) return none ? prop.defaultInt() : props.getInt(name);
		if (type == float.class) return none ? prop.defaultFloat() : (float) props.getDouble(name);
		if (type == double.class) return none ? prop.defaultDouble() : props.getDouble(name);
		if (none) return null;
		if (type == String.class) return props.getString(name);
		if (type == ReadableMap.class) return props.getMap(name);
		if (type == ReadableArray.class) return props.getArray(name);
		return props.toHashMap().get(name);
	}
}
