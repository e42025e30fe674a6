package com.zenbevio.renmerel.communication;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenbevio.renmerel.ActivityTracker;
import com.zenbevio.renmerel.PlaySession;
import com.zenbevio.renmerel.data.Analytics;
import com.zenbevio.renmerel.data.RenmeRelFileUtils;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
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
        assertEquals("h", server.getRequests().get(0).header("X-Test"));
        assertEquals(Arrays.asList("GET /bundle/assets/logo.txt", "GET /bundle/main.js", "GET /manifest.json"), gets());
        assertEquals(read("stubs/vendor/bundle/main.js"), read(dir + "/current/main.js"));
        assertTrue(new File(dir, "current/cached_manifest.json").exists());
        assertFalse(new File(dir, "new").exists());

        // A copy whose MD5 doesn't match is fetched again; the matching one is copied.
        RenmeRelFileUtils.writeFile(dir + "/current/assets/logo.txt", "changed");
        run(updater("manifest.json", false, 1)::ensureLoaded);
        assertEquals(Arrays.asList("GET /bundle/assets/logo.txt", "GET /manifest.json"), gets());
        assertEquals(read("stubs/vendor/bundle/assets/logo.txt"), read(dir + "/new/assets/logo.txt"));
        RenmeRelFileUtils.writeFile(dir + "/new/marker", "m");

        // new becomes current, its cached manifest is used first, then current becomes old.
        final BundleUpdater cached = updater("manifest.json", true, 1);
        run(cached::update);
        assertTrue(cached.isUsingCache());
        assertEquals("vendor-bundle", BundleUpdater.getId(cached.getBundle()));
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
                        connected.add(intent.getBooleanExtra("com.zenbevio.renmerel.communication.CONNECTED", true));
                    }
                }, new IntentFilter("com.zenbevio.renmerel.communication.CONNECTIVITY_CHANGED"));
        final BundleUpdater updater = updater("absent.json", false, 3);
        final AtomicBoolean done = new AtomicBoolean();
        final boolean[] backedOff = {false};
        final long start = System.currentTimeMillis();
        updater.ensureLoaded(() -> done.set(true));
        waitFor("the retries", () -> (backedOff[0] |= BackoffScheduler.getInstance().isBackingOff()) && done.get());
        assertTrue(System.currentTimeMillis() - start >= 6000); // 2 s, then 4 s
        assertFalse(BackoffScheduler.getInstance().isBackingOff());
        assertEquals(Collections.nCopies(3, "GET /absent.json"), gets());
        assertEquals(Arrays.asList(false, false, false), connected);
        assertTrue(updater.getErrorMessage().startsWith("Failed to download manifest"));
    }

    @Test
    public void badManifestsGiveAnError() throws Exception {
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
        assertFalse(new File(dir, "outside.js").exists());
    }

    @Test
    public void prefetchDownloadsAndInstalls() throws Exception {
        final Prefetcher.PrefetchOptions options = new Prefetcher.PrefetchOptions();
        options.manifestURL = url("manifest.json");
        options.directory = dir;
        options.manifestRetries = 2;
        options.headers.put("x-test", "p");
        final Prefetcher download = new Prefetcher(options);
        run(download::download);
        assertEquals("vendor-bundle", download.getResultBundle().getString("id"));
        assertEquals("p", server.getRequests().get(0).header("x-test"));
        assertTrue(new File(dir, "new/main.js").exists());

        final Prefetcher install = new Prefetcher(options);
        run(install::loadAndInstall);
        assertNull(install.getError());
        assertTrue(new File(dir, "current/main.js").exists());

        options.manifestURL = url("absent.json");
        final Prefetcher failing = new Prefetcher(options);
        gets();
        run(failing::download);
        assertNotNull(failing.getError());
        assertEquals(Collections.nCopies(2, "GET /absent.json"), gets());
    }

    private boolean download(String url, File file) throws Exception {
        final AtomicReference<Boolean> result = new AtomicReference<>();
        new FileDownloadTask(new URL(url), file) {
            @Override
            protected void onPostExecute(Boolean ok) {
                result.set(ok);
            }
        }.execute();
        waitFor("the download", () -> result.get() != null);
        return result.get();
    }

    @Test
    public void fileDownloadSucceedsOnlyOn200() throws Exception {
        final File font = tmp.newFile();
        assertTrue(download(url("fonts/unity.ttf"), font));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/vendor/fonts/unity.ttf")), Files.readAllBytes(font.toPath()));
        assertFalse(download(url("fonts/absent.ttf"), font));
        assertFalse(download("http://nowhere.invalid/font.ttf", font));
    }

    @Test
    public void playSessionsReachTheListenerAndAnalytics() throws Exception {
        final List<String> calls = new ArrayList<>();
        PlaySession.setSessionCallbacks(new PlaySession.PlaySessionEventListener() {
            public void onStartSession(String id) {
                calls.add(id);
            }

            public void onEndSession() {
                calls.add("end");
            }

            public void onCancelSession() {
                calls.add("cancel");
            }
        });
        Analytics.getInstance().init(ActivityTracker.getCurrentActivity(), "http://analytics.vendor.example:" + server.getPort(), "c");
        GameServicesNativeWrapper.setLogin("user-1", "token", 7);
        GameServicesNativeWrapper.playSessionSendEvent2(new String[]{"dropped"}, new double[]{1}, new String[0]);
        GameServicesNativeWrapper.playSessionBegin();
        GameServicesNativeWrapper.playSessionBegin();
        GameServicesNativeWrapper.playSessionSendEvent2(new String[]{"score"}, new double[]{10}, new String[0]);
        GameServicesNativeWrapper.playSessionEnd();
        assertEquals(Arrays.asList("cancel", "end"), Arrays.asList(calls.get(1), calls.get(3)));
        assertNotEquals(calls.get(0), calls.get(2));

        final List<String> events = new ArrayList<>();
        waitFor("the session event", () -> {
            events.clear();
            for (VendorServer.Request request : new ArrayList<>(server.getRequests())) {
                if (request.body.contains("play_session_event")) {
                    events.add(request.body);
                }
            }
            return !events.isEmpty();
        });
        assertEquals(1, events.size());
        final JSONObject props = new JSONObject(events.get(0)).getJSONObject("properties");
        assertEquals(10, props.getDouble("score"), 0);
        assertEquals(calls.get(2), props.getString("session_id"));
        assertEquals("user-1", props.getString("user_id"));
    }
}
