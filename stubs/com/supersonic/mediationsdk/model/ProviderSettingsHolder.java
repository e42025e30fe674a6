// Stand-in for the mediation SDK's (an ad service) store of the ad networks' settings.
package com.supersonic.mediationsdk.model;

import java.util.HashMap;
import java.util.Map;

public class ProviderSettingsHolder {
    private static final Map<String, ProviderSettings> sSettings = new HashMap<>();

    public static synchronized void setProviderSettings(ProviderSettings settings) {
        sSettings.put(settings.getProviderName(), settings);
    }

    public static synchronized ProviderSettings getProviderSettings(String providerName) {
        return sSettings.get(providerName);
    }
}
