package com.zenbevio.renmerel.data;

import android.content.Context;
import android.os.Looper;

import com.zenbevio.renmerel.util.DeviceIdProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vendorserver.VendorServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private VendorServer server;
    private String serverUrl;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = VendorServer.start();
        serverUrl = "http://analytics.vendor.example:" + server.getPort();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Waits for the count of POSTs and gives them as {path, body}.
    private List<String[]> posts(int count) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (server.getRequests().size() < count) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        final List<String[]> posts = new ArrayList<>();
        for (VendorServer.Request request : server.getRequests()) {
            assertEquals("POST", request.method);
            assertEquals("c1", request.header("x-client-id"));
            posts.add(new String[]{request.path, request.body});
        }
        return posts;
    }

    @Test
    public void callsBeforeInitAndAfterReachTheServer() throws Exception {
        final Analytics analytics = new Analytics();
        analytics.setProperty("client_id", "c1");
        analytics.track("early", Collections.singletonMap("n", 1));
        analytics.init(context, serverUrl, "c1");
        analytics.updateAutomaticProperties(Collections.singletonMap("os", "android"));
        analytics.track("later");
        analytics.alias("player-7");
        analytics.setProfile(Collections.singletonMap("name", "Ann"));
        analytics.track("aliased");

        final List<String[]> posts = posts(5);
        final String vendorId = DeviceIdProvider.getVendorId(context);
        final String[] paths = {"/track", "/track", "/alias", "/profile", "/track"};
        final String[] ids = {vendorId, vendorId, vendorId, "player-7", "player-7"};
        for (int i = 0; i < 5; i++) {
            assertEquals(paths[i], posts.get(i)[0]);
            assertEquals(ids[i], new JSONObject(posts.get(i)[1]).getString("distinct_id"));
            assertTrue(new JSONObject(posts.get(i)[1]).getLong("time") > 0);
        }
        final JSONObject early = new JSONObject(posts.get(0)[1]);
        assertEquals("early", early.getString("event"));
        assertEquals(1, early.getJSONObject("properties").getInt("n"));
        assertEquals("c1", early.getJSONObject("properties").getString("client_id"));
        final JSONObject later = new JSONObject(posts.get(1)[1]).getJSONObject("properties");
        assertEquals("android", later.getString("os"));
        assertEquals("c1", later.getString("client_id"));
        assertEquals("player-7", new JSONObject(posts.get(2)[1]).getString("alias"));
        assertEquals("Ann", new JSONObject(posts.get(3)[1]).getJSONObject("profile").getString("name"));
    }

    @Test
    public void failedSendsGoAgainInOrderAfterTheRetryInterval() throws Exception {
        final VendorServer gone = VendorServer.start();
        gone.stop();
        final Analytics analytics = new Analytics();
        analytics.init(context, "http://analytics.vendor.example:" + gone.getPort(), "c1");
        analytics.setRetryInterval(2);
        final long start = System.currentTimeMillis();
        analytics.track("first");
        analytics.track("second");
        Thread.sleep(500);
        analytics.setAnalyticsServer(serverUrl);

        final List<String[]> posts = posts(2);
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertEquals("first", new JSONObject(posts.get(0)[1]).getString("event"));
        assertEquals("second", new JSONObject(posts.get(1)[1]).getString("event"));
    }
}
