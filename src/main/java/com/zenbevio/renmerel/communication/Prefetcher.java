/*
 * Fronts a BundleUpdater. The constructor copies PrefetchOptions field by field into
 * BundleOptions, and every other method forwards to that one updater. download and loadAndInstall
 * pass the callback straight through, while getError and getResultBundle read the updater's state.
 */
package com.zenbevio.renmerel.communication;

import android.os.Bundle;

import com.zenbevio.renmerel.data.RenmeRelFileUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Downloads (and optionally installs) a manifest and its files into a folder of the caller's
 * choosing, through a BundleUpdater.
 */
public class Prefetcher {

    public static class PrefetchOptions {
        public String manifestURL;
        public boolean cachingEnabled = false;
        /**
         * Evaluated for each options object, so every new PrefetchOptions starts from the prefetch
         * directory unless the caller replaces it.
         */
        public String directory = RenmeRelFileUtils.getPrefetchDirectory();
        public int manifestRetries = -1;
        public Map<String, String> headers = new HashMap<>();
    }

    private final BundleUpdater updater;

    public Prefetcher(PrefetchOptions options) {
        BundleUpdater.BundleOptions bundleOptions = new BundleUpdater.BundleOptions();
        bundleOptions.manifestUrl = options.manifestURL;
        bundleOptions.preferCache = options.cachingEnabled;
        bundleOptions.cacheDirectory = options.directory;
        bundleOptions.retryLimit = options.manifestRetries;
        // The same map object is passed on, not a copy, so later changes to options.headers reach
        // the updater.
        bundleOptions.headers = options.headers;
        updater = new BundleUpdater(bundleOptions);
    }

    public void download(Runnable callback) {
        updater.ensureLoaded(callback);
    }

    public void loadAndInstall(Runnable callback) {
        updater.update(callback);
    }

    public String getError() {
        return updater.getErrorMessage();
    }

    public Bundle getResultBundle() {
        return updater.getBundle();
    }
}
