/*
 * Exercises each native module of the RenmeRel React package directly, without JavaScript. setUp
 * builds a plain activity and a RenmeRel instance whose listener records into heard, as does a
 * local broadcast receiver. It also builds a ReactApplicationContext initialized with the
 * package's modules plus a UIManagerModule. Callbacks and promises record into results, so each
 * test calls module methods and then asserts on those lists, on ReactContext.JS_CALLS, or on the
 * requests one shared VendorServer received. Asynchronous work is waited for with await, which
 * idles the main looper every 20 ms for up to 8 s.
 */
package com.zenbevio.renmerel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.text.ReactFontManager;
import com.zenbevio.renmerel.data.Analytics;
import com.zenbevio.renmerel.modules.USAnalyticsModule;
import com.zenbevio.renmerel.modules.USBridgeModule;
import com.zenbevio.renmerel.modules.USDelegateModule;
import com.zenbevio.renmerel.modules.USFontLoaderModule;
import com.zenbevio.renmerel.modules.USGameServicesManager;
import com.zenbevio.renmerel.modules.USHelperUtilsModule;
import com.zenbevio.renmerel.modules.USNetworkHelpersModule;
import com.zenbevio.renmerel.modules.USPhoneNumberModule;
import com.zenbevio.renmerel.modules.USPrefetchModule;
import com.zenbevio.renmerel.util.DeviceIdProvider;
import com.zenbevio.renmerel.views.switchview.SwitchView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import vendorserver.VendorServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeModulesTest {
    /**
     * The three bridge intent actions in the order bridgeCallsAreBroadcast triggers them, so the
     * list of heard actions can be compared to it directly.
     */
    private static final List<String> BRIDGE = List.of(USBridgeModule.INTENT_RELOAD, USBridgeModule.INTENT_RECOVER, USBridgeModule.INTENT_DEINITIALIZE);
    /**
     * Static so one server serves every test in the class; setUp starts it only on first use and
     * nothing here stops it.
     */
    private static VendorServer server;
    private Activity activity;
    private RenmeRel renmeRel;
    private ReactApplicationContext ctx;
    // What the listener and the broadcast receiver got.
    private final List<Object> heard = new ArrayList<>();
    // Callback arguments (Object[]), promise outcomes.
    private final List<Object> results = new ArrayList<>();
    private final Callback callback = args -> results.add(args);
    /**
     * A reject with code and message is stored as one string, code: message, and a reject with a
     * Throwable stores the Throwable itself.
     */
    private final Promise promise = new Promise() {
        public void resolve(Object value) { results.add(value); }
        public void reject(String code, String message) { results.add(code + ": " + message); }
        public void reject(Throwable reason) { results.add(reason); }
    };

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = VendorServer.start(); // shared: Analytics keeps its server
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityTracker.register(activity);
        Analytics.getInstance().init(activity, "http://analytics.vendor.example:" + server.getPort(), "c1");
        renmeRel = RenmeRel.createInstance(activity);
        // Strings record pause and resume, the maps themselves are added for the rest, and
        // unitySendMessage records id:text.
        renmeRel.setListener(new RenmeRel.Listener() {
            public void gameShouldPause() { heard.add("pause"); }
            public void gameShouldResume() { heard.add("resume"); }
            public void challengeStarted(Map<String, Object> c, Map<String, Object> m) { heard.addAll(List.of(c, m)); }
            public void rewardClaimed(Map<String, Object> m) { heard.add(m); }
            public void updateEntryPointState(Map<String, Object> s) { heard.add(s); }
            private void unitySendMessage(String id, String text) { heard.add(id + ":" + text); }
        });
        // The receiver hears executeRunAfterInit and the three bridge actions, adding each action
        // name to heard.
        IntentFilter filter = new IntentFilter("executeRunAfterInit");
        BRIDGE.forEach(filter::addAction);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { heard.add(intent.getAction()); }
        }, filter);
        // The context gets every module of the package and a UIManagerModule holding the package's
        // view managers, so the switch test can resolve its manager by name.
        ctx = new ReactApplicationContext(activity);
        RenmeRelPackage pkg = new RenmeRelPackage(renmeRel);
        List<NativeModule> modules = new ArrayList<>(pkg.createNativeModules(ctx));
        modules.add(new UIManagerModule(ctx, pkg.createViewManagers(ctx)));
        ctx.initializeWithInstance(modules, null);
        ReactEventBridge.getInstance().setReactContext(ctx);
        // JS_CALLS is static, so it is cleared here for each test to see only the calls it causes.
        ReactContext.JS_CALLS.clear();
    }

    private <T extends NativeModule> T module(Class<T> type) {
        return ctx.getNativeModule(type);
    }

    private static String url(String path) {
        return "http://manifest.vendor.example:" + server.getPort() + "/" + path;
    }

    /**
     * Polls the condition and idles the main looper between checks, failing the test after 8 s; a
     * condition already met returns at once without idling.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Strings stay strings and every other value is put as a double, so map("stake", 5) reads back
     * as 5.0; a null value reaches doubleValue and throws NullPointerException.
     */
    private static WritableMap map(String key, Object value) {
        WritableMap map = Arguments.createMap();
        if (value instanceof String) {
            map.putString(key, (String) value);
        } else {
            map.putDouble(key, ((Number) value).doubleValue());
        }
        return map;
    }

    /**
     * Reads an argument of a recorded callback call; it throws ClassCastException if that entry
     * came from a promise instead.
     */
    private Object arg(int result, int index) {
        return ((Object[]) results.get(result))[index];
    }

    // The JSON of the POST to the path holding the text, once it arrives.
    private static JSONObject posted(String path, String text) throws Exception {
        // The one-element array lets the lambda hand out the matching body; the assignment runs
        // only after path and text matched and is always non-null, so it only stores.
        String[] body = new String[1];
        await(() -> new ArrayList<>(server.getRequests()).stream()
                .anyMatch(r -> r.path.equals(path) && r.body.contains(text) && (body[0] = r.body) != null));
        return new JSONObject(body[0]);
    }

    /**
     * Both prefetch tests use these options: manifest on the shared server, two manifest retries
     * and an x-prefetch header whose arrival at the server is checked later.
     */
    private WritableMap prefetchOptions(String manifest, File dir) {
        WritableMap options = map("manifestURL", url(manifest));
        options.putString("directory", dir.getPath());
        options.putInt("manifestRetries", 2);
        options.putMap("headers", map("x-prefetch", "p"));
        return options;
    }

    @Test
    public void analyticsSendsInOrderAfterTheRetryIntervalGiven() throws Exception {
        // Starting and stopping a server gives a port with nothing listening, so the sends fail
        // until the working server is set back.
        VendorServer gone = VendorServer.start();
        gone.stop();
        Analytics.getInstance().setAnalyticsServer("http://analytics.vendor.example:" + gone.getPort());
        USAnalyticsModule analytics = module(USAnalyticsModule.class);
        analytics.setRetryInterval(1);
        long start = System.currentTimeMillis();
        // Automatic properties set before tracking are merged into later events, so level_up
        // carries screen home.
        analytics.updateAutomaticProperties(map("screen", "home"));
        analytics.track("level_up", map("level", 3));
        analytics.track("store_opened", null);
        analytics.alias("p-9");
        analytics.setProfile(map("name", "player-1"));
        // All five calls happen while the server is unreachable; only after this pause is the
        // working server set.
        Thread.sleep(300);
        Analytics.getInstance().setAnalyticsServer("http://analytics.vendor.example:" + server.getPort());
        // Within await's 8 s, not the default 10 s.

        posted("/profile", "player-1");
        // The profile must arrive no sooner than 1000 ms after the first call, matching the retry
        // interval of 1 set above.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        List<String> sent = new ArrayList<>();
        List<JSONObject> bodies = new ArrayList<>();
        // Only the four expected names are kept: a POST is named by its event field or else its
        // path, and other methods get an empty body so their path is used.
        for (VendorServer.Request r : new ArrayList<>(server.getRequests())) {
            JSONObject body = r.method.equals("POST") ? new JSONObject(r.body) : new JSONObject();
            String name = body.optString("event", r.path);
            if (List.of("level_up", "store_opened", "/alias", "/profile").contains(name)) {
                assertEquals("c1", r.header("x-client-id"));
                sent.add(name);
                bodies.add(body);
            }
        }
        // The order must match the call order even though the sends were retried.
        assertEquals(List.of("level_up", "store_opened", "/alias", "/profile"), sent);
        JSONObject levelUp = bodies.get(0).getJSONObject("properties");
        assertEquals(3, levelUp.getInt("level"));
        assertEquals("home", levelUp.getString("screen"));
        assertTrue(bodies.get(0).getLong("time") < start + 1000); // when called, not when sent
        assertEquals("p-9", bodies.get(2).getString("alias"));
        // The alias request carries the device's vendor id as distinct_id, and the later profile
        // is sent with p-9 as distinct_id.
        assertEquals(DeviceIdProvider.getVendorId(activity), bodies.get(2).getString("distinct_id"));
        assertEquals("p-9", bodies.get(3).getString("distinct_id"));
        assertEquals("player-1", bodies.get(3).getJSONObject("profile").getString("name"));
    }

    @Test
    public void bridgeCallsAreBroadcast() throws Exception {
        USBridgeModule bridge = module(USBridgeModule.class);
        bridge.reload();
        bridge.recover();
        bridge.deinitialize();
        // await idles the main looper until all three actions have been heard.
        await(() -> heard.size() == 3);
        assertEquals(BRIDGE, heard);
    }

    @Test
    public void delegateRelaysToTheListener() throws Exception {
        USDelegateModule delegate = module(USDelegateModule.class);
        // Although onInitialized is called first, its executeRunAfterInit broadcast is expected
        // last, after the seven listener entries.
        delegate.onInitialized();
        delegate.gameShouldPause();
        delegate.gameShouldResume();
        delegate.challengeStarted(map("id", "c-1"), map("stake", 5));
        delegate.rewardClaimed(map("gems", 2));
        delegate.updateEntryPointState(map("count", 3));
        delegate.unitySendMessage("RenmeRelCustomMessage", "hi");
        await(() -> heard.size() == 8);
        // Numbers come back as doubles, 5.0, 2.0 and 3.0, because map stores them with putDouble.
        assertEquals(List.of("pause", "resume", Map.of("id", "c-1"), Map.of("stake", 5.0), Map.of("gems", 2.0),
                Map.of("count", 3.0), "RenmeRelCustomMessage:hi", "executeRunAfterInit"), heard);
        // updateEntryPointState stores the very map it passed to the listener.
        assertSame(heard.get(5), renmeRel.getEntryPointState());

        // Without a listener: dropped, the state not stored.
        renmeRel.setListener(null);
        delegate.gameShouldPause();
        delegate.updateEntryPointState(map("count", 4));
        assertSame(heard.get(5), renmeRel.getEntryPointState());
    }

    @Test
    public void fontIsRegisteredAsUnity() throws Exception {
        // Names already in the temp directory are recorded so the font file written by this load
        // can be told apart.
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        List<String> before = Arrays.asList(tmp.list());
        module(USFontLoaderModule.class).loadFontAtURL(url("fonts/unity.ttf"), callback);
        await(() -> results.size() == 1);
        // Success is a callback with two null arguments, after which the font is registered under
        // the family name unity.
        assertArrayEquals(new Object[]{null, null}, (Object[]) results.get(0));
        assertNotNull(ReactFontManager.getInstance().getTypeface("unity", Typeface.NORMAL, null));
        File[] fonts = tmp.listFiles((d, name) -> name.startsWith("unity") && !before.contains(name));
        // The written temp file must match the file under stubs/vendor byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/vendor/fonts/unity.ttf")), Files.readAllBytes(fonts[0].toPath()));
    }

    @Test
    public void gameServicesHandOnSessions() throws Exception {
        USGameServicesManager services = module(USGameServicesManager.class);
        // Six callback calls follow: init, the dropped sendEvent, both begins, the second
        // sendEvent and end; setLogin takes no callback.
        services.init("key", callback);
        WritableMap login = map("userID", "u-1");
        login.putString("accessToken", "t");
        login.putInt("callbackId", 7);
        services.setLogin(login);
        login.putNull("callbackId");
        services.setLogin(login);
        services.sendEvent(map("dropped", 1), callback); // no session yet
        services.begin(callback);
        // A second begin while a session is open emits Cancel and then a new Begin, as the
        // expected event list shows.
        services.begin(callback);
        services.sendEvent(map("score", 10), callback);
        services.end(callback);

        assertEquals(6, results.size());
        // Every callback gets null and an array holding a single null.
        results.forEach(args -> assertArrayEquals(new Object[]{null, Arguments.fromJavaArgs(new Object[1])}, (Object[]) args));
        List<Object> events = new ArrayList<>();
        ReactContext.JS_CALLS.forEach(call -> events.add(call[0] + "." + call[2]));
        String app = "RCTNativeAppEventEmitter.USGameServicesSession";
        assertEquals(List.of(app + "Begin", app + "Cancel", app + "Begin", app + "End"), events);
        // JS_CALLS entry 2 is the second Begin; its sessionId must differ from the first and is
        // the one sent with the score.
        String session = ((ReadableMap) ReactContext.JS_CALLS.get(2)[3]).getString("sessionId");
        assertNotEquals(((ReadableMap) ReactContext.JS_CALLS.get(0)[3]).getString("sessionId"), session);
        // posted waits for the track POST carrying that session; its properties hold the score,
        // the session_id and the user_id from setLogin.
        JSONObject props = posted("/track", session).getJSONObject("properties");
        assertEquals(10, props.getDouble("score"), 0);
        assertEquals(session, props.getString("session_id"));
        assertEquals("u-1", props.getString("user_id"));
        assertTrue(new ArrayList<>(server.getRequests()).stream().noneMatch(r -> r.body.contains("dropped")));
    }

    @Test
    public void helperUtilsFillEveryDeviceKey() {
        // Neither call is awaited, so both must answer synchronously: the callback lands at
        // results 0 and the promise at results 1.
        module(USHelperUtilsModule.class).collectDeviceInfo(callback);
        module(USHelperUtilsModule.class).sniffBuildEnvironment(promise);
        assertNull(arg(0, 0));
        Map<String, Object> info = ((ReadableMap) arg(0, 1)).toHashMap();
        // Thirteen keys, none empty or null, and pixel_ratio is the string 1 here.
        assertEquals(13, info.size());
        assertFalse(info.containsValue("") || info.containsValue(null));
        assertEquals("1", info.get("pixel_ratio"));
        assertEquals("production", results.get(1));
    }

    @Test
    public void downloadIsStoredByMd5() {
        File dir = activity.getCacheDir();
        // results is read with no await, so downloadRemoteFile must settle the promise before it
        // returns.
        module(USNetworkHelpersModule.class).downloadRemoteFile(url("bundle/assets/logo.txt"), dir.getPath(), promise);
        File file = new File(dir, "0c7b2381cee4885b2862a5da671d7657.txt"); // its MD5
        ReadableMap result = (ReadableMap) results.get(0);
        assertEquals(file.getAbsolutePath(), result.getString("localFile"));
        // The file name is the md5 field plus the source's extension, and both size and the
        // Content-length header equal the file's length.
        assertEquals(file.getName(), result.getString("md5") + ".txt");
        assertEquals(file.length(), result.getInt("size"));
        assertEquals("" + file.length(), result.getMap("headers").getString("Content-length"));
    }

    @Test
    public void phoneNumberGivesCountryAndMetadata() {
        USPhoneNumberModule phone = module(USPhoneNumberModule.class);
        // With SIM country fi and network country fr the SIM is used first, then the network, then
        // the default locale, giving fi, fr and JP over the three calls.
        ShadowTelephonyManager telephony = shadowOf(activity.getApplication().getSystemService(TelephonyManager.class));
        telephony.setNetworkCountryIso("fr");
        telephony.setSimCountryIso("fi");
        phone.getCountryCode(callback);
        phone.getMetadata(callback);
        // getMetadata's reply is results entry 1; its second country is Finland with code FI and
        // dialing code 358.
        List<Object> countries = ((ReadableArray) arg(1, 1)).toArrayList();
        assertEquals(Map.of("name", "Finland", "code", "FI", "countryCode", 358), countries.get(1));

        telephony.setSimCountryIso("");
        phone.getCountryCode(callback);
        telephony.setNetworkCountryIso("");
        Locale locale = Locale.getDefault();
        // The default locale is restored in finally so later tests do not run under JAPAN.
        Locale.setDefault(Locale.JAPAN);
        try {
            phone.getCountryCode(callback);
        } finally {
            Locale.setDefault(locale);
        }
        // The locale's country comes back upper case, JP, while the ISO values keep the case they
        // were set in.
        assertEquals(List.of("fi", "fr", "JP"), List.of(arg(0, 1), arg(2, 1), arg(3, 1)));
    }

    @Test
    public void prefetchDownloadsAndInstalls() throws Exception {
        File dir = activity.getCacheDir();
        USPrefetchModule prefetch = module(USPrefetchModule.class);
        // downloadBundle places the bundle under new and loadBundleAndInstall under current; both
        // resolve with a map whose id is vendor-bundle.
        prefetch.downloadBundle(prefetchOptions("manifest.json", dir), promise);
        await(() -> results.size() == 1);
        assertTrue(new File(dir, "new/main.js").exists());
        prefetch.loadBundleAndInstall(prefetchOptions("manifest.json", dir), promise);
        await(() -> results.size() == 2);
        assertTrue(new File(dir, "current/main.js").exists());
        for (Object result : results) {
            assertEquals("vendor-bundle", ((ReadableMap) result).getString("id"));
        }
        // Every manifest.json request, from either call, must carry the x-prefetch header.
        for (VendorServer.Request r : new ArrayList<>(server.getRequests())) {
            assertTrue(!r.path.equals("/manifest.json") || "p".equals(r.header("x-prefetch")));
        }
    }

    @Test
    public void failuresReachTheCaller() throws Exception {
        USFontLoaderModule fonts = module(USFontLoaderModule.class);
        // Three failures: a malformed URL, a missing font and a host that cannot resolve; the
        // first reports Malformed URL and the other two the same Font download failed map.
        fonts.loadFontAtURL("not a url", callback);
        fonts.loadFontAtURL(url("fonts/absent.ttf"), callback);
        fonts.loadFontAtURL("http://nowhere.invalid/font.ttf", callback);
        await(() -> results.size() == 3);
        assertTrue(((ReadableMap) arg(0, 0)).getString("message").startsWith("Malformed URL"));
        assertEquals(Map.of("message", "Font download failed"), ((ReadableMap) arg(1, 0)).toHashMap());
        assertEquals(Map.of("message", "Font download failed"), ((ReadableMap) arg(2, 0)).toHashMap());

        File dir = activity.getCacheDir();
        String gone = "gone" + System.nanoTime();
        // A fresh name per run; the promise is rejected with the 404 message, and no temp file
        // starting with that name is left behind.
        module(USNetworkHelpersModule.class).downloadRemoteFile(url(gone), dir.getPath(), promise);
        assertEquals("Server responded with status 404", ((Throwable) results.get(3)).getMessage());
        assertEquals(0, new File(System.getProperty("java.io.tmpdir")).list((d, name) -> name.startsWith(gone)).length);

        // With manifestRetries 2 the server sees exactly two requests for absent.json before the
        // promise is rejected with code error.
        module(USPrefetchModule.class).downloadBundle(prefetchOptions("absent.json", dir), promise);
        await(() -> results.size() == 5);
        assertEquals("error: Failed to download manifest from " + url("absent.json"), results.get(4));
        assertEquals(2, new ArrayList<>(server.getRequests()).stream().filter(r -> r.path.equals("/absent.json")).count());
    }

    @Test
    public void switchSendsOnlyUserToggles() {
        // The manager is found by its React name through the UIManagerModule built in setUp.
        ViewManager<SwitchView> switches = module(UIManagerModule.class).resolveViewManager("USAndroidSwitch");
        ThemedReactContext themed = new ThemedReactContext(ctx, activity);
        SwitchView view = switches.createView(themed);
        view.setId(12);
        WritableMap props = Arguments.createMap();
        props.putBoolean("on", true);
        props.putBoolean("enabled", false);
        switches.updateProperties(view, props);
        assertTrue(view.isChecked());
        assertFalse(view.isEnabled());
        // Setting on and enabled from props sends nothing to JavaScript; only a user's click emits
        // an event.
        assertTrue(ReactContext.JS_CALLS.isEmpty());
        // A null enabled prop turns the switch back to enabled.
        props.putNull("enabled");
        switches.updateProperties(view, props);
        assertTrue(view.isEnabled());

        // The click flips the switch from on to off and emits a single topChange event whose
        // target is the view id 12.
        view.performClick();
        assertEquals("[[RCTEventEmitter, receiveEvent, 12, topChange, {target=12, value=false}]]",
                Arrays.deepToString(ReactContext.JS_CALLS.toArray()));

        LayoutShadowNode node = switches.createShadowNodeInstance();
        node.setThemedContext(themed);
        // NaN for both sizes leaves the layout unbounded, and the node must still measure to a
        // non-zero width and height.
        node.calculateLayout(Float.NaN, Float.NaN);
        assertTrue(node.getLayoutWidth() > 0 && node.getLayoutHeight() > 0);
    }
}
