// Stand-in for the ad network's SDK (an ad service): its listener, each event naming a zone.
package com.mediabrix.android.api;

public interface IAdEventsListener {
    void onStarted(String status);

    void onAdReady(String zone);

    void onAdUnavailable(String zone);

    void onAdShown(String zone);

    void onAdRewardConfirmation(String zone);

    void onAdClosed(String zone);
}
