/*
 * Robolectric test of the Analytics singleton against a local VendorServer, reached under an
 * analytics host name. The posts helper polls the server's request log until the count arrives or
 * 20 seconds pass. It then checks that each request is a POST with the c1 client id header and
 * returns its path and body. The test tracks one event before init and one after, then checks that
 * both arrive in order, each carrying the property set before init.
 */
package com.zenbevio.renmerel.data;

import android.content.Context;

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
        // Polls every 20 ms, and the deadline fails the test instead of waiting forever.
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
    public void callsBeforeInitAreSentAfterIt() throws Exception {
        final Analytics analytics = Analytics.getInstance();
        // Set before init, yet the property is merged into both events, along with the event's own
        // properties.
        analytics.setProperty("client_id", "c1");
        analytics.track("early", Collections.singletonMap("n", 1));
        analytics.init(context, serverUrl, "c1");
        analytics.track("later");

        // The early event is posted first, so events held before init go out ahead of those
        // tracked after it.
        final List<String[]> posts = posts(2);
        final JSONObject early = new JSONObject(posts.get(0)[1]);
        assertEquals("early", early.getString("event"));
        assertEquals(1, early.getJSONObject("properties").getInt("n"));
        assertEquals("c1", early.getJSONObject("properties").getString("client_id"));
        final JSONObject later = new JSONObject(posts.get(1)[1]);
        assertEquals("later", later.getString("event"));
        assertEquals("c1", later.getJSONObject("properties").getString("client_id"));
    }
}
