/*
 * Drives the SDK through a GameHost GameActivity and a local HTTP server, printing each result so
 * the run reads as a log. Its port is reserved first and the server started late, so the first
 * manifest download fails and is retried. The test then acts both as the game, calling
 * UnityWrapper, and as the JavaScript side, calling the native modules it fetches through
 * GameHost's helpers. flushUnity prints UnityPlayer messages as they arrive, and every print and
 * section calls it first, so Unity lines keep their place in the output. Later sections build on
 * earlier state: they cover each module, the activity lifecycle, crash recovery, and direct
 * RenmeRel starts.
 */
package game;

import static com.zenbevio.renmerel.GameHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.text.ReactFontManager;
import com.unity3d.player.UnityPlayer;
import com.zenbevio.renmerel.GameHost;
import com.zenbevio.renmerel.GameHost.GameActivity;
import com.zenbevio.renmerel.ReactEventBridge;
import com.zenbevio.renmerel.RenmeRel;
import com.zenbevio.renmerel.UnityWrapper;
import com.zenbevio.renmerel.communication.BackoffScheduler;
import com.zenbevio.renmerel.modules.USAnalyticsModule;
import com.zenbevio.renmerel.modules.USBridgeModule;
import com.zenbevio.renmerel.modules.USDelegateModule;
import com.zenbevio.renmerel.modules.USFontLoaderModule;
import com.zenbevio.renmerel.modules.USGameServicesManager;
import com.zenbevio.renmerel.modules.USHelperUtilsModule;
import com.zenbevio.renmerel.modules.USNetworkHelpersModule;
import com.zenbevio.renmerel.modules.USPhoneNumberModule;
import com.zenbevio.renmerel.modules.USPrefetchModule;
import com.zenbevio.renmerel.pushnotification.PushNotificationManager;
import com.zenbevio.renmerel.views.switchview.SwitchView;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import vendorserver.VendorServer;

