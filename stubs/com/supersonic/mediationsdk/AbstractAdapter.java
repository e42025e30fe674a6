// Stand-in for the mediation SDK's (an ad service) base class of ad network adapters. The host puts
// the provider's settings in ProviderSettingsHolder before startAdapter and hands over the
// placements with setRewardedVideoConfig.
package com.supersonic.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.supersonic.mediationsdk.config.AbstractAdapterConfig;
import com.supersonic.mediationsdk.config.ConfigValidationResult;
import com.supersonic.mediationsdk.logger.SupersonicLogger;
import com.supersonic.mediationsdk.logger.SupersonicLoggerManager;
import com.supersonic.mediationsdk.model.RewardedVideoConfigurations;
import com.supersonic.mediationsdk.sdk.InterstitialManagerListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoManagerListener;
import com.supersonic.mediationsdk.utils.ErrorBuilder;

public abstract class AbstractAdapter {
    /** How long a load may take before the RV or IS timer reports a timeout. */
    public static final long LOAD_TIMEOUT_MS = 60000;

    private final String mProviderName;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mRVTimer;
    private Runnable mISTimer;
    protected RewardedVideoConfigurations mRewardedVideoConfig;

    // The version is the one the mediation SDK asked for; adapters answer getVersion themselves.
    public AbstractAdapter(String providerName, String version) {
        mProviderName = providerName;
    }

    public String getProviderName() {
        return mProviderName;
    }

    public void setRewardedVideoConfig(RewardedVideoConfigurations config) {
        mRewardedVideoConfig = config;
    }

    protected void log(SupersonicLogger.SupersonicTag tag, String message, int level) {
        SupersonicLoggerManager.getLogger().log(tag, message, level);
    }

    protected ConfigValidationResult validateConfigBeforeInitAndCallInitFailForInvalid(AbstractAdapterConfig config, InterstitialManagerListener listener) {
        ConfigValidationResult result = config.validateInterstitialSettings();
        if (!result.isValid()) {
            listener.onInterstitialInitFailed(result.getSupersonicError(), this);
        }
        return result;
    }

    protected ConfigValidationResult validateConfigBeforeInitAndCallAvailabilityChangedForInvalid(AbstractAdapterConfig config, RewardedVideoManagerListener listener) {
        ConfigValidationResult result = config.validateRewardedVideoSettings();
        if (!result.isValid()) {
            listener.onVideoAvailabilityChanged(false, this);
        }
        return result;
    }

    // A started timer replaces the one running; a timer reports unless cancelled in time.
    protected void startRVTimer(final RewardedVideoManagerListener listener) {
        cancelRVTimer();
        mRVTimer = () -> listener.onVideoAvailabilityChanged(false, this);
        mHandler.postDelayed(mRVTimer, LOAD_TIMEOUT_MS);
    }

    protected void cancelRVTimer() {
        if (mRVTimer != null) {
            mHandler.removeCallbacks(mRVTimer);
            mRVTimer = null;
        }
    }

    protected void startISLoadTimer(final InterstitialManagerListener listener) {
        cancelISLoadTimer();
        mISTimer = () -> listener.onInterstitialLoadFailed(ErrorBuilder.buildLoadTimeoutError("Interstitial"), this);
        mHandler.postDelayed(mISTimer, LOAD_TIMEOUT_MS);
    }

    protected void cancelISLoadTimer() {
        if (mISTimer != null) {
            mHandler.removeCallbacks(mISTimer);
            mISTimer = null;
        }
    }

    public abstract String getVersion();
    public abstract String getCoreSDKVersion();
    public abstract int getMaxISAdsPerIteration();
    public abstract int getMaxRVAdsPerIteration();
    public abstract boolean isInterstitialReady();
    public abstract boolean isRewardedVideoAvailable();
    public abstract void setAge(int age);
    public abstract void setGender(String gender);
    public abstract void setMediationSegment(String mediationSegment);
    public abstract void setInterstitialListener(InterstitialManagerListener listener);
    public abstract void setRewardedVideoListener(RewardedVideoManagerListener listener);
    public abstract void initInterstitial(Activity activity, String requiredApiKey, String optionalParams);
    public abstract void initRewardedVideo(Activity activity, String requiredApiKey, String optionalParams);
    public abstract void loadInterstitial();
    public abstract void showInterstitial();
    public abstract void showInterstitial(String placementId);
    public abstract void showRewardedVideo();
    public abstract void showRewardedVideo(String placementId);
    public abstract void onResume(Activity activity);
    public abstract void onPause(Activity activity);
}
