/*
 * Holds the fixed event names as string constants covering startup, bundle loading and refresh,
 * entry point state, manifest and asset downloads with their retries, and play sessions. The
 * private constructor stops the class from being instantiated, so callers only read the constants.
 * Each value is the lower-case snake_case form of its constant's name.
 */
package com.zenbevio.renmerel.data;

/**
 * Names of the analytics events the SDK sends.
 */
public final class AnalyticsEvents {
    public static final String INITIALIZE = "initialize";
    public static final String BUNDLE_LOADED = "bundle_loaded";
    public static final String BUNDLE_REFRESHED = "bundle_refreshed";
    public static final String REACT_NATIVE_INIT = "react_native_init";
    public static final String ENTRY_POINT_CLICKED = "entry_point_clicked";
    public static final String ENTRY_POINT_ENABLED = "entry_point_enabled";
    public static final String ENTRY_POINT_DISABLED = "entry_point_disabled";
    public static final String MANIFEST_STARTED = "manifest_started";
    public static final String MANIFEST_RETRY = "manifest_retry";
    public static final String MANIFEST_DOWNLOADED = "manifest_downloaded";
    public static final String ASSET_STARTED = "asset_started";
    public static final String ASSET_RETRY = "asset_retry";
    public static final String ASSET_DOWNLOADED = "asset_downloaded";
    public static final String PLAY_SESSION_EVENT = "play_session_event";

    private AnalyticsEvents() {
    }
}
