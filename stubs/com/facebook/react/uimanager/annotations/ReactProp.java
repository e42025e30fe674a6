// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a view manager's setter (view, value) of the prop with that name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
	String name();

	boolean defaultBoolean() default false;

	int defaultInt() default 0;

	float defaultFloat() default 0f;

	double defaultDouble() default 0.0;
}
