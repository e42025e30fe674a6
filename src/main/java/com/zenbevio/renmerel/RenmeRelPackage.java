/*
 * Plugs the SDK into React Native. The runtime asks this package for its native modules and view
 * managers, and each module is built around the given application context. The RenmeRel instance
 * held here goes only to the delegate module.
 */
package com.zenbevio.renmerel;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.zenbevio.renmerel.modules.USAnalyticsModule;
import com.zenbevio.renmerel.modules.USBridgeModule;
import com.zenbevio.renmerel.modules.USDelegateModule;
import com.zenbevio.renmerel.modules.USFontLoaderModule;
import com.zenbevio.renmerel.modules.USGameServicesManager;
import com.zenbevio.renmerel.modules.USHelperUtilsModule;
import com.zenbevio.renmerel.modules.USNetworkHelpersModule;
import com.zenbevio.renmerel.modules.USPhoneNumberModule;
import com.zenbevio.renmerel.modules.USPrefetchModule;
import com.zenbevio.renmerel.views.switchview.USSwitchManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the SDK's native modules and views with React Native.
 */
class RenmeRelPackage implements ReactPackage {
    private final RenmeRel renmeRel;

    RenmeRelPackage(RenmeRel renmeRel) {
        this.renmeRel = renmeRel;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Builds nine new module objects on every call, so the package keeps no module state of
        // its own. Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
        return Arrays.<NativeModule>asList(
                new USAnalyticsModule(reactContext),
                new USBridgeModule(reactContext),
                new USDelegateModule(reactContext, renmeRel),
                new USFontLoaderModule(reactContext),
                new USGameServicesManager(reactContext),
                new USHelperUtilsModule(reactContext),
                new USNetworkHelpersModule(reactContext),
                new USPhoneNumberModule(reactContext),
                new USPrefetchModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Only the switch view is exported, and singletonList returns an immutable list.
        return Collections.<ViewManager>singletonList(new USSwitchManager());
    }
}