/**
 * Plays a Unity game that uses the social SDK: the game's activity and its C# calls on
 * UnityWrapper, and the SDK's JavaScript, whose calls go to the native modules that React Native
 * created. The vendor's server is the stand-in in stubs/. Prints what the game, JavaScript
 * (lines "JS <-") and the server (lines "SERVER <-") get.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    /**
     * UnityPlayer messages before this index have already been printed. It is static because
     * flushUnity is static and is handed to GameHost as a method reference.
     */
    private static int unitySeen = 0;
    private GameActivity activity;
    private VendorServer server;
    /**
     * The same UnityWrapper instance is used throughout, so settings given before initialize carry
     * over into it.
     */
    private final UnityWrapper sdk = UnityWrapper.getInstance();

    @Test
    public void run() throws Exception {
        // Passes flushUnity to GameHost as its step hook, so pending Unity messages can be printed
        // while GameHost's helpers run.
        GameHost.onStep = UnityGameExample::flushUnity;
        int port;
        // Port 0 lets the OS pick a free port. The socket is closed at once so VendorServer can
        // bind that port later, after the first manifest download has already failed.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String base = "http://manifest.vendor.example:" + port;
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        activity = game.get();

        section("Settings given before initialize, and a stored player session");
        // The second theme is not valid JSON. The initial props printed below show which theme was
        // kept.
        sdk.setColorTheme("{\"primary\":\"#2e7d32\",\"text\":{\"color\":\"#ffffff\"}}");
        sdk.setColorTheme("not json");
        // "vip" is added twice and then removed once. The userTags prop shows the result.
        sdk.addTags("[\"vip\",\"beta\",\"vip\"]");
        sdk.removeTags("[\"vip\"]");
        sdk.enableEntryPointUpdatesWithImageSize(64);
        sdk.setManifestServer(base + "/manifest.json");
        // Stores a session row in React Native's AsyncStorage table. The manifest request's
        // Authorization header, printed below, shows whether its access_token is picked up.
        ContentValues session = new ContentValues();
        session.put("key", "US:SESSION:2");
        session.put("value", "{\"access_token\":\"player-token\"}");
        ReactDatabaseSupplier.getInstance(activity.getApplicationContext()).get().insert("catalystLocalStorage", null, session);
        print("getEntryPointState() before initialize: " + sdk.getEntryPointState());

        section("Initialize while the vendor's server is not up yet; the entry point is clicked meanwhile");
        // The third argument carries the push options. The next line reads them back from
        // PushNotificationManager.
        sdk.initialize("client-1", "SocialListener", "{\"backend\":\"fcm\",\"senderId\":\"1234\"}");
        print("push options: sender " + PushNotificationManager.getInstance().getOptions().getSenderId()
                + ", backend " + PushNotificationManager.getInstance().getOptions().getBackend());
        // Clicked before the SDK is ready, so a dialog is shown. It is kept as noConnection to
        // watch it close.
        sdk.entryPointClicked("https://img.example/entry.png");
        Dialog noConnection = showDialog();
        // Waits until the failed manifest download has put the scheduler into its wait before the
        // retry.
        waitFor("the wait before the manifest retry", BackoffScheduler.getInstance()::isBackingOff);
        print("the manifest download failed; the SDK waits before retrying");
        // A second click during the wait. Its dialog is kept as loading, and is later checked to
        // see whether initialization closes it.
        sdk.entryPointClicked("https://img.example/entry.png");
        Dialog loading = showDialog();
        // Only now is the reserved port served, so the retry can succeed.
        server = VendorServer.start(port);
        waitFor("the manifest download to close the no-connection dialog", () -> !noConnection.isShowing());
        print("no-connection dialog closed by the connectivity broadcast");
        waitFor("the React context", () -> context(activity) != null);
        ReactRootView root = rootView(activity);
        print("root view attached for module " + root.getJSModuleName() + ", bundle " + root.getReactInstanceManager().getJSBundleFile());
        // The props handed to the root view when JavaScript starts, taken from the settings given
        // before initialize.
        Bundle props = root.getAppProperties();
        print("initial props: clientID=" + props.getString("clientID") + ", sdk_version=" + props.getString("sdk_version")
                + ", colorTheme=" + props.getBundle("colorTheme") + ", userTags=" + java.util.Arrays.toString(props.getCharSequenceArray("userTags"))
                + ", entryPointSettings=" + props.getBundle("entryPointSettings") + ", bundle id=" + props.getBundle("bundle_details").getString("id"));
        // The server records every request. Only the manifest requests are inspected for the
        // headers the SDK sent.
        for (VendorServer.Request request : server.getRequests()) {
            if (request.path.startsWith("/manifest")) {
                print("manifest request headers: Authorization=" + request.header("Authorization") + ", x-client-id=" + request.header("x-client-id")
                        + ", x-platform=" + request.header("x-platform"));
            }
        }
        print("JavaScript calls onInitialized (queued events are replayed first):");
        // Called directly, as JavaScript would, to finish initialization. Unity must then receive
        // RenmeRelInitialized.
        module(activity, USDelegateModule.class).onInitialized();
        waitFor("Unity message RenmeRelInitialized", () -> unityMessage("RenmeRelInitialized") != null);
        print("loading dialog showing: " + loading.isShowing());
        print("isReady=" + sdk.isReady() + ", isSupported=" + sdk.isSupported());

        section("Entry point, notifications and state");
        sdk.entryPointClicked("https://img.example/entry.png");
        sdk.hideNotifications();
        sdk.showNotifications();
        sdk.disableEntryPointUpdates();
        sdk.enableEntryPointUpdatesWithImageSize(128);
        // The state map is built and passed in as JavaScript would send it. getEntryPointState
        // then shows what Unity's side stores.
        WritableMap state = Arguments.createMap();
        state.putString("imageURL", "https://img.example/badge.png");
        state.putInt("notificationCount", 3);
        module(activity, USDelegateModule.class).updateEntryPointState(state);
        waitFor("Unity message RenmeRelUpdateEntryPointState", () -> unityMessage("RenmeRelUpdateEntryPointState") != null);
        print("getEntryPointState() = " + sdk.getEntryPointState());

        section("Sessions and tags");
        sdk.startSession();
        sdk.endSession("{\"score\":10}");
        sdk.addTags("[\"whale\"]");
        sdk.removeTags("[\"beta\"]");
        // "oops" is not a JSON array of tags.
        sdk.addTags("oops");
        // props is the bundle read at start-up. Printing it again shows whether later tag calls
        // change that same bundle.
        print("userTags prop: " + java.util.Arrays.toString(props.getCharSequenceArray("userTags")));

        section("Messages between the game and JavaScript, selfie mode, pausing");
        callUnityWrapper("unityMessageReceived", "PlayerLevel", "{\"level\":7}");
        module(activity, USDelegateModule.class).unitySendMessage("RenmeRelCustomMessage", "hello game");
        // The lambda is cast so that it has the UnityWrapper.OnPauseCallback type the call
        // expects.
        callUnityWrapper("setPauseCallback", (UnityWrapper.OnPauseCallback) paused -> print("pause callback: paused=" + paused));
        module(activity, USDelegateModule.class).gameShouldPause();
        module(activity, USDelegateModule.class).gameShouldResume();
        // Gives the posted pause and resume work 100 ms to run before the engine's state is read.
        idle(Duration.ofMillis(100));
        print("engine paused: " + player(activity).isPaused());
        // While selfie mode is open, gameShouldPause is expected to have no effect. The
        // "selfieModeClosed" message ends that state, so the next pause applies.
        module(activity, USDelegateModule.class).unitySendMessage("RenmeRelOpenSelfieMode", "");
        module(activity, USDelegateModule.class).gameShouldPause();
        print("(gameShouldPause while selfie mode is open is ignored)");
        callUnityWrapper("unityMessageReceived", "selfieModeClosed", "");
        module(activity, USDelegateModule.class).gameShouldPause();
        WritableMap challenge = Arguments.createMap();
        challenge.putString("id", "c-1");
        WritableMap metadata = Arguments.createMap();
        metadata.putInt("stake", 5);
        module(activity, USDelegateModule.class).challengeStarted(challenge, metadata);
        module(activity, USDelegateModule.class).rewardClaimed(metadata);
        flushUnity();
        // Takes window focus from the activity's decor view. The print shows whether the engine
        // view's focus follows.
        activity.getWindow().getDecorView().dispatchWindowFocusChanged(false);
        idle(Duration.ZERO);
        print("engine window focus after the root view lost focus: " + player(activity).hasWindowFocus());

        section("Push notifications and links from the host app");
        // Push token, notification and link are sent through the event bridge from the host app's
        // side.
        ReactEventBridge.getInstance().sendPushToken("push-token-1");
        Bundle notification = new Bundle();
        notification.putString("title", "Your friend beat your score");
        ReactEventBridge.getInstance().sendPushNotification(notification);
        ReactEventBridge.getInstance().openUrl("renmerel://challenge/c-1");

        jsModules(base);

        section("The activity's pause, resume and re-creation");
        // Kept so that its attachment and React lifecycle state can be printed after pause and
        // resume.
        ReactRootView attached = rootView(activity);
        game.pause();
        print("after pause: React " + attached.getReactInstanceManager().getLifecycleState() + ", root view attached " + (attached.getParent() != null));
        game.resume();
        print("after resume: React " + attached.getReactInstanceManager().getLifecycleState() + ", root view attached " + (attached.getParent() != null));
        // recreate() destroys the activity and builds a new one, so the activity field must be
        // refreshed. The root view is then looked up in the new activity.
        game.recreate();
        activity = game.get();
        waitFor("the root view in the new activity", () -> rootView(activity) != null);
        print("after re-creation: root view in the new activity, React " + rootView(activity).getReactInstanceManager().getLifecycleState()
                + " with the new activity " + (rootView(activity).getReactInstanceManager().getHostActivity() == activity));

        section("JavaScript's deinitialize, reload and recover; module exceptions");
        // Called with an empty manifest map.
        module(activity, USBridgeModule.class).reloadWithManifest(Arguments.createMap());
        USBridgeModule bridge = module(activity, USBridgeModule.class);
        bridge.deinitialize();
        idle(Duration.ZERO);
        print("after deinitialize: isReady=" + sdk.isReady());
        // Clicked after deinitialize; the dialog it shows is printed.
        sdk.entryPointClicked("https://img.example/entry.png");
        showDialog();
        bridge.reload();
        waitFor("the reloaded React context", () -> context(activity) != null);
        // root is from the first start, so a different manager means reload built a new React
        // instance.
        print("after reload: isReady=" + sdk.isReady() + ", a new React instance " + (rootView(activity).getReactInstanceManager() != root.getReactInstanceManager()));
        File cachedManifest = new File(activity.getCacheDir(), "renmerel/current/cached_manifest.json");
        // Three module exceptions in a row. Idling 2999 ms and then 1 ms more shows whether the
        // context is rebuilt before the 3 s mark or only at it. crashed is kept so the wait can
        // tell the new context from the failed one.
        for (int crash = 1; crash <= 3; crash++) {
            ReactContext crashed = context(activity);
            crashed.handleException(new RuntimeException("module failure " + crash));
            idle(Duration.ofMillis(2999));
            boolean early = context(activity) != crashed;
            idle(Duration.ofMillis(1));
            waitFor("the recovered React context", () -> context(activity) != null && context(activity) != crashed);
            print("exception " + crash + ": rebuilt before 3 s " + early + ", at 3 s true");
        }
        // The manifest cached under the cache directory's renmerel/current folder is checked
        // before and after the fourth recovery.
        print("cached manifest present: " + cachedManifest.exists());
        module(activity, USBridgeModule.class).recover();
        idle(Duration.ZERO);
        print("fourth recovery: isReady=" + sdk.isReady() + ", cached manifest present: " + cachedManifest.exists());
        sdk.entryPointClicked("https://img.example/entry.png");
        showDialog();

        otherStarts(base);
        // Stops the server after the direct starts, which still use it.
        server.stop();
    }

    /** The calls that the SDK's JavaScript makes on each native module. */
    private void jsModules(String base) throws Exception {
        section("USAnalytics");
        USAnalyticsModule analytics = module(activity, USAnalyticsModule.class);
        // The retry interval is set before any event, so it applies to the tracks below.
        analytics.setRetryInterval(5);
        analytics.alias("player-42");
        WritableMap levelUp = Arguments.createMap();
        levelUp.putInt("level", 3);
        analytics.track("level_up", levelUp);
        // Tracked with null properties.
        analytics.track("store_opened", null);
        WritableMap screen = Arguments.createMap();
        screen.putString("screen", "home");
        analytics.updateAutomaticProperties(screen);
        WritableMap profile = Arguments.createMap();
        profile.putString("name", "player-1");
        analytics.setProfile(profile);

        section("USGameServicesManager");
        USGameServicesManager services = module(activity, USGameServicesManager.class);
        services.init("services-key", callback("init"));
        WritableMap login = Arguments.createMap();
        login.putString("userID", "player-42");
        login.putString("accessToken", "services-token");
        services.setLogin(login);
        // The same map is changed and sent again, so the second setLogin carries userID,
        // accessToken and callbackId 7.
        login.putInt("callbackId", 7);
        services.setLogin(login);
        WritableMap score = Arguments.createMap();
        score.putDouble("score", 10);
        // Sent before begin. The label records that it is expected to be dropped.
        services.sendEvent(score, callback("sendEvent without a session (dropped)"));
        services.begin(callback("begin"));
        services.sendEvent(score, callback("sendEvent"));
        services.begin(callback("begin while one is open"));
        services.end(callback("end"));
        services.activateTag("daily", callback("activateTag"));
        services.deactivateTag("daily", callback("deactivateTag"));
        services.setFriends(Arguments.createArray());
        services.cleanup(callback("cleanup"));
        // Analytics posts arrive asynchronously, so the test polls the POST bodies the server has
        // recorded until all four markers appear.
        waitFor("the analytics events at the server named by the manifest", () -> {
            String all = postedBodies();
            return all.contains("level_up") && all.contains("store_opened") && all.contains("player-42") && all.contains("score");
        });
        print("the analytics server got level_up, store_opened, the alias, the profile and the game services event");

        section("USHelperUtils");
        module(activity, USHelperUtilsModule.class).collectDeviceInfo(callback("collectDeviceInfo"));
        module(activity, USHelperUtilsModule.class).sniffBuildEnvironment(promise("sniffBuildEnvironment"));

        section("USNetworkHelpers");
        String downloads = new File(activity.getCacheDir(), "downloads").getPath();
        // One existing file and one missing file. The directory listing shows which was written;
        // Arrays.toString prints "null" if the directory does not exist.
        module(activity, USNetworkHelpersModule.class).downloadRemoteFile(base + "/bundle/assets/logo.txt", downloads, promise("downloadRemoteFile"));
        module(activity, USNetworkHelpersModule.class).downloadRemoteFile(base + "/bundle/absent.png", downloads, promise("downloadRemoteFile of a missing file"));
        print("files in " + downloads + ": " + java.util.Arrays.toString(new File(downloads).list()));

        section("USPhoneNumber");
        USPhoneNumberModule phone = module(activity, USPhoneNumberModule.class);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country, then the network country, is cleared between calls. This shows the
        // order of sources: SIM, then network, then locale.
        shadowOf(telephony).setNetworkCountryIso("fr");
        shadowOf(telephony).setSimCountryIso("fi");
        phone.getCountryCode(callback("getCountryCode (SIM)"));
        shadowOf(telephony).setSimCountryIso("");
        phone.getCountryCode(callback("getCountryCode (network)"));
        shadowOf(telephony).setNetworkCountryIso("");
        phone.getCountryCode(callback("getCountryCode (locale)"));
        phone.getMetadata(callback("getMetadata"));
        phone.getPhoneNumberInfo(Arguments.createMap(), callback("getPhoneNumberInfo"));

        section("USPrefetch");
        String prefetchDir = new File(activity.getCacheDir(), "prefetch").getPath();
        // A one-slot holder that the promise fills with its printed line. waitFor can then poll it
        // for non-null.
        final Object[] done = new Object[1];
        module(activity, USPrefetchModule.class).downloadBundle(prefetchOptions(base + "/manifest.json", prefetchDir), promise("downloadBundle", done));
        waitFor("downloadBundle", () -> done[0] != null);
        print("downloaded into new/: " + java.util.Arrays.toString(new File(prefetchDir, "new").list()));
        // Reset so the next wait does not pass on the old result.
        done[0] = null;
        module(activity, USPrefetchModule.class).loadBundleAndInstall(prefetchOptions(base + "/manifest.json", prefetchDir), promise("loadBundleAndInstall", done));
        waitFor("loadBundleAndInstall", () -> done[0] != null);
        print("installed into current/: " + java.util.Arrays.toString(new File(prefetchDir, "current").list()));
        done[0] = null;
        // The manifest has no main bundle, so a rejection is expected.
        module(activity, USPrefetchModule.class).downloadBundle(prefetchOptions(base + "/no-main.json", prefetchDir), promise("downloadBundle of a manifest without a main bundle", done));
        waitFor("the rejection", () -> done[0] != null);

        section("USFontLoader");
        final Object[] font = new Object[1];
        // The callback stores its printed line so the wait below ends when it arrives. The
        // typeface lookup afterwards shows whether the family was registered.
        module(activity, USFontLoaderModule.class).loadFontAtURL(base + "/fonts/unity.ttf", args -> font[0] = print("loadFontAtURL callback: " + java.util.Arrays.toString(args)));
        waitFor("the font", () -> font[0] != null);
        print("typeface for family unity: " + ReactFontManager.getInstance().getTypeface("unity", Typeface.NORMAL, activity.getAssets()));
        module(activity, USFontLoaderModule.class).loadFontAtURL("not a url", callback("loadFontAtURL of a malformed URL"));
        font[0] = null;
        module(activity, USFontLoaderModule.class).loadFontAtURL(base + "/fonts/absent.ttf", args -> font[0] = print("loadFontAtURL of a missing font: " + java.util.Arrays.toString(args)));
        waitFor("the font error", () -> font[0] != null);

        section("USAndroidSwitch");
        // resolveViewManager is not typed for this view, hence the unchecked assignment.
        @SuppressWarnings("unchecked")
        ViewManager<SwitchView> switches = module(activity, UIManagerModule.class).resolveViewManager("USAndroidSwitch");
        // A themed context for creating the switch outside a React render, based on the React
        // application context.
        ThemedReactContext themed = new ThemedReactContext(context(activity).getNativeModule(UIManagerModule.class).getReactApplicationContext(), activity);
        SwitchView view = switches.createView(themed);
        // Gives the view an id, the tag that events from it are sent with.
        view.setId(12);
        WritableMap switchProps = Arguments.createMap();
        switchProps.putBoolean("enabled", false);
        switchProps.putBoolean("on", true);
        // The JavaScript call count before the update, so the printed difference counts the events
        // sent by setting props.
        int calls = ReactContext.JS_CALLS.size();
        switches.updateProperties(view, switchProps);
        print("props applied: enabled=" + view.isEnabled() + ", checked=" + view.isChecked() + ", events sent: " + (ReactContext.JS_CALLS.size() - calls));
        switchProps = Arguments.createMap();
        // A null value for "enabled" is passed in a second update.
        switchProps.putNull("enabled");
        switches.updateProperties(view, switchProps);
        print("the user toggles it:");
        view.performClick();
        LayoutShadowNode node = switches.createShadowNodeInstance();
        node.setThemedContext(themed);
        // Yoga treats NaN as an undefined size, so the node measures the switch with no width or
        // height constraint.
        node.calculateLayout(Float.NaN, Float.NaN);
        print("shadow node measures the switch: " + node.getLayoutWidth() + " x " + node.getLayoutHeight());
    }

    /** Later starts of the SDK by a game that calls RenmeRel directly. */
    private void otherStarts(String base) {
        section("Manifest server allow-list");
        // Built directly, without UnityWrapper, to read and set the manifest server.
        RenmeRel renmeRel = RenmeRel.createInstance(activity);
        print("default: " + renmeRel.getManifestServer());
        // Each set is followed by a read, so the output shows whether the URL was accepted. A
        // refused URL leaves the previous value.
        renmeRel.setManifestServer("https://cdn.vendor.example/manifest.json");
        print("allowed host: " + renmeRel.getManifestServer());
        renmeRel.setManifestServer("https://othervendor.example/manifest.json");
        print("other host refused: " + renmeRel.getManifestServer());
        renmeRel.setManifestServer("not a url");
        print("malformed URL refused: " + renmeRel.getManifestServer());

        section("Second start (a new download), third start (the cached manifest, then a refresh)");
        // The second start downloads a new manifest. The third uses the cached manifest and later
        // gets a refresh, signalled by the JavaScript event USBundleRefreshed.
        start(base + "/manifest.json");
        start(base + "/manifest.json");
        waitFor("the refreshed bundle", () -> jsEvent("USBundleRefreshed") != null);

        section("Starts that report not supported");
        // Three manifests that are expected to end in initialized(false).
        start(base + "/disabled.json");
        start(base + "/no-main.json");
        start(base + "/missing-file.json");

        section("The bucket host gets no Authorization header");
        // Same server and port, under a host name starting with "bucket.". Requests are matched by
        // their Host header to print the Authorization each one carried.
        start("http://bucket.storage.example:" + server.getPort() + "/manifest.json");
        for (VendorServer.Request request : server.getRequests()) {
            if (request.header("Host").startsWith("bucket.") && request.path.equals("/manifest.json")) {
                print("manifest request to " + request.header("Host") + ": Authorization=" + request.header("Authorization"));
            }
        }
    }

    /**
     * Starts a fresh instance and waits until the listener reports or the instance is ready,
     * whichever comes first. result stays null if the listener was never called, which selects the
     * "React Native started" line.
     */
    private void start(String manifestServer) {
        final Boolean[] result = new Boolean[1];
        RenmeRel renmeRel = RenmeRel.createInstance(activity);
        renmeRel.setListener(new RenmeRel.Listener() {
            @Override
            public void initialized(boolean isSupported) {
                result[0] = isSupported;
            }
        });
        renmeRel.setManifestServer(manifestServer);
        print("start with " + manifestServer);
        renmeRel.initialize(activity, "client-1", null);
        waitFor("the start with " + manifestServer, () -> result[0] != null || renmeRel.isReady());
        print(result[0] != null ? "initialized(" + result[0] + "), isSupported=" + renmeRel.isSupported()
                : "React Native started, isSupported=" + renmeRel.isSupported());
    }

    /**
     * Options for the prefetch module: one manifest retry, and an extra header to send with the
     * requests.
     */
    private static WritableMap prefetchOptions(String manifestUrl, String directory) {
        WritableMap options = Arguments.createMap();
        options.putString("manifestURL", manifestUrl);
        options.putString("directory", directory);
        options.putInt("manifestRetries", 1);
        WritableMap headers = Arguments.createMap();
        headers.putString("x-prefetch", "1");
        options.putMap("headers", headers);
        return options;
    }

    private String postedBodies() {
        StringBuilder all = new StringBuilder();
        // Holds the list's monitor while iterating. The waitFor above polls this while the server
        // may still be recording requests.
        synchronized (server.getRequests()) {
            for (VendorServer.Request request : server.getRequests()) {
                if (request.method.equals("POST")) {
                    all.append(request.body);
                }
            }
        }
        return all.toString();
    }

    private static Callback callback(String name) {
        // deepToString also prints nested arrays inside the arguments.
        return args -> print(name + " callback: " + java.util.Arrays.deepToString(args));
    }

    private static Promise promise(String name) {
        return promise(name, new Object[1]);
    }

    /**
     * Each outcome stores its printed line in result[0], so a waiter can poll for non-null. Either
     * reject form counts as done.
     */
    private static Promise promise(final String name, final Object[] result) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                result[0] = print(name + " resolved: " + value);
            }

            @Override
            public void reject(String code, String message) {
                result[0] = print(name + " rejected: " + code + ", " + message);
            }

            @Override
            public void reject(Throwable reason) {
                result[0] = print(name + " rejected: " + reason);
            }
        };
    }

    /**
     * Prints the latest dialog shown. The title is read only when it is an AlertDialog; otherwise
     * "" is printed.
     */
    private static Dialog showDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getTitle()) : "";
        print("dialog shown: " + dialog.getClass().getSimpleName() + " \"" + title + "\" showing=" + dialog.isShowing());
        return dialog;
    }

    private static void flushUnity() {
        // Prints each message from unitySeen onward once, as object.method(argument), and advances
        // the index past it.
        while (unitySeen < UnityPlayer.messages.size()) {
            String[] message = UnityPlayer.messages.get(unitySeen++);
            System.out.println("UNITY <- " + message[0] + "." + message[1] + "(" + message[2] + ")");
        }
    }

    private static void section(String title) {
        // Flushes first so that Unity lines from the previous step appear before the new header.
        flushUnity();
        System.out.println();
        System.out.println("== " + title);
    }

    private static String print(String line) {
        // Returns the line so callers can store it as a non-null marker for completion.
        flushUnity();
        System.out.println(line);
        return line;
    }
}
