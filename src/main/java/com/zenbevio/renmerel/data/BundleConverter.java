/*
 * Converts JSON objects into Android Bundles and back, recursing through nested objects and
 * arrays, and also holds a few small helpers: ReadableMap to HashMap, nanosecond spans to
 * milliseconds, display density and file hashing. toBundle hands each array to putArray, which
 * picks one typed array for the whole array. toJson turns the Parcelable arrays written for object
 * arrays back into JSON arrays of objects. hashFile passes its finished digest to DigestHelper for
 * hex formatting.
 */
package com.zenbevio.renmerel.data;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between manifests (JSON) and Bundles, and small measurements.
 */
public final class BundleConverter {

    private BundleConverter() {
    }

    // Objects become Bundles, arrays of objects Bundle arrays, arrays of numbers double arrays,
    // other arrays String arrays.
    public static Bundle toBundle(JSONObject json) throws JSONException {
        final Bundle bundle = new Bundle();
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // The checks below run in order, so Integer and Long keep their integer types and any
            // other Number, such as a Double, is stored as a double.
            final Object value = json.get(key);
            if (value instanceof JSONObject) {
                bundle.putBundle(key, toBundle((JSONObject) value));
            } else if (value instanceof JSONArray) {
                putArray(bundle, key, (JSONArray) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value == JSONObject.NULL) {
                bundle.putString(key, null);
            } else {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }

    private static void putArray(Bundle bundle, String key, JSONArray array) throws JSONException {
        // Both flags start true and are cleared by any element that does not match, so a mixed
        // array falls through to a String array; an empty array keeps both flags and is stored as
        // an empty Bundle array.
        boolean objects = true;
        boolean numbers = true;
        for (int i = 0; i < array.length(); i++) {
            objects &= array.get(i) instanceof JSONObject;
            numbers &= array.get(i) instanceof Number;
        }
        if (objects) {
            final Bundle[] bundles = new Bundle[array.length()];
            for (int i = 0; i < bundles.length; i++) {
                bundles[i] = toBundle(array.getJSONObject(i));
            }
            bundle.putParcelableArray(key, bundles);
        } else if (numbers) {
            final double[] values = new double[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getDouble(i);
            }
            bundle.putDoubleArray(key, values);
        } else {
            final String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getString(i);
            }
            bundle.putStringArray(key, values);
        }
    }

    public static JSONObject toJson(Bundle bundle) throws JSONException {
        final JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            final Object value = bundle.get(key);
            if (value instanceof Bundle) {
                json.put(key, toJson((Bundle) value));
            } else if (value instanceof Parcelable[]) {
                final JSONArray array = new JSONArray();
                for (Parcelable item : (Parcelable[]) value) {
                    array.put(toJson((Bundle) item));
                }
                json.put(key, array);
            } else if (value != null && value.getClass().isArray()) {
                json.put(key, new JSONArray(value));
            } else {
                // A null value, such as one stored from JSONObject.NULL, goes back as
                // JSONObject.NULL so the key is kept, since put with a plain null would remove the
                // key.
                json.put(key, value == null ? JSONObject.NULL : value);
            }
        }
        return json;
    }

    public static Map<String, Object> toMap(ReadableMap map) {
        return map == null ? null : map.toHashMap();
    }

    public static double elapsedMillis(long startNanos, long endNanos) {
        // Divides the nanosecond difference by one million, so 1,500,000 ns gives 1.5 ms; an end
        // before the start gives a negative result.
        return (endNanos - startNanos) / 1e6;
    }

    // Display density of the context, or the system's without one.
    public static float getPixelRatio(Context context) {
        final Resources resources = context == null ? Resources.getSystem() : context.getResources();
        return resources.getDisplayMetrics().density;
    }

    // MD5 of the file as lower-case hex; "" when it can't be read.
    public static String hashFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            final byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
            return DigestHelper.digestToString(digest);
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
