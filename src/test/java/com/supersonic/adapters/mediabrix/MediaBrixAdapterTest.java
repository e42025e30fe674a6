/*
 * Robolectric tests of MediaBrixAdapter against MediabrixAPI, whose calls list records the SDK
 * calls made. A Listener records every interstitial and rewarded video callback as a short string
 * in heard. Each test builds settings, creates the adapter with start and then drives the main
 * looper: idle runs queued tasks, and timeout advances the clock by the adapter's load timeout.
 * Assertions compare heard and sdk.calls with the expected sequence.
 */
package com.supersonic.adapters.mediabrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.mediabrix.android.api.MediabrixAPI;
import com.supersonic.mediationsdk.AbstractAdapter;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.model.ProviderSettings;
import com.supersonic.mediationsdk.model.ProviderSettingsHolder;
import com.supersonic.mediationsdk.model.RewardedVideoConfigurations;
import com.supersonic.mediationsdk.sdk.InterstitialManagerListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoManagerListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaBrixAdapterTest {
    /**
     * Callback log in arrival order; "is" entries are interstitial and "rv" entries rewarded
     * video.
     */
    private final List<String> heard = new ArrayList<>();
    private final MediabrixAPI sdk = MediabrixAPI.getInstance();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Placement home = new Placement("Home", "coins", 10);

    @Test
    public void invalidConfigIsReportedAndValidConfigStartsTheSdk() throws Exception {
        // An empty zone makes the settings invalid for both ad types.
        MediaBrixAdapter adapter = start(settings("zone", ""));
        adapter.initInterstitial(activity, "", null);
        adapter.initRewardedVideo(activity, "", null);
        // Invalid settings must be reported at once, as error code 1 for interstitial and as
        // unavailable for rewarded video, and the SDK must never be called.
        assertEquals(Arrays.asList("isInitFailed 1", "rv false"), heard);
        assertTrue(sdk.calls.isEmpty());

        heard.clear();
        start(settings()).initInterstitial(activity, "", null);
        // A valid init must report success only after the looper runs.
        idle();
        assertEquals(Collections.singletonList("isInitSuccess"), heard);
    }

    @Test
    public void rewardedVideoShowsRewardsAndReloadsUntilTheCap() throws Exception {
        MediaBrixAdapter adapter = start(settings("maxAdsPerSession", "2"));
        adapter.initRewardedVideo(activity, "", null);
        adapter.initInterstitial(activity, "", null);
        timeout();
        assertEquals(Arrays.asList("isInitSuccess", "rv true"), heard);
        // The SDK must see onResume before initialize with base URL and app id, then one rewarded
        // load; initialize appears only once even though both ad types were started.
        assertEquals(Arrays.asList("onResume", "initialize https://ads.vendor.example app-1", "onResume", "load rv"), sdk.calls);
        // Two shows under a cap of two: after the first the video must reload and become available
        // again, and after the second availability must not come back.
        for (String availableAfter : new String[]{"rv true", null}) {
            heard.clear();
            adapter.showRewardedVideo("Home");
            idle();
            List<String> expected = new ArrayList<>(Arrays.asList("rv false", "rvOpened", "rvRewarded Home", "rvClosed"));
            if (availableAfter != null) expected.add(availableAfter);
            assertEquals(expected, heard);
            // After each show, a rewarded load must be the second-to-last SDK call.
            assertEquals("load rv", sdk.calls.get(sdk.calls.size() - 2));
        }
        // The cap of two keeps rewarded video unavailable after the second show.
        assertFalse(adapter.isRewardedVideoAvailable());
    }

    @Test
    public void interstitialLoadsShowsAndCloses() throws Exception {
        MediaBrixAdapter adapter = start(settings());
        adapter.initInterstitial(activity, "", null);
        // Interstitial init is asynchronous, so nothing is heard until the looper runs.
        assertTrue(heard.isEmpty());
        idle();
        adapter.loadInterstitial();
        timeout();
        assertTrue(adapter.isInterstitialReady());
        adapter.showInterstitial("Lobby");
        // Showing must clear readiness at once, before the open and close callbacks are delivered.
        assertFalse(adapter.isInterstitialReady());
        idle();
        assertEquals(Arrays.asList("isInitSuccess", "isReady", "isOpen", "isShowSuccess", "isClose"), heard);
    }

    @Test
    public void pauseAndResumeReachTheSdk() throws Exception {
        MediaBrixAdapter adapter = start(settings());
        adapter.onPause(activity);
        assertTrue(sdk.isPaused());
        adapter.onResume(activity);
        assertFalse(sdk.isPaused());
    }

    @Test
    public void mandatoryFieldsMustBeNonEmptyStringsAndMaxAdsPerSessionAPositiveNumber() throws Exception {
        // Each case gives a key and its value for both ad types, and a third element marks a valid
        // case. Null or empty strings, a number as zone and a non-numeric or zero maxAdsPerSession
        // must be rejected; "3" and an unknown key must be accepted.
        Object[][] cases = {{"appId", null}, {"baseUrl", ""}, {"zone", 7}, {"maxAdsPerSession", "many"}, {"maxAdsPerSession", 0},
                {"maxAdsPerSession", "3", true}, {"maxAdsPerIteration", "any", true}};
        for (Object[] c : cases) {
            heard.clear();
            start(settings((String) c[0], c[1])).initRewardedVideo(activity, "", null);
            // Rejection is reported without the looper running, and a valid rewarded init reports
            // nothing until it runs, so an empty heard means the case was accepted.
            assertEquals(c[0] + "=" + c[1], c.length > 2, heard.isEmpty());
        }
    }

    @Test
    public void initAfterTheSdkStartedIsServedAtOnceAndTheSdkStartsOnce() throws Exception {
        MediaBrixAdapter adapter = start(settings());
        adapter.initInterstitial(activity, "", null);
        idle();
        adapter.initInterstitial(activity, "", null);
        adapter.initRewardedVideo(activity, "", null);
        // Once the SDK is up, interstitial init must succeed without the looper running, while
        // rewarded availability is reported only after it runs.
        assertEquals(Arrays.asList("isInitSuccess", "isInitSuccess"), heard);
        idle();
        assertEquals("rv true", heard.get(2));
        // The SDK must be initialized once across all three inits.
        assertEquals(1, sdk.calls.stream().filter(c -> c.startsWith("initialize")).count());
    }

    @Test
    public void eventsForOtherZonesAndReadyWithoutALoadAreDropped() throws Exception {
        MediaBrixAdapter adapter = start(settings());
        adapter.initInterstitial(activity, "", null);
        idle();
        heard.clear();
        // Loads and shows go straight to the SDK, not through the adapter. Other zones must be
        // ignored, and a load in the interstitial zone must not mark it ready without the
        // adapter's own loadInterstitial.
        for (String zone : new String[]{"", "other", "is"}) {
            sdk.load(activity, zone, new HashMap<>());
        }
        sdk.show(activity, "");
        sdk.show(activity, "other");
        idle();
        assertTrue(heard.isEmpty());
        assertFalse(adapter.isInterstitialReady());
    }

    @Test
    public void unavailableAndUnansweredLoadsAreReportedPerAdType() throws Exception {
        MediaBrixAdapter adapter = start(settings());
        // failNextLoad with true makes the next load of that ad type answer with no ad.
        sdk.failNextLoad("rv", true);
        adapter.initRewardedVideo(activity, "", null);
        adapter.initInterstitial(activity, "", null);
        idle();
        sdk.failNextLoad("is", true);
        adapter.loadInterstitial();
        idle();
        // No ad must give unavailable for rewarded video and load failure code 2 for interstitial.
        assertEquals(Arrays.asList("isInitSuccess", "rv false", "isLoadFailed 2"), heard);

        heard.clear();
        // failNextLoad with false leaves the next load unanswered, so nothing is heard until the
        // load timeout passes; the interstitial then fails with code 3.
        sdk.failNextLoad("rv", false);
        sdk.failNextLoad("is", false);
        adapter.initRewardedVideo(activity, "", null);
        adapter.loadInterstitial();
        idle();
        assertTrue(heard.isEmpty());
        timeout();
        assertEquals(Arrays.asList("rv false", "isLoadFailed 3"), heard);
    }

    // Valid settings for both ad types (RV zone "rv", IS zone "is"), then key/value changes to both.
    private JSONObject[] settings(Object... changes) throws Exception {
        JSONObject[] both = new JSONObject[2];
        for (int i = 0; i < 2; i++) {
            both[i] = new JSONObject().put("appId", "app-1").put("baseUrl", "https://ads.vendor.example").put("zone", i == 0 ? "rv" : "is");
            // JSONObject.put with a null value removes the key, so ("appId", null) tests a missing
            // app id.
            for (int c = 0; c < changes.length; c += 2) both[i].put((String) changes[c], changes[c + 1]);
        }
        return both;
    }

    private MediaBrixAdapter start(JSONObject[] settings) {
        // Provider settings must be registered before startAdapter, with the "rv" zone object
        // first and the "is" zone object second.
        ProviderSettingsHolder.setProviderSettings(new ProviderSettings("MediaBrix", settings[0], settings[1]));
        MediaBrixAdapter adapter = MediaBrixAdapter.startAdapter("MediaBrix", "2.1.1");
        Listener listener = new Listener();
        adapter.setInterstitialListener(listener);
        adapter.setRewardedVideoListener(listener);
        RewardedVideoConfigurations placements = new RewardedVideoConfigurations();
        // Home is the placement that the rewarded callback must receive as the same object.
        placements.addRewardedVideoPlacement(home);
        adapter.setRewardedVideoConfig(placements);
        // Clears calls made during setup, so assertions see only the calls the test body caused.
        sdk.calls.clear();
        return adapter;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void timeout() {
        // Advances the main looper clock by LOAD_TIMEOUT_MS and runs delayed tasks that come due,
        // such as load timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AbstractAdapter.LOAD_TIMEOUT_MS));
    }

    private class Listener implements InterstitialManagerListener, RewardedVideoManagerListener {
        public void onInterstitialInitSuccess(AbstractAdapter a) { heard.add("isInitSuccess"); }
        public void onInterstitialInitFailed(SupersonicError e, AbstractAdapter a) { heard.add("isInitFailed " + e.getErrorCode()); }
        public void onInterstitialReady(AbstractAdapter a) { heard.add("isReady"); }
        public void onInterstitialLoadFailed(SupersonicError e, AbstractAdapter a) { heard.add("isLoadFailed " + e.getErrorCode()); }
        public void onInterstitialOpen(AbstractAdapter a) { heard.add("isOpen"); }
        public void onInterstitialShowSuccess(AbstractAdapter a) { heard.add("isShowSuccess"); }
        public void onInterstitialClose(AbstractAdapter a) { heard.add("isClose"); }
        public void onVideoAvailabilityChanged(boolean available, AbstractAdapter a) { heard.add("rv " + available); }
        public void onRewardedVideoAdOpened(AbstractAdapter a) { heard.add("rvOpened"); }
        public void onRewardedVideoAdRewarded(Placement p, AbstractAdapter a) {
            // The rewarded callback must carry the same Home placement instance that start
            // configured.
            assertSame(home, p);
            heard.add("rvRewarded " + p.getPlacementName());
        }
        public void onRewardedVideoAdClosed(AbstractAdapter a) { heard.add("rvClosed"); }
    }
}
