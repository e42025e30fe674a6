package com.zenbevio.renmerel;

import static com.zenbevio.renmerel.GameHost.*;
import static org.junit.Assert.*;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.common.LifecycleState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecreationTest {
    @Test
    public void aRecreatedActivityGetsTheRootViewOfTheSameInstance() throws Exception {
        VendorServer server = VendorServer.start();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        UnityWrapper.getInstance().setManifestServer("http://manifest.vendor.example:" + server.getPort() + "/manifest.json");
        UnityWrapper.getInstance().initialize("client-1", "Listener", null);
        waitFor("the React context", () -> context(game.get()) != null);
        ReactInstanceManager manager = rootView(game.get()).getReactInstanceManager();

        GameActivity old = game.get();
        game.recreate();
        assertNull(rootView(old));
        assertNotSame(old, game.get());
        assertSame(manager, rootView(game.get()).getReactInstanceManager());
        assertEquals(LifecycleState.BEFORE_CREATE, manager.getLifecycleState());
        server.stop();
    }
}
