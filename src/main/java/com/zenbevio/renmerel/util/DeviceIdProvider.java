package com.zenbevio.renmerel.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The vendor id: a random UUID made on first use and kept in the app's SharedPreferences.
 */
public final class DeviceIdProvider {
    private static final String PREFERENCES = "com.zenbevio.renmerel.device";
    private static final String VENDOR_ID = "vendor_id";

    private DeviceIdProvider() {
    }

    public static synchronized String getVendorId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(VENDOR_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(VENDOR_ID, id).apply();
        }
        return id;
    }
}
