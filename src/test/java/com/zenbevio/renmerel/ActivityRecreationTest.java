/*
 * Checks under Robolectric that the React Native instance started by the wrapper survives
 * recreation of the game activity. After each recreate, the newest activity holds the root view,
 * and the same ReactInstanceManager is resumed with that activity as its host. A destroyed older
 * activity must not take the view from a newer one. One ActivityController is recreated several
 * times while host resumes are counted from the ReactNative log. The view is then reattached
 * through the wrapper's socialInstance field, and a second activity is built before the first is
 * destroyed.
 */
package com.zenbevio.renmerel;

import static com.zenbevio.renmerel.GameHost.*;
import static org.junit.Assert.*;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.common.LifecycleState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecreationTest {
    @Test
    public void aRecreatedActivityGetsTheRootViewAndResumesTheSameInstance() throws Exception {
        VendorServer server = VendorServer.start();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        UnityWrapper.getInstance().setManifestServer("http://manifest.vendor.example:" + server.getPort() + "/manifest.json");
        UnityWrapper.getInstance().initialize("client-1", "Listener", null);
        // Recreating while the bundle is still loading checks that the view ends up on the newest
        // activity once the React context exists.
        game.recreate(); // while the bundle loads
        waitFor("the React context", () -> context(game.get()) != null);
        ReactInstanceManager manager = rootView(game.get()).getReactInstanceManager();

        GameActivity old = game.get();
        game.recreate();
        // The old activity must have lost its root view, and the new one must carry the manager
        // captured earlier, not a fresh instance.
        assertNull(rootView(old));
        assertNotSame(old, game.get());
        assertSame(manager, rootView(game.get()).getReactInstanceManager());
        assertEquals(LifecycleState.RESUMED, manager.getLifecycleState());
        assertSame(game.get(), manager.getHostActivity());

        // Resumes are counted as log lines, so the checks are relative to the count so far: a
        // pause and resume adds one, and a recreate adds exactly one more.
        int resumes = hostResumes();
        game.pause().resume();
        assertEquals(resumes + 1, hostResumes());
        game.recreate();
        assertEquals(resumes + 2, hostResumes());
        assertEquals(LifecycleState.RESUMED, manager.getLifecycleState());
        assertSame(game.get(), manager.getHostActivity());
        assertNotNull(rootView(game.get()));

        // Attaching again replaces the root view; an older activity's destroy leaves the newer one's.
        ReactRootView shown = rootView(game.get());
        RenmeRel sdk = ReflectionHelpers.getField(UnityWrapper.getInstance(), "socialInstance");
        sdk.attachToWindow();
        // attachToWindow takes the previously shown root view out of its parent, while the
        // activity still ends up with a root view.
        assertNull(shown.getParent());
        assertNotNull(rootView(game.get()));
        game.pause();
        // The next activity is set up before the old one is destroyed, so the old activity's
        // destroy must leave the newer activity's view and host untouched.
        ActivityController<GameActivity> next = Robolectric.buildActivity(GameActivity.class).setup();
        game.stop().destroy();
        assertNotNull(rootView(next.get()));
        assertSame(next.get(), manager.getHostActivity());
        server.stop();
    }

    /**
     * Rescans the whole ReactNative log on each call, so callers compare differences between two
     * counts rather than absolute values.
     */
    private static int hostResumes() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNative")) {
            count += item.msg.startsWith("Host resumed") ? 1 : 0;
        }
        return count;
    }
}
