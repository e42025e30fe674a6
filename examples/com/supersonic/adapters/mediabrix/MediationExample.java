/*
 * Exercises the ad mediation adapter the way the mediation SDK would, and logs every listener
 * event. Each start() installs provider settings and builds an adapter, wiring one Listener for
 * both interstitials and rewarded videos and adding a "Home" placement. The ad SDK singleton
 * records the calls made on it in sdk.calls and answers on the main looper. For that reason most
 * expectations follow settle(), which idles the looper. expect prints and compares the events
 * heard since the previous expect, then clears them, so each expect covers exactly one step. The
 * sections share one SDK and build on each other's state.
 */
package com.supersonic.adapters.mediabrix;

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
import java.util.HashMap;
import java.util.List;

/**
 * Plays the Supersonic mediation SDK for the MediaBrix adapter: it hands the adapter its provider
 * settings and placements, drives it, and prints what its listeners get. The MediaBrix SDK is the
 * stand-in in stubs/, which answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationExample {
    /**
     * This base URL goes into every settings object. The check expects the SDK's initialize call
     * to carry it.
     */
    private static final String URL = "https://ads.vendor.example";
    /**
     * The ordered event log that Listener appends to and expect empties.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * One SDK instance is shared by every adapter the test creates. Its call log is cleared in
     * start() so each case sees only its own calls.
     */
    private final MediabrixAPI sdk = MediabrixAPI.getInstance();
    private Activity activity;

    @Test
    public void playMediationSdk() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("== Invalid configs (IS init and RV init each)");
        // Each row holds appId, zone, maxAdsPerSession, a label, and the field name expected in
        // the error. The rows cover a missing value, an empty string, a non-number and zero.
        Object[][] bad = {{null, "rv-zone", 2, "appId missing", "appId"}, {"app-1", "", 2, "zone empty", "zone (empty)"},
                {"app-1", "rv-zone", "many", "maxAdsPerSession not a number", "maxAdsPerSession"},
                {"app-1", "rv-zone", 0, "maxAdsPerSession 0", "maxAdsPerSession (less than 1)"}};
        for (Object[] b : bad) {
            JSONObject settings = settings((String) b[0], (String) b[1], b[2]);
            // The same invalid settings are used for rewarded video and for interstitial.
            MediaBrixAdapter adapter = start(settings, settings);
            adapter.initInterstitial(activity, "", null);
            adapter.initRewardedVideo(activity, "", null);
            // Invalid settings are expected to fail the interstitial init with an error naming the
            // field. The rewarded video side instead reports only availability false.
            expect(b[3] + " ->", "IS init failed 1: MediaBrix: invalid value for " + b[4], "RV available=false");
            // Validation must reject the config before any call reaches the SDK.
            check(sdk.calls.isEmpty(), "no SDK call for an invalid config");
        }

        System.out.println("== Valid config: RV and IS share one SDK (maxAdsPerSession 2)");
        // The two sides use different zones. A null maxAdsPerSession removes the key, because
        // org.json's put with null removes the mapping, so the interstitial side has no cap.
        MediaBrixAdapter adapter = start(settings("app-1", "rv-zone", 2), settings("app-1", "is-zone", null));
        adapter.initRewardedVideo(activity, "", null);
        adapter.initInterstitial(activity, "", null);
        // Nothing is heard yet, because the SDK's answers wait on the main looper.
        expect("init RV, init IS ->");
        settle();
        expect("the SDK starts ->", "IS init success", "RV available=true");
        System.out.println("SDK calls: " + sdk.calls);
        // The expected order is onResume, one initialize with URL and app id, onResume, then a
        // load of the rewarded zone. Both inits ran, but the SDK starts only once.
        check(sdk.calls.equals(Arrays.asList("onResume", "initialize " + URL + " app-1", "onResume", "load rv-zone")), "SDK started once");
        adapter.initInterstitial(activity, "", null);
        // Once the SDK has started, a further interstitial init reports success at once, with no
        // settle needed.
        expect("init IS after the SDK has started ->", "IS init success");

        System.out.println("== Interstitial");
        // The SDK loads the interstitial zone on its own, before the adapter asks. The expected
        // empty event list shows that no ready event is sent for that load.
        sdk.load(activity, "is-zone", new HashMap<>());
        settle();
        expect("the SDK has the IS zone ready before any loadInterstitial -> ready " + adapter.isInterstitialReady() + ";");
        adapter.loadInterstitial();
        settle();
        expect("loadInterstitial -> ready " + adapter.isInterstitialReady() + ";", "IS ready");
        adapter.showInterstitial("Lobby");
        // Readiness must drop as soon as show is called, before any SDK callback runs.
        check(!adapter.isInterstitialReady(), "not ready while shown");
        settle();
        expect("showInterstitial(Lobby) ->", "IS open", "IS show success", "IS close");
        // The next load of this zone fails. The second argument makes the SDK answer the failure
        // rather than stay silent.
        sdk.failNextLoad("is-zone", true);
        adapter.loadInterstitial();
        settle();
        expect("loadInterstitial, no ad ->", "IS load failed 2: Interstitial load failed");

        System.out.println("== Rewarded video");
        // Cleared so that the later check sees only the rewarded video calls.
        sdk.calls.clear();
        adapter.showRewardedVideo("Home");
        // Showing reports unavailable at once, without waiting for the looper.
        expect("showRewardedVideo(Home) ->", "RV available=false");
        settle();
        // The reward text comes from the "Home" placement registered in start(), 10 coins. After
        // closing, the next ad is loaded, so availability returns.
        expect("the SDK plays it ->", "RV opened", "RV rewarded Home: 10 coins", "RV closed", "RV available=true");
        adapter.showRewardedVideo("Home");
        settle();
        // The cap is 2, so the second show still plays but availability does not come back
        // afterwards.
        expect("second show, the cap ->", "RV available=false", "RV opened", "RV rewarded Home: 10 coins", "RV closed");
        System.out.println("SDK calls: " + sdk.calls + "; available " + adapter.isRewardedVideoAvailable());
        // A load follows every show, even the one that reaches the cap. So the cap is enforced
        // through availability and not by skipping the load.
        check(sdk.calls.equals(Arrays.asList("show rv-zone", "load rv-zone", "onResume", "show rv-zone", "load rv-zone", "onResume")), "next loaded");
        check(!adapter.isRewardedVideoAvailable(), "cap ends availability");

        System.out.println("== Activity pause and resume");
        adapter.onPause(activity);
        // Sampled between the two calls, because onResume would clear the paused state before it
        // could be seen.
        boolean paused = sdk.isPaused();
        adapter.onResume(activity);
        System.out.println("onPause -> SDK paused " + paused + "; onResume -> SDK paused " + sdk.isPaused());
        check(paused && !sdk.isPaused(), "pause and resume reach the SDK");

        System.out.println("== Events for an empty zone or another zone");
        // Loads and shows for the empty zone and an unknown zone must produce no listener event.
        for (String zone : new String[]{"", "other-zone"}) {
            sdk.load(activity, zone, new HashMap<>());
            sdk.show(activity, zone);
        }
        settle();
        expect("load and show of \"\" and other-zone ->");

        System.out.println("== Rewarded video without an ad: the load answers unavailable, then no answer at all");
        // With true the failed load answers, and the listener hears unavailable after settle. With
        // false nothing is heard until the load timeout below.
        for (boolean answered : new boolean[]{true, false}) {
            sdk.failNextLoad("rv-zone", answered);
            // A fresh adapter with no cap and no interstitial settings. The settle afterwards must
            // deliver the answered failure, or nothing.
            start(settings("app-1", "rv-zone", null), null).initRewardedVideo(activity, "", null);
            settle();
            expect("init RV ->", answered ? new String[]{"RV available=false"} : new String[0]);
        }
        // idle() does not move the looper clock. Advancing it by LOAD_TIMEOUT_MS lets the timeout
        // for the unanswered load fire and report unavailable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AbstractAdapter.LOAD_TIMEOUT_MS));
        expect("... after the load timeout ->", "RV available=false");
    }

    private JSONObject settings(String appId, String zone, Object maxAdsPerSession) throws Exception {
        // A null argument drops that key from the object, which the invalid-config and uncapped
        // cases depend on.
        return new JSONObject().put("appId", appId).put("baseUrl", URL).put("zone", zone).put("maxAdsPerSession", maxAdsPerSession);
    }

    // What the mediation SDK does for a provider: its settings, the adapter, the listeners, the placements.
    private MediaBrixAdapter start(JSONObject rvSettings, JSONObject isSettings) {
        // The settings holder is set before startAdapter, so each start uses the settings passed
        // here.
        ProviderSettingsHolder.setProviderSettings(new ProviderSettings("MediaBrix", rvSettings, isSettings));
        MediaBrixAdapter adapter = MediaBrixAdapter.startAdapter("MediaBrix", "2.1.1");
        // One Listener serves both ad types, so both sets of events land in one ordered log.
        Listener listener = new Listener();
        adapter.setInterstitialListener(listener);
        adapter.setRewardedVideoListener(listener);
        RewardedVideoConfigurations placements = new RewardedVideoConfigurations();
        placements.addRewardedVideoPlacement(new Placement("Home", "coins", 10));
        adapter.setRewardedVideoConfig(placements);
        // Clears the call log so calls made while building the adapter are not counted.
        sdk.calls.clear();
        return adapter;
    }

    private void settle() {
        // Runs only the main-looper work due now; it does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void expect(String step, String... events) {
        // Prints "(nothing)" when no event arrived. The comparison is ordered and must match
        // exactly.
        System.out.println(step + " " + (heard.isEmpty() ? "(nothing)" : String.join(", ", heard)));
        check(heard.equals(Arrays.asList(events)), step);
        heard.clear();
    }

    private static void check(boolean ok, String what) {
        if (!ok) throw new AssertionError("unexpected: " + what);
    }

    private class Listener implements InterstitialManagerListener, RewardedVideoManagerListener {
        public void onInterstitialInitSuccess(AbstractAdapter a) { heard.add("IS init success"); }
        public void onInterstitialInitFailed(SupersonicError e, AbstractAdapter a) { heard.add("IS init failed " + e); }
        public void onInterstitialReady(AbstractAdapter a) { heard.add("IS ready"); }
        public void onInterstitialLoadFailed(SupersonicError e, AbstractAdapter a) { heard.add("IS load failed " + e); }
        public void onInterstitialOpen(AbstractAdapter a) { heard.add("IS open"); }
        public void onInterstitialShowSuccess(AbstractAdapter a) { heard.add("IS show success"); }
        public void onInterstitialClose(AbstractAdapter a) { heard.add("IS close"); }
        public void onVideoAvailabilityChanged(boolean available, AbstractAdapter a) { heard.add("RV available=" + available); }
        public void onRewardedVideoAdOpened(AbstractAdapter a) { heard.add("RV opened"); }
        public void onRewardedVideoAdRewarded(Placement p, AbstractAdapter a) {
            // The reward text is built from the placement passed back, for example "RV rewarded
            // Home: 10 coins".
            heard.add("RV rewarded " + p.getPlacementName() + ": " + p.getRewardAmount() + " " + p.getRewardName());
        }
        public void onRewardedVideoAdClosed(AbstractAdapter a) { heard.add("RV closed"); }
    }
}
