package com.supersonic.adapters.mediabrix;

import com.supersonic.mediationsdk.config.AbstractAdapterConfig;
import com.supersonic.mediationsdk.config.ConfigValidationResult;
import com.supersonic.mediationsdk.utils.ErrorBuilder;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * appId, baseUrl and the RV zone are read from the rewarded video settings. The IS zone is read
 * from the interstitial settings.
 */
public class MediaBrixConfig extends AbstractAdapterConfig {
    private static final String PROVIDER_NAME = "MediaBrix";
    private static final String APP_ID = "appId";
    private static final String BASE_URL = "baseUrl";
    private static final String ZONE = "zone";

    MediaBrixConfig() {
        super(PROVIDER_NAME);
    }

    /***********************************
     *              Method             *
     **********************************/

    public String getAppId() {
        // optString yields an empty string when the key is absent.
        return mProviderSettings.getRewardedVideoSettings().optString(APP_ID);
    }

    public String getBaseUrl() {
        return mProviderSettings.getRewardedVideoSettings().optString(BASE_URL);
    }

    public String getRVZone() {
        return mProviderSettings.getRewardedVideoSettings().optString(ZONE);
    }

    public String getISZone() {
        // Same "zone" key as the RV zone, but read from the interstitial settings.
        return mProviderSettings.getInterstitialSettings().optString(ZONE);
    }

    int getMaxRVAdsPerIteration() {
        return getMaxRVAdsPerIterationToPresent();
    }

    int getMaxISAdsPerIteration() {
        return getMaxISAdsPerIterationToPresent();
    }

    int getMaxVideos() {
        return getMaxVideosToPresent();
}
    /******* Mandatory and Optional fields for configuration advanced validations *******/

    @Override
    protected ArrayList<String> initializeMandatoryFields() {
        // Each key here goes through validateMandatoryField.
        ArrayList<String> mandatoryFields = new ArrayList<>();
        mandatoryFields.add(APP_ID);
        mandatoryFields.add(BASE_URL);
        mandatoryFields.add(ZONE);

        return mandatoryFields;
    }

    @Override
    protected ArrayList<String> initializeOptionalFields () {
        ArrayList<String> optionalFields = new ArrayList<>();
        // Of these, only maxAdsPerSession is checked in validateOptionalField. The others are
        // accepted as given.
        optionalFields.add("maxAdsPerSession");
        optionalFields.add("maxAdsPerIteration");
        optionalFields.add("requestUrl");

        return optionalFields;
    }

    /**
     * No additional validation is done for this adapter
     * @param configJson   - configuration in JSONObject form
     * @param validationResult - the validation result
     */
    @Override
    protected void adapterPostValidation(JSONObject configJson, ConfigValidationResult validationResult) { }

    /**
     * Check if the mandatory field is valid
     * @param configJson JSONObject that contains the adapter configuration
     * @param key the examined key (mandatory field)
     * @param validationResult
     */
    @Override
    protected void validateMandatoryField(JSONObject configJson, String key, ConfigValidationResult validationResult) {
        try {
            // JSONObject.get throws for a missing key, and the cast throws for a non-string value
            // such as a number. Both end in the catch below.
            String val = (String) configJson.get(key);
            if (APP_ID.equals(key)) {
                validateAppId(val, validationResult);
            } else if (BASE_URL.equals(key)) {
                validateBaseUrl(val, validationResult);
            } else if (ZONE.equals(key)) {
                validateZone(val, validationResult);
            }
        } catch (Throwable e) {
            // Any failure reading or checking the key marks the whole config invalid for that key.
            validationResult.setInvalid(ErrorBuilder.buildInvalidKeyValueError(key, PROVIDER_NAME, null));
        }
    }

    /**
     * Check if the optional field is valid
     * @param configJson JSONObject that contains the adapter configuration
     * @param key the examined key (optional field)
     * @param validationResult
     */
    @Override
    protected void validateOptionalField(JSONObject configJson, String key, ConfigValidationResult validationResult) {
        try {
            if ("maxAdsPerSession".equals(key)) {
                // getInt accepts numbers and numeric strings. Any other value throws and is
                // reported below as an invalid key value.
                int maxVideos = configJson.getInt(key);
                validateMaxVideos(maxVideos, validationResult);
            }
        } catch (Throwable e) {
            validationResult.setInvalid(ErrorBuilder.buildInvalidKeyValueError(key, PROVIDER_NAME, null));
        }
    }

    /**
     * Check if zone string is not empty, nor null; zone is mandatory
     * @param zoneId
     * @param configValidationResult
     */
    private void validateZone(String zoneId, ConfigValidationResult configValidationResult) {
        validateNonEmptyString(ZONE, zoneId, configValidationResult);
    }

    /**
     * Check if appId string is not empty, nor null; appId is mandatory
     * @param appId
     * @param configValidationResult
     */
    private void validateAppId(String appId, ConfigValidationResult configValidationResult) {
        validateNonEmptyString(APP_ID, appId, configValidationResult);
    }

    /**
     * check if baseUrl string is not empty, nor null; baseUrl is mandatory
     * @param baseUrl
     * @param configValidationResult
     */
    private void validateBaseUrl(String baseUrl, ConfigValidationResult configValidationResult) {
        validateNonEmptyString(BASE_URL, baseUrl, configValidationResult);
    }
}
