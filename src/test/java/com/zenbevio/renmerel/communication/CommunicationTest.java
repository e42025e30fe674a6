/*
 * Robolectric tests of BundleUpdater, which downloads a manifest and the files it lists into a
 * cache directory, against a local VendorServer and a fresh temporary directory for each test. The
 * updater helper fills BundleOptions with a manifest URL, a cache preference, a retry limit, the
 * directory and an x-test header. The run helper passes the operation a completion callback and
 * waits for it. The gets helper empties the server's request log, so each check sees only the GETs
 * since the last one. The tests follow the current, new and old directories through a fetch, an
 * MD5-based reuse and a rotation, then check retries with backoff and the error message for each
 * bad manifest.
 */
package com.zenbevio.renmerel.communication;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenbevio.renmerel.ActivityTracker;
import com.zenbevio.renmerel.data.RenmeRelFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vendorserver.VendorServer;

import static com.zenbevio.renmerel.GameHost.waitFor;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {
    /**
     * Kept static, and built only when ActivityTracker has no current activity, so one registered
     * activity serves all tests in the run.
     */
    private static Activity activity;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private VendorServer server;
    private String dir;

    @Before
    public void setUp() throws Exception {
        if (ActivityTracker.getCurrentActivity() == null) {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            ActivityTracker.register(activity);
        }
        server = VendorServer.start();
        dir = tmp.getRoot().getPath();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The operation must call the given callback when it finishes, or the wait never succeeds.
     */
    private static void run(Consumer<Runnable> operation) throws InterruptedException {
        final AtomicBoolean done = new AtomicBoolean();
        operation.accept(() -> done.set(true));
        waitFor("the operation", done::get);
    }

    private String url(String file) {
        return "http://manifest.vendor.example:" + server.getPort() + "/" + file;
    }

    private BundleUpdater updater(String manifest, boolean preferCache, int retries) {
        final BundleUpdater.BundleOptions options = new BundleUpdater.BundleOptions();
        options.manifestUrl = url(manifest);
        options.preferCache = preferCache;
        options.retryLimit = retries;
        options.cacheDirectory = dir;
        options.headers.put("x-test", "h");
        return new BundleUpdater(options);
    }

    // The GETs the server got since the last call, sorted.
    private List<String> gets() {
        final List<String> seen = new ArrayList<>();
        for (VendorServer.Request request : server.getRequests()) {
            if (request.method.equals("GET")) {
                seen.add("GET " + request.path);
            }
        }
        server.getRequests().clear();
        // Sorting makes the check independent of the order in which requests arrive.
        Collections.sort(seen);
        return seen;
    }

    private String read(String path) {
        return RenmeRelFileUtils.readFile(path, false);
    }

    @Test
    public void updateFetchesReusesByMd5AndRotates() throws Exception {
        final BundleUpdater first = updater("manifest.json", false, 1);
        run(first::update);
        assertNull(first.getErrorMessage());
        // The custom header set in the options reaches the manifest request.
        assertEquals("h", server.getRequests().get(0).header("X-Test"));
        assertEquals(Arrays.asList("GET /bundle/assets/logo.txt", "GET /bundle/main.js", "GET /manifest.json"), gets());
        assertEquals(read("stubs/vendor/bundle/main.js"), read(dir + "/current/main.js"));
        // A finished update leaves the files and the cached manifest in current, with no new
        // directory left over.
        assertTrue(new File(dir, "current/cached_manifest.json").exists());
        assertFalse(new File(dir, "new").exists());

        // A copy whose MD5 doesn't match is fetched again; the matching one is copied.
        RenmeRelFileUtils.writeFile(dir + "/current/assets/logo.txt", "changed");
        // With preferCache false, ensureLoaded fetches only the changed file and the manifest into
        // new; main.js, whose copy still matches, is not fetched.
        run(updater("manifest.json", false, 1)::ensureLoaded);
        assertEquals(Arrays.asList("GET /bundle/assets/logo.txt", "GET /manifest.json"), gets());
        assertEquals(read("stubs/vendor/bundle/assets/logo.txt"), read(dir + "/new/assets/logo.txt"));
        // A marker placed in new lets the rotation be traced.
        RenmeRelFileUtils.writeFile(dir + "/new/marker", "m");

        // new becomes current, its cached manifest is used first, then current becomes old.
        final BundleUpdater cached = updater("manifest.json", true, 1);
        run(cached::update);
        assertTrue(cached.isUsingCache());
        assertEquals("vendor-bundle", BundleUpdater.getId(cached.getBundle()));
        // Nothing is fetched, because the cached manifest serves this update.
        assertEquals(Collections.emptyList(), gets());
        assertEquals("m", read(dir + "/old/marker"));
        assertFalse(new File(dir, "current/marker").exists());
        assertEquals(read("stubs/vendor/bundle/main.js"), read(dir + "/current/main.js"));
    }

    @Test
    public void failedManifestIsRetriedWithGrowingWaits() throws Exception {
        final List<Boolean> connected = new ArrayList<>();
        LocalBroadcastManager.getInstance(ActivityTracker.getCurrentActivity().getApplicationContext()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The default of true means an intent without the extra counts as
                        // connected.
                        connected.add(intent.getBooleanExtra("com.zenbevio.renmerel.communication.CONNECTED", true));
                    }
                }, new IntentFilter("com.zenbevio.renmerel.communication.CONNECTIVITY_CHANGED"));
        // A retry limit of 3 gives three attempts and two waits between them, 2 s and then 4 s, so
        // at least 6000 ms in all.
        final BundleUpdater updater = updater("absent.json", false, 3);
        final AtomicBoolean done = new AtomicBoolean();
        final boolean[] backedOff = {false};
        final long start = System.currentTimeMillis();
        updater.ensureLoaded(() -> done.set(true));
        // isBackingOff is sampled on each poll and OR-ed into the flag, so a backoff seen at any
        // poll before completion counts, even though it is false again by the end.
        waitFor("the retries", () -> (backedOff[0] |= BackoffScheduler.getInstance().isBackingOff()) && done.get());
        assertTrue(System.currentTimeMillis() - start >= 6000); // 2 s, then 4 s
        assertFalse(BackoffScheduler.getInstance().isBackingOff());
        assertEquals(Collections.nCopies(3, "GET /absent.json"), gets());
        // Each of the three failed attempts sends one disconnected broadcast.
        assertEquals(Arrays.asList(false, false, false), connected);
        assertTrue(updater.getErrorMessage().startsWith("Failed to download manifest"));
    }

    @Test
    public void badManifestsGiveAnError() throws Exception {
        // Each case pairs a manifest with the start of the error message it must give; a body that
        // is not JSON counts as a failed download.
        final String[][] cases = {
                {"bundle/main.js", "Failed to download manifest"}, // not JSON
                {"no-main.json", "Failed to download manifest"},
                {"no-files.json", "Failed to download manifest"},
                {"missing-file.json", "Fetching asset"},
                {"outside.json", "Invalid local path"}};
        for (String[] test : cases) {
            final BundleUpdater updater = updater(test[0], false, 1);
            run(updater::ensureLoaded);
            assertTrue(test[0], updater.getErrorMessage().startsWith(test[1]));
        }
        // The invalid-path case leaves no outside.js in the cache directory.
        assertFalse(new File(dir, "outside.js").exists());
    }
}
