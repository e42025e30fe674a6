// Stand-in for the ad network's SDK (an ad service). It records the calls made on it, keeps the
// pause state and answers on the main looper: initialize with onStarted, load with onAdReady (or
// as set by failNextLoad), show with onAdShown, onAdRewardConfirmation and onAdClosed.
package com.mediabrix.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediabrixAPI {
    private static MediabrixAPI sInstance;

    /** Each call made on the SDK, as "name arguments", oldest first. */
    public final List<String> calls = new ArrayList<>();

    private final Map<String, Boolean> mFailNextLoad = new HashMap<>();
    private IAdEventsListener mListener;
    private boolean mPaused;

    public static synchronized MediabrixAPI getInstance() {
        if (sInstance == null) {
            sInstance = new MediabrixAPI();
        }
        return sInstance;
    }

    // onStarted gets the app id.
    public void initialize(Context context, String baseUrl, String appId, IAdEventsListener listener) {
        calls.add("initialize " + baseUrl + " " + appId);
        mListener = listener;
        post(() -> listener.onStarted(appId));
    }

    public void load(Context context, String zone, HashMap<String, String> extras) {
        calls.add("load " + zone);
        IAdEventsListener listener = mListener;
        Boolean answered = mFailNextLoad.remove(zone);
        if (answered == null) {
            post(() -> listener.onAdReady(zone));
        } else if (answered) {
            post(() -> listener.onAdUnavailable(zone));
        }
    }

    public void show(Context context, String zone) {
        calls.add("show " + zone);
        IAdEventsListener listener = mListener;
        post(() -> listener.onAdShown(zone));
        post(() -> listener.onAdRewardConfirmation(zone));
        post(() -> listener.onAdClosed(zone));
    }

    public void onResume(Context context) {
        calls.add("onResume");
        mPaused = false;
    }

    public void onPause(Context context) {
        calls.add("onPause");
        mPaused = true;
    }

    public boolean isPaused() {
        return mPaused;
    }

    /**
     * The host's way to play an empty inventory: the next load of the zone answers onAdUnavailable,
     * or, when answered is false, nothing at all (a request lost on the way).
     */
    public void failNextLoad(String zone, boolean answered) {
        mFailNextLoad.put(zone, answered);
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
