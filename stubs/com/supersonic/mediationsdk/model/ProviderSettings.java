// Stand-in for the mediation SDK's (an ad service) settings of one ad network, per ad type.
package com.supersonic.mediationsdk.model;

import org.json.JSONObject;

public class ProviderSettings {
    private final String mProviderName;
    private final JSONObject mRewardedVideoSettings;
    private final JSONObject mInterstitialSettings;

    public ProviderSettings(String providerName, JSONObject rewardedVideoSettings, JSONObject interstitialSettings) {
        mProviderName = providerName;
        mRewardedVideoSettings = rewardedVideoSettings;
        mInterstitialSettings = interstitialSettings;
    }

    public String getProviderName() {
        return mProviderName;
    }

    public JSONObject getRewardedVideoSettings() {
        return mRewardedVideoSettings;
    }

    public JSONObject getInterstitialSettings() {
        return mInterstitialSettings;
    }
}
