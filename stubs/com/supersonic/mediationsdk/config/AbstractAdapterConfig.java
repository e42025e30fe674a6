// Stand-in for the mediation SDK's (an ad service) base class of adapter configurations: it reads
// the provider's settings from ProviderSettingsHolder and runs a subclass's checks over them.
package com.supersonic.mediationsdk.config;

import android.text.TextUtils;

import com.supersonic.mediationsdk.model.ProviderSettings;
import com.supersonic.mediationsdk.model.ProviderSettingsHolder;
import com.supersonic.mediationsdk.utils.ErrorBuilder;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class AbstractAdapterConfig {
    private static final String MAX_ADS_PER_SESSION = "maxAdsPerSession";
    private static final String MAX_ADS_PER_ITERATION = "maxAdsPerIteration";

    private final String mProviderName;
    protected ProviderSettings mProviderSettings;

    public AbstractAdapterConfig(String providerName) {
        mProviderName = providerName;
        mProviderSettings = ProviderSettingsHolder.getProviderSettings(providerName);
    }

    public ConfigValidationResult validateRewardedVideoSettings() {
        return validate(mProviderSettings.getRewardedVideoSettings());
    }

    public ConfigValidationResult validateInterstitialSettings() {
        return validate(mProviderSettings.getInterstitialSettings());
    }

    // Every mandatory field, then every optional field that is present, then the adapter's own
    // check; after the first failure nothing more is checked.
    private ConfigValidationResult validate(JSONObject settings) {
        ConfigValidationResult result = new ConfigValidationResult();
        for (String key : initializeMandatoryFields()) {
            if (result.isValid()) {
                validateMandatoryField(settings, key, result);
            }
        }
        for (String key : initializeOptionalFields()) {
            if (result.isValid() && settings.has(key)) {
                validateOptionalField(settings, key, result);
            }
        }
        if (result.isValid()) {
            adapterPostValidation(settings, result);
        }
        return result;
    }

    /** The session cap on shown videos; 0 (no cap) when not set. */
    protected int getMaxVideosToPresent() {
        return mProviderSettings.getRewardedVideoSettings().optInt(MAX_ADS_PER_SESSION, 0);
    }

    protected int getMaxRVAdsPerIterationToPresent() {
        return mProviderSettings.getRewardedVideoSettings().optInt(MAX_ADS_PER_ITERATION, 1);
    }

    protected int getMaxISAdsPerIterationToPresent() {
        return mProviderSettings.getInterstitialSettings().optInt(MAX_ADS_PER_ITERATION, 1);
    }

    protected void validateNonEmptyString(String key, String value, ConfigValidationResult result) {
        if (TextUtils.isEmpty(value)) {
            result.setInvalid(ErrorBuilder.buildInvalidKeyValueError(key, mProviderName, "empty"));
        }
    }

    protected void validateMaxVideos(int maxVideos, ConfigValidationResult result) {
        if (maxVideos < 1) {
            result.setInvalid(ErrorBuilder.buildInvalidKeyValueError(MAX_ADS_PER_SESSION, mProviderName, "less than 1"));
        }
    }

    protected abstract ArrayList<String> initializeMandatoryFields();

    protected abstract ArrayList<String> initializeOptionalFields();

    protected abstract void validateMandatoryField(JSONObject configJson, String key, ConfigValidationResult validationResult);

    protected abstract void validateOptionalField(JSONObject configJson, String key, ConfigValidationResult validationResult);

    protected abstract void adapterPostValidation(JSONObject configJson, ConfigValidationResult validationResult);
}
