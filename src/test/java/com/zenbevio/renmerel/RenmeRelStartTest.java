/*
 * Robolectric tests that start the SDK through RenmeRel instances built on a GameActivity, each
 * test with a local VendorServer started before it and stopped after it. The start helper installs
 * a listener, sets a manifest URL and initializes the instance. It then waits until the listener
 * reports or the instance says it is ready, and returns the reported flag, which is null when
 * readiness came first. The tests cover which manifest servers setManifestServer keeps, which
 * manifests give a not-supported report, what headers a bucket host gets, and how a second start
 * uses a cached manifest while its refresh waits for the server.
 */
package com.zenbevio.renmerel;

import static com.zenbevio.renmerel.GameHost.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentValues;

import com.facebook.react.modules.storage.ReactDatabaseSupplier;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vendorserver.VendorServer;

/** Starts of the SDK by a game that calls RenmeRel directly; none of them is attached. */
@RunWith(RobolectricTestRunner.class)
public class RenmeRelStartTest {
    private VendorServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = VendorServer.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String url(String host, String file) {
        return "http://" + host + ":" + server.getPort() + "/" + file;
    }

    private Boolean start(RenmeRel renmeRel, String manifestServer) {
        // A one-element array lets the anonymous listener store a result that this method reads
        // after waiting; null means no report yet.
        final Boolean[] supported = new Boolean[1];
        renmeRel.setListener(new RenmeRel.Listener() {
            @Override
            public void initialized(boolean isSupported) {
                supported[0] = isSupported;
            }
        });
        renmeRel.setManifestServer(manifestServer);
        renmeRel.initialize(activity, "client-1", null);
        // The manifest URL is only waitFor's label. The wait ends on either signal, so a null
        // result means the instance became ready without any listener call.
        waitFor(manifestServer, () -> supported[0] != null || renmeRel.isReady());
        return supported[0];
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void manifestServerAllowListKeepsTheEarlierServer() {
        ActivityTracker.register(activity);
        RenmeRel renmeRel = RenmeRel.createInstance(activity);
        // The default URL ends in the android platform and a 3x density, which matches the xxhdpi
        // qualifier on this test.
        assertTrue(renmeRel.getManifestServer().endsWith("&platform=android&density=3x"));
        for (String allowed : new String[]{"https://cdn.vendor.example/m", "https://vendor.example/m", "https://partner.example/m",
                "https://a.partner.example/m", "https://bucket.storage.example/m"}) {
            renmeRel.setManifestServer(allowed);
            assertEquals(allowed, renmeRel.getManifestServer());
        }
        // Each refused value, including one that is not a URL at all, leaves the last accepted URL
        // in place, here the bucket one.
        for (String refused : new String[]{"https://othervendor.example/m", "https://x.storage.example/m", "not a url"}) {
            renmeRel.setManifestServer(refused);
            assertEquals("https://bucket.storage.example/m", renmeRel.getManifestServer());
        }
    }

    @Test
    public void disabledMalformedOrIncompleteManifestsReportNotSupported() {
        for (String file : new String[]{"disabled.json", "no-main.json", "missing-file.json"}) {
            assertEquals(file, Boolean.FALSE, start(RenmeRel.createInstance(activity), url("manifest.vendor.example", file)));
        }
    }

    @Test
    public void theBucketHostGetsNoAuthorizationHeader() {
        ContentValues row = new ContentValues();
        row.put("key", "US:SESSION:2");
        row.put("value", "{\"access_token\":\"player-token\"}");
        // Stores a session row with an access token in React Native's local storage, so a token
        // exists that could be sent.
        ReactDatabaseSupplier.getInstance(activity.getApplicationContext()).get().insert("catalystLocalStorage", null, row);
        assertNull(start(RenmeRel.createInstance(activity), url("bucket.storage.example", "manifest.json")));
        assertEquals("/manifest.json", server.getRequests().get(0).path);
        assertNull(server.getRequests().get(0).header("Authorization"));
    }

    @Test
    public void aSecondStartUsesTheCachedManifestAndRefreshesIt() throws Exception {
        assertNull(start(RenmeRel.createInstance(activity), url("manifest.vendor.example", "manifest.json")));
        // With the server down, the second instance still reports ready and supported, so its
        // manifest must come from the cache the first start wrote.
        server.stop();
        RenmeRel second = RenmeRel.createInstance(activity);
        assertNull(start(second, url("manifest.vendor.example", "manifest.json")));
        assertTrue(second.isSupported());
        // The refresh retries until the server is back, and leaves its manifest for the next start.
        File refreshed = new File(activity.getCacheDir(), "renmerel/new/cached_manifest.json");
        assertFalse(refreshed.exists());
        // Restarts on the same port so the retrying refresh reaches the same URL.
        server = VendorServer.start(server.getPort());
        waitFor("the refresh", refreshed::exists);
    }
}
