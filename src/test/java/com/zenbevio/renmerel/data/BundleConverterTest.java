/*
 * Checks that a manifest survives a trip from JSON to a Bundle and back, run under Robolectric. It
 * loads a manifest from a file and adds values of kinds the file may lack. It converts the
 * manifest with BundleConverter.toBundle and spot-checks a few Bundle entries. It then converts
 * back with toJson and compares both sides after plain() has normalised them.
 */
package com.zenbevio.renmerel.data;

import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BundleConverterTest {

    // JSON as plain maps, lists and doubles, so that key order and number types don't matter.
    private static Object plain(Object value) throws Exception {
        // Recurses, so objects inside arrays and arrays inside objects are normalised at every
        // depth.
        if (value instanceof JSONObject) {
            final Map<String, Object> map = new TreeMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                final String key = keys.next();
                map.put(key, plain(((JSONObject) value).get(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            final List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(plain(((JSONArray) value).get(i)));
            }
            return list;
        }
        // Example: Integer 1 and Double 1.0 both become 1.0, and 1L << 40 becomes
        // 1.099511627776E12. Strings, booleans and JSONObject.NULL pass through unchanged.
        return value instanceof Number ? ((Number) value).doubleValue() : value;
    }

    @Test
    public void manifestRoundTripsThroughBundle() throws Exception {
        // The path is relative to the working directory, so the test must run from the directory
        // that holds stubs/.
        final JSONObject manifest = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/vendor/manifest.json")), StandardCharsets.UTF_8));
        // Adds a boolean, a fractional double, a long beyond int range and an explicit null, so
        // each of these kinds must survive the round trip.
        manifest.put("disabled", false).put("size", 2.5).put("big", 1L << 40).put("none", JSONObject.NULL);
        // Needs the manifest's f array to hold at least one object, which gains a string array and
        // a mixed integer and fraction array.
        manifest.getJSONArray("f").getJSONObject(0).put("p", new JSONArray("[\"android\", \"ios\"]")).put("w", new JSONArray("[1, 2.5]"));
        manifest.put("empty", new JSONArray());

        final Bundle bundle = BundleConverter.toBundle(manifest);
        assertEquals("main.js", bundle.getString("m"));
        assertEquals("assets/logo.txt", ((Bundle) bundle.getParcelableArray("f")[1]).getString("lf"));
        assertTrue(bundle.getBundle("s").getString("analytics_server").startsWith("http://analytics.vendor.example:"));
        // Only values are compared, not types: a number that comes back as another numeric type
        // still passes if its double value matches.
        assertEquals(plain(manifest), plain(BundleConverter.toJson(bundle)));
    }
}
