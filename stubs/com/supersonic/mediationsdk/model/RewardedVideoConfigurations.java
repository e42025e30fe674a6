// Stand-in for the mediation SDK's (an ad service) rewarded video placements, by name.
package com.supersonic.mediationsdk.model;

import java.util.HashMap;
import java.util.Map;

public class RewardedVideoConfigurations {
    private final Map<String, Placement> mPlacements = new HashMap<>();

    public void addRewardedVideoPlacement(Placement placement) {
        mPlacements.put(placement.getPlacementName(), placement);
    }

    /** The placement of that name, or null. */
    public Placement getRewardedVideoPlacement(String placementName) {
        return mPlacements.get(placementName);
    }
}
