/*
 * Bridges the mediation layer's interstitial and rewarded video calls to the MediabrixAPI
 * singleton, and turns its zone-keyed events back into manager listener callbacks. Both ad types
 * share one SDK initialization through initSDK. The onStarted callback then acts on whichever init
 * requests are pending and records that the SDK has started, so later interstitial inits report
 * success at once. Each event callback routes by checking the rewarded zone first and the
 * interstitial zone second, so if both configured zones are equal only the rewarded branch runs.
 * Loads and shows pass mActivity, which is set only by the init methods and onResume.
 */
package com.supersonic.adapters.mediabrix;

import android.app.Activity;
import android.text.TextUtils;

import com.mediabrix.android.api.IAdEventsListener;
import com.mediabrix.android.api.MediabrixAPI;
import com.supersonic.mediationsdk.AbstractAdapter;
import com.supersonic.mediationsdk.logger.SupersonicLogger;
import com.supersonic.mediationsdk.logger.SupersonicLoggerManager;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.InterstitialManagerListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoManagerListener;
import com.supersonic.mediationsdk.utils.ErrorBuilder;
import com.supersonic.mediationsdk.utils.RewardedVideoHelper;

import java.util.HashMap;

public class MediaBrixAdapter
        extends AbstractAdapter
        implements IAdEventsListener {
    //Members
    private RewardedVideoHelper mRewardedVideoHelper;
    private InterstitialManagerListener mInterstitialManager;
    private RewardedVideoManagerListener mRewardedVideoManager;

    // General
    private static final String VERSION = "2.1.1";
    private static final String CORE_SDK_VERSION = "1.8.0.18";
    private Activity mActivity;
    private MediaBrixConfig mAdapterConfig;

    /**
     * Set on the first initSDK call rather than on success, so it is already true while
     * initialization is in flight.
     */
    private boolean mDidInit = false;
    /**
     * Pending request consumed by onStarted, which issues the first rewarded load and clears the
     * flag.
     */
    private boolean mDidInitRV = false;
    /**
     * Pending request consumed by onStarted, which reports interstitial init success to the
     * listener and clears the flag.
     */
    private boolean mDidInitIS = false;
    /**
     * Set by onStarted and never cleared, so any later initInterstitial can report success
     * immediately.
     */
    private boolean mDidInitSuccess = false;
    /**
     * Gates onAdReady for the interstitial zone: a ready event counts only after loadInterstitial,
     * and the first ready clears the flag.
     */
    private boolean mDidCallLoadIS = false;
    /**
     * Set when a requested interstitial becomes ready and cleared by showInterstitial, so each
     * load allows at most one show.
     */
    private boolean mIsISReady = false;

    /**
     * Private, so instances come only from startAdapter; each instance gets its own helper and
     * config.
     */
    private MediaBrixAdapter(String providerName, String providerSdkVersion) {
        super(providerName, providerSdkVersion);
        mRewardedVideoHelper = new RewardedVideoHelper();
        mAdapterConfig = new MediaBrixConfig();
    }

    // The SDK is initialized only once, shared by Interstitial and RewardedVideo
    private synchronized void initSDK(Activity activity) {
        // The check and set run under the adapter's lock, which the synchronized init methods also
        // hold. MediabrixAPI.initialize therefore runs at most once per adapter, with this adapter
        // as the events listener.
        if (!mDidInit) {
            mDidInit = true;
            final String appId = mAdapterConfig.getAppId();
            final String baseUrl = mAdapterConfig.getBaseUrl();
            log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":init(appId:" + appId + ", baseUrl:" + baseUrl, 1);
            MediabrixAPI.getInstance().initialize(activity, baseUrl, appId, this);
        }
    }

    public static MediaBrixAdapter startAdapter(String providerName, String providerVersion) {
        return new MediaBrixAdapter(providerName, providerVersion);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public String getCoreSDKVersion() {
        return CORE_SDK_VERSION;
    }

    @Override
    public int getMaxISAdsPerIteration() {
        return mAdapterConfig.getMaxISAdsPerIteration();
    }

    @Override
    public int getMaxRVAdsPerIteration() {
        return mAdapterConfig.getMaxRVAdsPerIteration();
    }

    @Override
    public boolean isInterstitialReady() {
        return mIsISReady;
    }

    @Override
    public boolean isRewardedVideoAvailable() {
        boolean isVideoAvailable = mRewardedVideoHelper.isVideoAvailable();
        log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":isRewardedVideoAvailable():" + isVideoAvailable, 1);
        return isVideoAvailable;
    }

    @Override
    public void setAge(int age) {

    }

    @Override
    public void setGender(String gender) {

    }

    @Override
    public void setInterstitialListener(InterstitialManagerListener listener) {
        mInterstitialManager = listener;
    }

    //NOT IN USE
    @Override
    public void setMediationSegment(String mediationSegment) { }

    @Override
    public void setRewardedVideoListener(RewardedVideoManagerListener listener) {
        mRewardedVideoManager = listener;
    }

    @Override
    synchronized public void initInterstitial(Activity activity, String requiredApiKey, String optionalParams) {
        // Nothing below runs for an invalid configuration.
        if (validateConfigBeforeInitAndCallInitFailForInvalid(mAdapterConfig, mInterstitialManager).isValid()) {
            this.mActivity = activity;
            MediabrixAPI.getInstance().onResume(activity);
            // Covers an interstitial init that arrives after the SDK has started. The initSDK call
            // that follows is then a no-op because mDidInit is already true.
            if (mDidInitSuccess && mInterstitialManager != null) {
                mInterstitialManager.onInterstitialInitSuccess(MediaBrixAdapter.this);
            }
            initSDK(activity);
            // If the SDK has not started yet, this flag makes onStarted deliver the init success
            // later.
            mDidInitIS = true;
        }
    }

    @Override
    synchronized public void initRewardedVideo(Activity activity, String requiredApiKey, String optionalParams) {
        // Reset and cap are applied before validation, so even an invalid configuration leaves the
        // helper cleared.
        mRewardedVideoHelper.reset();
        mRewardedVideoHelper.setMaxVideo(mAdapterConfig.getMaxVideos());

        if (validateConfigBeforeInitAndCallAvailabilityChangedForInvalid(mAdapterConfig, mRewardedVideoManager).isValid()) {
            mActivity = activity;
            // The timer is cancelled by onAdReady or onAdUnavailable for the rewarded zone.
            startRVTimer(mRewardedVideoManager);
            MediabrixAPI.getInstance().onResume(activity);
            mDidInitRV = true;
            // If initialization has already been requested, the load is issued now. Because
            // mDidInitRV was set just above, onStarted will also load if the SDK is still
            // starting. On a first init, initSDK below starts the SDK and the load waits for
            // onStarted.
            if (mDidInit) {
                MediabrixAPI.getInstance().load(activity, mAdapterConfig.getRVZone(), new HashMap<String, String>());
            }
            initSDK(activity);
        }
    }

    @Override
    public void loadInterstitial() {
        String iszone = mAdapterConfig.getISZone();
        // The flag is set before the load so that a ready event for the interstitial zone is
        // accepted. The load timer is cancelled by onAdReady or onAdUnavailable.
        mDidCallLoadIS = true;
        startISLoadTimer(mInterstitialManager);
        MediabrixAPI.getInstance().load(mActivity, iszone, new HashMap<String, String>());
    }

    @Override
    public void showInterstitial() {
        //not in use, use showInterstitial(String placementId) instead
    }

    @Override
    public void showInterstitial(String placementId) {
        String iszone = mAdapterConfig.getISZone();
        // isInterstitialReady returns false from here until another loadInterstitial is followed
        // by onAdReady.
        mIsISReady = false;
        MediabrixAPI.getInstance().show(mActivity, iszone);
    }

    @Override
    public void showRewardedVideo() {
        //not in use, use showRewardedVideo(String placementId) instead
    }

    @Override
    public void showRewardedVideo(String placementId) {
        // Stored so onAdRewardConfirmation can resolve the Placement for this show.
        mRewardedVideoHelper.setPlacementName(placementId);
        log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":showRewardedVideo(placement:" + placementId + ")", 1);
        String rvzone = mAdapterConfig.getRVZone();
        MediabrixAPI.getInstance().show(mActivity, rvzone);
        // Short-circuit: setVideoAvailability(false) runs only when increaseCurrentVideo returns
        // false. The listener is told the current availability only when whichever call ran
        // returned true.
        boolean isVideoAvailable = mRewardedVideoHelper.increaseCurrentVideo() || mRewardedVideoHelper.setVideoAvailability(false);
        if (isVideoAvailable && mRewardedVideoManager != null) {
            mRewardedVideoManager.onVideoAvailabilityChanged(mRewardedVideoHelper.isVideoAvailable(), this);
        }
    }

    @Override
    public void onResume(Activity activity) {
        log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":onResume()", 1);
        MediabrixAPI.getInstance().onResume(activity);
        // Stored so that later loads, shows and the resume in onAdClosed use the most recently
        // resumed activity.
        mActivity = activity;
    }

    @Override
    public void onPause(Activity activity) {
        log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":onPause()", 1);
        MediabrixAPI.getInstance().onPause(activity);
    }

    // *** Mediabrix interface ***

    @Override
    public void onStarted(String s) {
        SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onStarted", 1);
        // A rewarded init that arrived before the SDK started gets its first load here.
        if (mDidInitRV) {
            MediabrixAPI.getInstance().load(mActivity, mAdapterConfig.getRVZone(), new HashMap<String, String>());
            mDidInitRV = false;
        }

        // The success callback is sent once per pending interstitial init, then the flag is
        // cleared.
        if (mDidInitIS) {
            if (mInterstitialManager != null) {
                mInterstitialManager.onInterstitialInitSuccess(MediaBrixAdapter.this);
            }
            mDidInitIS = false;
        }

        mDidInitSuccess = true;
    }

    @Override
    public void onAdReady(String zone) {
        SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onAdReady : " + zone, 1);
        // Every event callback ignores an empty zone and logs it at level 2, so no listener is
        // called.
        if (TextUtils.isEmpty(zone)) {
            SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onAdReady : Mediabrix return empty string", 2);
            return;
        }

        //Reward Video
        if (zone.equals(mAdapterConfig.getRVZone())) {
            cancelRVTimer();
            // The listener hears only when setVideoAvailability returns true, which avoids
            // repeated notices for the same state.
            if (mRewardedVideoHelper.setVideoAvailability(true)) {
                if (mRewardedVideoManager != null) {
                    mRewardedVideoManager.onVideoAvailabilityChanged(
                            mRewardedVideoHelper.isVideoAvailable(), MediaBrixAdapter.this);
                }
            }
        }

        //Interstitial
        else if (zone.equals(mAdapterConfig.getISZone())) {
            cancelISLoadTimer();
            // A ready event with no pending load still cancels the timer, but it leaves mIsISReady
            // unchanged and does not notify the listener.
            if (mInterstitialManager != null && mDidCallLoadIS) {
                mDidCallLoadIS = false;
                mIsISReady = true;
                mInterstitialManager.onInterstitialReady(MediaBrixAdapter.this);
            }
        }
    }

    @Override
    public void onAdShown(String zone) {
        SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onAdShown", 1);
        if (TextUtils.isEmpty(zone)) {
            SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onAdShown : Mediabrix return empty string", 2);
            return;
        }

        //Reward Video
        if (zone.equals(mAdapterConfig.getRVZone())) {
            if (mRewardedVideoManager != null) {
                mRewardedVideoManager.onRewardedVideoAdOpened(this);
            }
        }

        //Interstitial
        else if (zone.equals(mAdapterConfig.getISZone())) {
            if (mInterstitialManager != null) {
                // Open and show success are both reported when the SDK signals the ad was shown.
                mInterstitialManager.onInterstitialOpen(MediaBrixAdapter.this);
                mInterstitialManager.onInterstitialShowSuccess(MediaBrixAdapter.this);
            }
        }
    }

    @Override
    public void onAdUnavailable(String zone) {
        SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onAdUnavailable", 1);
        if (TextUtils.isEmpty(zone)) {
            SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onAdUnavailable : Mediabrix return empty string", 2);
            return;
        }

        //Reward Video
        if (zone.equals(mAdapterConfig.getRVZone())) {
            cancelRVTimer();
            // Mirrors onAdReady with availability false; the listener hears only when the helper
            // reports true.
            if (mRewardedVideoHelper.setVideoAvailability(false)) {
                if (mRewardedVideoManager != null) {
                    mRewardedVideoManager.onVideoAvailabilityChanged(mRewardedVideoHelper.isVideoAvailable(), MediaBrixAdapter.this);
                }
            }
        }

        //Interstitial
        else if (zone.equals(mAdapterConfig.getISZone())) {
            cancelISLoadTimer();
            if (mInterstitialManager != null) {
                // The interstitial load failure goes to the listener as a generic load-failed
                // error.
                mInterstitialManager.onInterstitialLoadFailed(ErrorBuilder.buildLoadFailedError("Interstitial"), MediaBrixAdapter.this);
            }
        }
    }

    @Override
    public void onAdClosed(String zone) {
        SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onAdClosed", 1);
        if (TextUtils.isEmpty(zone)) {
            SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onAdClosed : Mediabrix return empty string", 2);
            return;
        }

        //Reward Video
        if (zone.equals(mAdapterConfig.getRVZone())) {
            // The rewarded zone is reloaded after the close notice so that availability can
            // recover for the next show.
            if (mRewardedVideoManager != null) {
                mRewardedVideoManager.onRewardedVideoAdClosed(this);
            }

            // Request the next rewarded video after the current one was consumed
            MediabrixAPI.getInstance().load(mActivity, mAdapterConfig.getRVZone(), new HashMap<String, String>());
        }

        //Interstitial
        else if (zone.equals(mAdapterConfig.getISZone())) {
            if (mInterstitialManager != null) {
                mInterstitialManager.onInterstitialClose(MediaBrixAdapter.this);
            }
        }
        // Runs for every non-empty zone, including one that matches neither configured zone.
        MediabrixAPI.getInstance().onResume(mActivity);
    }

    @Override
    public void onAdRewardConfirmation(String zone) {
        SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onAdRewardConfirmation", 1);
        if (TextUtils.isEmpty(zone)) {
            SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onAdRewardConfirmation : Mediabrix return empty string", 2);
            return;
        }

        //Reward Video
        if (zone.equals(mAdapterConfig.getRVZone())) {
            if (mRewardedVideoManager != null) {
                // The placement is looked up by the name stored in showRewardedVideo, using the
                // rewarded video config held by the base class.
                Placement plm = mRewardedVideoConfig.getRewardedVideoPlacement(mRewardedVideoHelper.getPlacementName());
                mRewardedVideoManager.onRewardedVideoAdRewarded(plm, this);
            }
        }
    }
}
