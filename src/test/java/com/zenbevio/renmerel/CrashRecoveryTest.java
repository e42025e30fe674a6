/*
 * Checks that an exception handled by the React context rebuilds React after a 3000 ms delay, up
 * to three times. A fourth crash shuts the SDK down and deletes the cached manifest. The test
 * first reloads through the bridge module. It then crashes the current context repeatedly,
 * stepping the main looper's clock to either side of the delay.
 */
package com.zenbevio.renmerel;

import static com.zenbevio.renmerel.GameHost.*;
import static org.junit.Assert.*;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.zenbevio.renmerel.modules.USBridgeModule;
import com.zenbevio.renmerel.modules.USDelegateModule;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class CrashRecoveryTest {
    @Test
    public void reloadAndThreeRecoveriesRebuildReactThenTheCachedManifestIsDropped() throws Exception {
        VendorServer server = VendorServer.start();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        UnityWrapper sdk = UnityWrapper.getInstance();
        sdk.setManifestServer("http://manifest.vendor.example:" + server.getPort() + "/manifest.json");
        sdk.initialize("client-1", "Listener", null);
        waitFor("the React context", () -> context(activity) != null);
        module(activity, USDelegateModule.class).onInitialized();

        ReactInstanceManager first = rootView(activity).getReactInstanceManager();
        module(activity, USBridgeModule.class).reload();
        // A reload counts as finished only once the root view carries an instance manager
        // different from the first.
        waitFor("the reloaded context", () -> context(activity) != null && rootView(activity).getReactInstanceManager() != first);

        File cachedManifest = new File(activity.getCacheDir(), "renmerel/current/cached_manifest.json");
        for (int crash = 1; crash <= 3; crash++) {
            ReactContext crashed = context(activity);
            crashed.handleException(new RuntimeException("module failure"));
            // At 2999 ms the crashed context is still current; the rebuild happens only when the
            // clock reaches 3000 ms.
            idle(Duration.ofMillis(2999));
            assertSame(crashed, context(activity));
            idle(Duration.ofMillis(1));
            waitFor("the recovered context", () -> context(activity) != null && context(activity) != crashed);
            assertTrue(cachedManifest.exists());
        }
        // After three recoveries a fourth crash is not recovered: the SDK is no longer ready, the
        // root view is gone and the cached manifest is deleted.
        context(activity).handleException(new RuntimeException("module failure"));
        idle(Duration.ofMillis(3000));
        assertFalse(sdk.isReady());
        assertNull(rootView(activity));
        assertFalse(cachedManifest.exists());
        server.stop();
    }
}
