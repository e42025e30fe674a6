/*
 * Checks which dialog an entry point click shows as the SDK moves between states. A failed
 * manifest fetch gives a no connection alert, and a click during the retry wait gives a progress
 * dialog. The progress dialog stays until initialization, and clicks after deinitializing give a
 * disabled alert. The manifest server starts only after the first clicks, on a port found free
 * beforehand, so the SDK first fails to reach it.
 */
package com.zenbevio.renmerel;

import static com.zenbevio.renmerel.GameHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.zenbevio.renmerel.communication.BackoffScheduler;
import com.zenbevio.renmerel.modules.USBridgeModule;
import com.zenbevio.renmerel.modules.USDelegateModule;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class EntryPointDialogsTest {
    /**
     * Counts JavaScript calls of USEntryPointClicked with an empty url; the test expects one for
     * each of the two clicks made before the SDK was ready.
     */
    private static int clearedClicks() {
        int cleared = 0;
        for (Object[] call : ReactContext.JS_CALLS) {
            if ("USEntryPointClicked".equals(call[2]) && "".equals(((ReadableMap) call[3]).getString("url"))) {
                cleared++;
            }
        }
        return cleared;
    }

    @Test
    public void clicksShowTheDialogOfTheSdksStateUntilItIsReady() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a port with nothing listening, so the first
        // manifest fetch fails.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        UnityWrapper sdk = UnityWrapper.getInstance();
        sdk.setManifestServer("http://manifest.vendor.example:" + port + "/manifest.json");
        sdk.initialize("client-1", "Listener", null);

        sdk.entryPointClicked("https://img.example/a.png");
        AlertDialog noConnection = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_connection_alert_title), shadowOf(noConnection).getTitle());
        // The second click comes during the backoff before the manifest retry and gets a progress
        // dialog instead of the alert.
        waitFor("the wait before the manifest retry", BackoffScheduler.getInstance()::isBackingOff);
        sdk.entryPointClicked("https://img.example/a.png");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);

        VendorServer server = VendorServer.start(port);
        // With the server now on that port the retry can succeed, and the test waits for the alert
        // to close.
        waitFor("the connectivity broadcast", () -> !noConnection.isShowing());
        waitFor("the React context", () -> context(activity) != null);
        // The progress dialog stays up through the React context's creation and closes only after
        // onInitialized and the RenmeRelInitialized message to the game.
        assertTrue(loading.isShowing());
        module(activity, USDelegateModule.class).onInitialized();
        waitFor("RenmeRelInitialized", () -> unityMessage("RenmeRelInitialized") != null);
        assertFalse(loading.isShowing());
        assertEquals(2, clearedClicks());

        sdk.entryPointClicked("https://img.example/a.png");
        assertEquals("https://img.example/a.png", ((ReadableMap) jsEvent("USEntryPointClicked")[0]).getString("url"));

        module(activity, USBridgeModule.class).deinitialize();
        // Idling for zero time runs the tasks already due after deinitialize before readiness is
        // checked.
        idle(Duration.ZERO);
        assertFalse(sdk.isReady());
        sdk.entryPointClicked("https://img.example/a.png");
        assertEquals(activity.getString(R.string.disabled_alert_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        server.stop();
    }
}
