/*
 * Robolectric tests that drive the SDK the way a Unity game does, through the UnityWrapper
 * singleton, and check what reaches React Native JavaScript, the Unity player and the root view.
 * The first @Before does the single start: it stores a session token, makes settings before
 * initialize, points the SDK at the local server, and waits for the React context and for the
 * RenmeRelInitialized Unity message. It then snapshots the root view's props. The tests call
 * UnityWrapper, USDelegateModule or ReactEventBridge, then read back the recorded JS calls and
 * Unity messages, the player's pause and focus state, and React Native's lifecycle, through
 * GameHost helpers.
 */
package com.zenbevio.renmerel;

import static com.zenbevio.renmerel.GameHost.*;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.os.Bundle;

import com.facebook.react.ReactRootView;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.unity3d.player.UnityPlayer;
import com.zenbevio.renmerel.modules.USDelegateModule;
import com.zenbevio.renmerel.pushnotification.PushNotificationManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import vendorserver.VendorServer;

/**
 * The SDK as a Unity game starts it through UnityWrapper. It keeps its state in statics, as in
 * one app process, so the tests share one start; each sets up the state it needs, in any order.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityWrapperTest {
    /**
     * A non-null game marks the start as done, so later test instances skip it.
     */
    private static ActivityController<GameActivity> game;
    private static VendorServer server;
    private static GameActivity activity;
    // The root view's props as they were at start; tests change the live ones.
    private static Bundle startProps;
    /**
     * Fetched again by each test instance, while only the first one is used for initialize. Later
     * tests see the started state only because getInstance gives the same object each time.
     */
    private final UnityWrapper sdk = UnityWrapper.getInstance();

    @Before
    public void startOnce() throws Exception {
        // Later tests reuse the running server, the activity and the started SDK.
        if (game != null) {
            return;
        }
        server = VendorServer.start();
        game = Robolectric.buildActivity(GameActivity.class).setup();
        activity = game.get();
        ContentValues row = new ContentValues();
        row.put("key", "US:SESSION:2");
        row.put("value", "{\"access_token\":\"player-token\"}");
        ReactDatabaseSupplier.getInstance(activity.getApplicationContext()).get().insert("catalystLocalStorage", null, row);
        // These settings come before initialize. One test finds them in the root view's props, and
        // another finds them among the first JS events.
        sdk.setColorTheme("{\"primary\":\"#111111\"}");
        sdk.addTags("[\"vip\"]");
        sdk.enableEntryPointUpdatesWithImageSize(64);
        sdk.setManifestServer("http://manifest.vendor.example:" + server.getPort() + "/manifest.json");
        // The third argument is push options as JSON, and its senderId 1234 is what
        // PushNotificationManager reports afterwards.
        sdk.initialize("client-1", "Listener", "{\"backend\":\"fcm\",\"senderId\":\"1234\"}");
        waitFor("the React context", () -> context(activity) != null);
        // The test calls the delegate module's onInitialized itself once the context exists, and
        // only then waits for the Unity message.
        module(activity, USDelegateModule.class).onInitialized();
        waitFor("RenmeRelInitialized", () -> unityMessage("RenmeRelInitialized") != null);
        startProps = new Bundle(rootView(activity).getAppProperties());
    }

    /**
     * Turns the first argument recorded for the named JS event, a ReadableMap for these events,
     * into a HashMap.
     */
    private static Map<String, Object> jsData(String event) {
        return ((ReadableMap) jsEvent(event)[0]).toHashMap();
    }

    @Test
    public void initializeReplaysSettingsInstallsTheBundleAndReportsSupported() {
        assertEquals("{\"isSupported\":true}", unityMessage("RenmeRelInitialized"));
        assertEquals("#111111", startProps.getBundle("colorTheme").getString("primary"));
        assertEquals(64, startProps.getBundle("entryPointSettings").getInt("size"));
        // The game's vip tag comes first, then $android.
        assertEquals(Arrays.asList("vip", "$android"), Arrays.asList(startProps.getCharSequenceArray("userTags")));
        assertTrue(new File(activity.getCacheDir(), "renmerel/current/main.js").isFile());
        VendorServer.Request manifest = server.getRequests().get(0);
        assertEquals("/manifest.json", manifest.path);
        // The manifest host gets the stored token as a Bearer header and the client id, unlike the
        // bucket host in the direct-start tests.
        assertEquals("Bearer player-token", manifest.header("Authorization"));
        assertEquals("client-1", manifest.header("x-client-id"));
        assertEquals("1234", PushNotificationManager.getInstance().getOptions().getSenderId());
        assertTrue(sdk.isReady());
        assertTrue(sdk.isSupported());
    }

    @Test
    public void eventsRaisedBeforeTheContextReachJavaScriptInOrder() {
        List<Object> first = new ArrayList<>();
        // Index 2 of each recorded JS call holds the event name, and the first four records are
        // the events raised before the context existed.
        for (Object[] call : ReactContext.JS_CALLS.subList(0, 4)) {
            first.add(call[2]);
        }
        assertEquals(Arrays.asList("USUserTagsAdded", "USEntryPointSettingsUpdated", "USUserTagsAdded",
                "USNotificationActorPositionUpdated"), first);

        sdk.hideNotifications();
        // Hiding sends the position event with an empty map, and showing sends a top of 0.0.
        assertTrue(jsData("USNotificationActorPositionUpdated").isEmpty());
        sdk.showNotifications();
        assertEquals(0.0, jsData("USNotificationActorPositionUpdated").get("top"));
        sdk.disableEntryPointUpdates();
        // Disabling sends an empty settings map, and enabling again sends the new size.
        assertTrue(jsData("USEntryPointSettingsUpdated").isEmpty());
        sdk.enableEntryPointUpdatesWithImageSize(32);
        assertEquals(32, jsData("USEntryPointSettingsUpdated").get("size"));
    }

    @Test
    public void entryPointClicksAndStateFromJavaScript() {
        sdk.entryPointClicked("https://img.example/a.png");
        assertEquals("https://img.example/a.png", jsData("USEntryPointClicked").get("url"));

        WritableMap state = Arguments.createMap();
        state.putInt("notificationCount", 3);
        // State from JavaScript is sent to Unity as JSON and also kept, so getEntryPointState
        // returns the same text.
        module(activity, USDelegateModule.class).updateEntryPointState(state);
        assertEquals("{\"notificationCount\":3}", unityMessage("RenmeRelUpdateEntryPointState"));
        assertEquals("{\"notificationCount\":3}", sdk.getEntryPointState());
    }

    @Test
    public void sessionsAndTags() {
        sdk.startSession();
        // startSession's event carries no data argument.
        assertNull(jsEvent("USSessionStart")[0]);
        sdk.endSession("{\"score\":10}");
        assertEquals(10, jsData("USSessionEnd").get("score"));

        // Each tag kept once, in the order first added.
        sdk.addTags("[\"whale\",\"$android\"]");
        // The event carries the tags as given, $android included even though it is already stored.
        assertEquals(Arrays.asList("whale", "$android"), ((ReadableArray) jsEvent("USUserTagsAdded")[0]).toArrayList());
        sdk.removeTags("[\"vip\",\"x\"]");
        // The removal event lists both tags, even x, which was never added.
        assertEquals(Arrays.asList("vip", "x"), ((ReadableArray) jsEvent("USUserTagsRemoved")[0]).toArrayList());
        // The stored list goes from vip, $android to vip, $android, whale, then loses vip, giving
        // $android, whale; the unknown x changes nothing.
        assertEquals(Arrays.asList("$android", "whale"), Arrays.asList(rootView(activity).getAppProperties().getCharSequenceArray("userTags")));
    }

    @Test
    public void invalidJsonFromTheGameChangesNothing() {
        int calls = ReactContext.JS_CALLS.size();
        sdk.setColorTheme("not json");
        sdk.addTags("not json");
        // removeTags needs a JSON array, so an object is rejected like the malformed strings.
        sdk.removeTags("{}");
        sdk.endSession("[");
        // None of the four bad inputs leads to any JS call.
        assertEquals(calls, ReactContext.JS_CALLS.size());
        assertEquals("#111111", rootView(activity).getAppProperties().getBundle("colorTheme").getString("primary"));
    }

    @Test
    public void messagesBetweenTheGameAndJavaScript() throws Exception {
        callUnityWrapper("unityMessageReceived", "PlayerLevel", "7");
        assertEquals("PlayerLevel", jsData("USUnityMessageReceived").get("methodName"));
        assertEquals("7", jsData("USUnityMessageReceived").get("data"));
        // A message from JavaScript reaches Unity under its own method name, with its data
        // unchanged.
        module(activity, USDelegateModule.class).unitySendMessage("RenmeRelCustom", "hello");
        assertEquals("hello", unityMessage("RenmeRelCustom"));
    }

    @Test
    public void selfieModeHoldsOffPauseRequests() throws Exception {
        USDelegateModule delegate = module(activity, USDelegateModule.class);
        delegate.gameShouldResume(); // the engine running, whatever an earlier test left
        idle(Duration.ofMillis(100));
        // Marks where this test's messages start in the shared Unity log.
        int sent = UnityPlayer.messages.size();
        delegate.unitySendMessage("RenmeRelOpenSelfieMode", "");
        delegate.gameShouldPause();
        delegate.gameShouldResume();
        callUnityWrapper("unityMessageReceived", "selfieModeClosed", "");
        delegate.gameShouldPause();
        List<String> methods = new ArrayList<>();
        for (String[] message : UnityPlayer.messages.subList(sent, UnityPlayer.messages.size())) {
            methods.add(message[1]);
        }
        // While selfie mode is open, the pause and resume requests send nothing; after it closes,
        // the pause goes through.
        assertEquals(Arrays.asList("RenmeRelOpenSelfieMode", "RenmeRelGameShouldPause"), methods);

        // Opened while paused, the engine runs, and closing it pauses the engine again.
        callUnityWrapper("pauseEngine", true);
        // Idling 100 ms between steps leaves time for delayed engine changes, since a resume takes
        // effect 100 ms later.
        idle(Duration.ofMillis(100));
        delegate.unitySendMessage("RenmeRelOpenSelfieMode", "");
        idle(Duration.ofMillis(100));
        assertFalse(player(activity).isPaused());
        callUnityWrapper("unityMessageReceived", "selfieModeClosed", "");
        idle(Duration.ofMillis(100));
        assertTrue(player(activity).isPaused());
    }

    @Test
    public void resumeRequestReachesTheEngine100msLater() throws Exception {
        List<Boolean> callbacks = new ArrayList<>();
        callUnityWrapper("setPauseCallback", (UnityWrapper.OnPauseCallback) callbacks::add);
        player(activity).pause();
        int sent = UnityPlayer.messages.size();
        module(activity, USDelegateModule.class).gameShouldResume();
        // The pause callback hears false at once, and the message goes at once to the Listener
        // object given to initialize, with empty data.
        assertEquals(Arrays.asList(false), callbacks);
        assertArrayEquals(new String[]{"Listener", "RenmeRelGameShouldResume", ""}, UnityPlayer.messages.get(sent));
        // At 99 ms the engine is still paused; one more millisecond, reaching 100, resumes it.
        idle(Duration.ofMillis(99));
        assertTrue(player(activity).isPaused());
        idle(Duration.ofMillis(1));
        assertFalse(player(activity).isPaused());
    }

    @Test
    public void windowFocusOfTheRootViewReachesTheEngine() throws Exception {
        // Each focus change on the decor view reaches the Unity player once idle has run the
        // queued work.
        activity.getWindow().getDecorView().dispatchWindowFocusChanged(false);
        idle(Duration.ZERO);
        assertFalse(player(activity).hasWindowFocus());
        activity.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        idle(Duration.ZERO);
        assertTrue(player(activity).hasWindowFocus());
    }

    @Test
    public void activityPauseAndResumeReachReactNative() {
        ReactRootView root = rootView(activity);
        ReactInstanceManager manager = root.getReactInstanceManager();
        game.pause();
        assertEquals(LifecycleState.BEFORE_RESUME, manager.getLifecycleState());
        // Pausing detaches the root view from its parent, and resuming puts the same instance
        // back.
        assertNull(root.getParent());
        game.resume();
        assertEquals(LifecycleState.RESUMED, manager.getLifecycleState());
        assertSame(root, rootView(activity));
    }

    @Test
    public void pushTokensNotificationsAndLinksReachJavaScript() {
        ReactEventBridge.getInstance().sendPushToken("push-1");
        // The token is sent as a plain string, not a map, so it is read straight from the first
        // argument.
        assertEquals("push-1", jsEvent("USAndroidRefreshedPushNotificationToken")[0]);
        Bundle notification = new Bundle();
        notification.putString("title", "hi");
        ReactEventBridge.getInstance().sendPushNotification(notification);
        assertEquals("hi", jsData("USAndroidReceivedPushNotification").get("title"));
        ReactEventBridge.getInstance().openUrl("renmerel://x");
        assertEquals("renmerel://x", jsData("USOpenURL").get("url"));
    }
}
