// Stand-in for the mediation SDK's (an ad service) rewarded video bookkeeping. Availability starts
// unknown, so the first answer is a change; shown videos reaching the cap (0 or less: no cap) keep
// it unavailable until reset.
package com.supersonic.mediationsdk.utils;

public class RewardedVideoHelper {
    private Boolean mAvailable;
    private int mMaxVideos;
    private int mCurrentVideo;
    private String mPlacementName;

    public void reset() {
        mAvailable = null;
        mCurrentVideo = 0;
        mPlacementName = null;
    }

    public void setMaxVideo(int maxVideos) {
        mMaxVideos = maxVideos;
    }

    public boolean isVideoAvailable() {
        return Boolean.TRUE.equals(mAvailable);
    }

    /** Returns whether the availability changed. */
    public boolean setVideoAvailability(boolean available) {
        Boolean next = available && !(mMaxVideos > 0 && mCurrentVideo >= mMaxVideos);
        boolean changed = !next.equals(mAvailable);
        mAvailable = next;
        return changed;
    }

    /** Counts a shown video; returns whether reaching the cap made the video unavailable. */
    public boolean increaseCurrentVideo() {
        mCurrentVideo++;
        return mMaxVideos > 0 && mCurrentVideo >= mMaxVideos && setVideoAvailability(false);
    }

    public void setPlacementName(String placementName) {
        mPlacementName = placementName;
    }

    public String getPlacementName() {
        return mPlacementName;
    }
}
