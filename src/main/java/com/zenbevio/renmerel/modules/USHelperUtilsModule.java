/*
 * Gives JavaScript a snapshot of device facts. collectDeviceInfo builds one map of string values
 * (language, API level, screen size, pixel ratio, model, time, zone offset, vendor id, package
 * name, CPU ABI and phone or tablet) and passes it to the callback as (null, map).
 * sniffBuildEnvironment resolves a promise with an environment name.
 */
package com.zenbevio.renmerel.modules;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.zenbevio.renmerel.util.DeviceIdProvider;
import com.zenbevio.renmerel.data.BundleConverter;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class USHelperUtilsModule extends ReactContextBaseJavaModule {

    public USHelperUtilsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "USHelperUtils";
    }

    @ReactMethod
    public void collectDeviceInfo(Callback callback) {
        WritableMap map = Arguments.createMap();
        map.putString("language", Locale.getDefault().getLanguage());
        // The API level is sent as a decimal string, for example "30".
        map.putString("os_version", Integer.toString(android.os.Build.VERSION.SDK_INT));
        map.putString("gpu", "unspecified");

        // Screen Dimensions
        Context context = getReactApplicationContext().getApplicationContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        // getMetrics on the default display gives widthPixels and heightPixels in physical pixels,
        // not dp.
        display.getMetrics(metrics);
        map.putString("screen_width", Integer.toString(metrics.widthPixels));
        map.putString("screen_height", Integer.toString(metrics.heightPixels));

        // Pixel Ratio
        float pixelRatio = BundleConverter.getPixelRatio(getReactApplicationContext().getApplicationContext());
        String pixelRatioStr = Float.toString(pixelRatio);
        // Trailing zeros are trimmed first, then a trailing dot. For example, 3.0 becomes "3." and
        // then "3", while 1.5 stays "1.5".
        if (pixelRatioStr.contains(".")) {
            pixelRatioStr = pixelRatioStr.replaceAll("0+$", "");
            pixelRatioStr = pixelRatioStr.replaceAll("\\.$", "");
        }
        map.putString("pixel_ratio", pixelRatioStr);

        // Misc
        map.putString("device", Build.MODEL);
        // Milliseconds since the epoch.
        map.putString("timestamp", Long.toString(System.currentTimeMillis()));
        TimeZone tz = TimeZone.getDefault();
        // The offset is taken for the current instant, so it includes daylight saving. Integer
        // division truncates to whole hours: +5:30 (19800000 ms) gives "5", and -3:30 gives "-3".
        map.putString("tz_offset", Integer.toString(tz.getOffset(new Date().getTime()) / (3600 * 1000)));
        map.putString("vendor_identifier", DeviceIdProvider.getVendorId(getReactApplicationContext()));
        map.putString("bundle_id", context.getPackageName());

        String cpuArch;
        // Because the test is > 21, API level 21 itself takes the CPU_ABI branch.
        // SUPPORTED_ABIS[0] is the device's preferred ABI.
        if (Build.VERSION.SDK_INT > 21) { // Lollipop
            cpuArch = Build.SUPPORTED_ABIS[0];
        } else {
            cpuArch = Build.CPU_ABI;
        }
        map.putString("device_type", cpuArch);

        // A screen size class of large or xlarge counts as a tablet ("pad"), while small and
        // normal report "phone".
        boolean isTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (isTablet) {
            map.putString("interface_type", "pad");
        } else {
            map.putString("interface_type", "phone");
        }

        // The error argument is null and the map comes second.
        callback.invoke(null, map);
    }

    @ReactMethod
    public void sniffBuildEnvironment(Promise promise) {
        String environment;
        if ("production".equals("production")) {
            environment = "production";
        }
        else {
            environment = "development";
        }
        promise.resolve(environment);
    }
}
