// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.views.text;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class ReactFontManager {
	private static final ReactFontManager INSTANCE = new ReactFontManager();
	private final Map<String, Typeface> typefaces = new HashMap<>();

	public static ReactFontManager getInstance() {
		return INSTANCE;
	}

	public synchronized void setTypeface(String fontFamilyName, int style, Typeface typeface) {
		typefaces.put(fontFamilyName + "/" + style, typeface);
	}

	/** The one set for that family and style, else null. */
	public synchronized Typeface getTypeface(String fontFamilyName, int style, AssetManager assetManager) {
		return typefaces.get(fontFamilyName + "/" + style);
	}
}
