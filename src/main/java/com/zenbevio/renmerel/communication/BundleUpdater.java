/*
 * Keeps a local copy of a remote bundle up to date: it fetches a JSON manifest (or reads a cached
 * one), turns it into an Android Bundle plus a list of files, and fills a staging "new" directory
 * with those files. Files are reused from the new, current or old directories when their MD5
 * matches, and otherwise downloaded on a lazily created thread pool. The caller gets a Runnable
 * callback once everything has settled. update() rotates new → current → old both before and after
 * loading, and it skips the second rotation when errorMessage is set. Results are read back
 * through getBundle, getMainUrl, isUsingCache and getErrorMessage.
 */
package com.zenbevio.renmerel.communication;

import android.os.Bundle;

import com.zenbevio.renmerel.data.Analytics;
import com.zenbevio.renmerel.data.AnalyticsEvents;
import com.zenbevio.renmerel.data.BundleConverter;
import com.zenbevio.renmerel.data.RenmeRelFileUtils;
import com.zenbevio.renmerel.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleUpdater {

    /**
     * Plain option holder copied field by field into the updater's constructor, so changing it
     * afterwards has no effect on an existing updater.
     */
    public static class BundleOptions {
        public String manifestUrl;
        public boolean preferCache = false;
        /**
         * -1 means the manifest download is retried without limit; any other value caps the total
         * number of attempts, as traced in downloadManifest.
         */
        public int retryLimit = -1;
        public String cacheDirectory = RenmeRelFileUtils.getPrefetchDirectory();
        public Map<String, String> headers = new HashMap<>();
        /**
         * Only matters when the manifest's main path resolves to a non-file URL; then the main
         * script is fetched like any other resource.
         */
        public boolean downloadMainBundle = false;
    }

    private String manifestUrl;
    private boolean preferCache;
    private int retryLimit;
    private String cacheDirectory;

    private Map<String, String> headers;

    /**
     * Set only when a cached manifest was applied in loadCachedManifest.
     */
    private boolean usingCache = false;
    /**
     * Holds the most recent failure; nothing in this class resets it to null, and once set it
     * stops the second rotation in update().
     */
    private String errorMessage = null;

    /**
     * Rebuilt on each applyManifest call and consumed by fetchResources; its size is the countdown
     * target.
     */
    private List<ManifestResource> resources;
    private Bundle bundle;
    /**
     * Either a local file path or a remote URL string, depending on the protocol of the manifest's
     * "m" entry.
     */
    private String mainUrl;

    private final boolean downloadMainBundle;

    private ExecutorService executor = null;

    public BundleUpdater(BundleOptions options) {
        manifestUrl = options.manifestUrl;
        preferCache = options.preferCache;
        retryLimit = options.retryLimit;
        cacheDirectory = options.cacheDirectory;
        headers = options.headers;
        downloadMainBundle = options.downloadMainBundle;
    }

    /**
     * Android's Bundle.getBoolean returns false for a missing key, so a manifest without
     * "disabled" counts as enabled.
     */
    public static boolean isDisabled(Bundle bundle) {
        return bundle.getBoolean("disabled");
    }

    public static String getId(Bundle bundle) {
        return bundle.getString("id");
    }

    public static String getVersion(Bundle bundle) {
        return bundle.getString("v");
    }

    /**
     * The server lives in a nested Bundle under "s"; a missing nested bundle yields null instead
     * of an exception.
     */
    public static String getAnalyticsServer(Bundle bundle) {
        final Bundle serverBundle = bundle.getBundle("s");
        return serverBundle == null ? null : serverBundle.getString("analytics_server");
    }

    public Bundle getBundle() {
        return bundle;
    }

    public boolean isUsingCache() {
        return usingCache;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getMainUrl() {
        return mainUrl;
    }

    /**
     * Entry point: rotate, load (cache first if preferCache), then rotate again so the freshly
     * filled new directory becomes current. The callback runs exactly once on each path shown
     * here.
     */
    public void update(final Runnable callback) {
        try {
            // This first rotation promotes any new directory left behind by an earlier run before
            // loading starts.
            installNewBundle();
        } catch (IOException e) {
            errorMessage = "Failed to install new bundle: " + e.getMessage();
            Logger.error(errorMessage);
            callback.run();
            return;
        }

        // A failed load leaves the new directory unrotated, so current keeps the last good files.
        final Runnable afterInstall = new Runnable() {
            @Override
            public void run() {
                if (errorMessage != null) {
                    callback.run();
                } else {
                    try {
                        installNewBundle();
                    } catch (IOException e) {
                        errorMessage = "Failed to install new bundle: " + e.getMessage();
                        Logger.error(errorMessage);
                        callback.run();
                        return;
                    }
                    callback.run();
                }
            }
        };

        if (preferCache) {
            loadCachedManifest(new Runnable() {
                @Override
                public void run() {
                    // bundle is assigned only at the very end of a successful applyManifest, so
                    // null here means neither cached manifest was usable and the network is used
                    // instead.
                    if (bundle != null) {
                        afterInstall.run();
                    } else {
                        ensureLoaded(afterInstall);
                    }
                }
            });
        } else {
            ensureLoaded(afterInstall);
        }
    }

    /**
     * Public and does no rotation of its own; it downloads the manifest and, if that worked,
     * fetches resources and saves the manifest into the new directory.
     */
    public void ensureLoaded(final Runnable callback) {
        downloadManifest(new Runnable() {
            @Override
            public void run() {
                if (errorMessage != null) {
                    callback.run();
                } else {
                    finishLoad(callback);
                }
            }
        });
    }

    // Rotates the cache directories: current becomes old, new becomes current.
    private void installNewBundle() throws IOException {
        // old is removed first so that current can take its name; one previous generation is kept,
        // which loadCachedManifest and reuseLocalResource fall back to.
        File old = new File(cacheDirectory + "/old");
        if (old.exists()) {
            RenmeRelFileUtils.removeDirectory(old);
        }
        File current = new File(cacheDirectory + "/current");
        if (current.exists()) {
            current.renameTo(old);
        }

        File newBundle = new File(cacheDirectory + "/new");
        if (newBundle.exists()) {
            newBundle.renameTo(current);
        }
    }

    /**
     * Tries current first and then old; if neither applies, the callback runs with bundle still
     * null and usingCache false.
     */
    private void loadCachedManifest(final Runnable callback) {
        if (readCachedManifest(cacheDirectory + "/current/cached_manifest.json")) {
            Logger.info("Using cached current manifest.");
            usingCache = true;
            finishLoad(callback);
        } else if (readCachedManifest(cacheDirectory + "/old/cached_manifest.json")) {
            Logger.info("Using cached old manifest.");
            usingCache = true;
            finishLoad(callback);
        } else {
            callback.run();
        }
    }

    private boolean readCachedManifest(String fileName) {
        boolean result = false;
        File file = new File(fileName);
        if (file.exists()) {
            String manifest = RenmeRelFileUtils.readFile(fileName, true);
            JSONObject base;
            try {
                base = new JSONObject(manifest);
                final String source = base.getString("__sourceURL");
                // The saved manifest is the bundle serialized by saveManifest, which carries
                // "__sourceURL", so a cache written for a different manifestUrl is ignored.
                if (!source.equals(manifestUrl)) {
                    Logger.info("Cached manifest was for the wrong url: " + source);
                    return false;
                }

            } catch (JSONException e) {
                Logger.error("Error parsing JSON: " + e.getMessage());
                return false;
            }

            result = applyManifest(base);
        }
        return result;
    }

    /**
     * Returns true only when the main path, the file list and the bundle conversion all succeed.
     * On an early false, mainUrl and resources may already be partly overwritten, but bundle keeps
     * its earlier value.
     */
    private boolean applyManifest(JSONObject manifest) {
        if (manifest == null) {
            return false;
        }

        // determine the main resource url
        URL mainResourceUrl;
        try {
            final String base = "file://" + getCurrentDirectory() + "/";
            mainResourceUrl = new URL(new URL(base), manifest.getString("m"));
        } catch (JSONException e) {
            Logger.error("Missing main bundle path: " + e.getMessage());
            return false;
        } catch (MalformedURLException e) {
            Logger.error("Invalid URL in main bundle path: " + e.getMessage());
            return false;
        }

        // A fresh list is needed because this may run several times per updater (current cache,
        // old cache, network).
        resources = new ArrayList<>();
        if (mainResourceUrl.getProtocol().equals("file")) {
            // A local main bundle is loaded straight from its path.
            mainUrl = mainResourceUrl.getFile();
        } else {
            // An absolute "m" such as an https URL overrides the file base, so the remote address
            // is kept as is.
            mainUrl = mainResourceUrl.toString();
            // When enabled in the options, the main bundle is downloaded like any other resource.
            if (downloadMainBundle) {
                final ManifestResource main = new ManifestResource();
                main.assetName = "static/main.js";
                main.localPath = "static/main.js";
                main.remotePath = mainUrl;
                main.md5 = null;
                // The main script gets three attempts in total, with no MD5, so it is never reused
                // from disk and is always downloaded.
                main.retries = 3;
                resources.add(main);
                // Points to where the file will be after the final rotation moves new to current,
                // not to where it is downloaded.
                mainUrl = getCurrentDirectory() + "/" + main.localPath;
            }
        }

        // setup file download details
        try {
            final JSONArray files = manifest.getJSONArray("f");
            for (int j = 0; j < files.length(); j++) {
                final ManifestResource resource = ManifestResource.parse(files.getJSONObject(j));
                resources.add(resource);
            }
        } catch (JSONException e) {
            Logger.error("Error parsing manifest resources...");
            return false;
        }

        try {
            bundle = BundleConverter.toBundle(manifest);
            // Stored so that readCachedManifest can later match the saved copy against
            // manifestUrl; "l" tells consumers where the installed files live.
            bundle.putString("__sourceURL", manifestUrl);
            bundle.putString("l", getCurrentDirectory());
            return true;

        } catch (JSONException e) {
            Logger.error("Error creating bundle details...");
            return false;
        }
    }

    private String getCurrentDirectory() {
        return cacheDirectory + "/current";
    }

    /**
     * start is captured before the request so that the duration reported on success and on each
     * retry covers all attempts and back-off sleeps.
     */
    private void downloadManifest(final Runnable callback) {
        final long start = System.nanoTime();
        final URL url;
        try {
            url = new URL(manifestUrl);
        } catch (MalformedURLException e) {
            errorMessage = "Malformed manifest URL: " + e.getMessage();
            Logger.error(errorMessage);
            callback.run();
            return;
        }

        // The download, with its retry sleeps, runs in doInBackground on the shared executor, and
        // onPostExecute hands the parsed manifest, possibly null, to onResult.
        new ManifestDownloader(url, headers) {
            private int retryCount = 0;

            @Override
            protected Object doInBackground(Object[] params) {
                return download((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onResult((JSONObject) result);
            }

            protected void onResult(JSONObject manifest) {
                // applyManifest returns false for a null manifest, so an exhausted retry loop ends
                // up here and sets errorMessage.
                if (!applyManifest(manifest)) {
                    Logger.error("Something went wrong. Could not download manifest.");
                    errorMessage = "Failed to download manifest from " + url;
                    callback.run();
                } else {
                    final Map<String, Object> props = new HashMap<>();
                    props.put("try_count", retryCount);
                    props.put("$duration", BundleConverter.elapsedMillis(start, System.nanoTime()));
                    Analytics.getInstance().track(AnalyticsEvents.MANIFEST_DOWNLOADED, props);
                    callback.run();
                }
            }

            @Override
            protected void onPreExecute() {
                final Map<String, Object> props = new HashMap<>();
                // retryCount is still 0 when this start event fires.
                props.put("try_count", retryCount);
                Analytics.getInstance().track(AnalyticsEvents.MANIFEST_STARTED, props);
            }

            @Override
            protected JSONObject download(Void... nothing) {
                JSONObject result = super.download(nothing);
                // With retryLimit 3: attempt one fails, retryCount becomes 1 (sleep 2 s), then 2
                // (sleep 4 s), then 3 stops the loop, which makes three attempts. With -1 the
                // increment is short-circuited, so retryCount stays 0 and every retry waits 1 s.
                while (result == null && (retryLimit == -1 || ++retryCount < retryLimit)) {
                    final Map<String, Object> props = new HashMap<>();
                    props.put("try_count", retryCount);
                    props.put("$duration", BundleConverter.elapsedMillis(start, System.nanoTime()));
                    Analytics.getInstance().track(AnalyticsEvents.MANIFEST_RETRY, props);
                    int backoffTime = 1 << retryCount;
                    Logger.error("Failed to download manifest from " + url + " - retrying in " + backoffTime + " seconds");
                    Sleeper.getInstance().sleep(backoffTime * 1000);
                    result = super.download(nothing);
                }

                return result;
            }
        }.executeOnExecutor(getExecutor(), new Void[0]);
    }

    /**
     * A disabled manifest deletes the current cached manifest and skips downloading, so the next
     * cached start cannot read it from current. Otherwise the manifest is saved only after every
     * resource has reported back.
     */
    private void finishLoad(final Runnable callback) {
        if (isDisabled(bundle)) {
            Logger.info("Disabling unity social.");
            this.removeCachedManifest();
            callback.run();
        } else {
            this.fetchResources(new Runnable() {
                @Override
                public void run() {
                    saveManifest(callback);
                }
            });
        }
    }

    public void removeCachedManifest() {
        RenmeRelFileUtils.removeFile(new File(cacheDirectory + "/current/cached_manifest.json"));
    }

    /**
     * Write failures are only logged; the callback still runs and errorMessage is not set, so the
     * update counts as successful without offline support.
     */
    private void saveManifest(Runnable callback) {
        try {
            final String path = cacheDirectory + "/new/cached_manifest.json";
            if (RenmeRelFileUtils.ensureContainingDirectory(new File(path))) {
                if (!RenmeRelFileUtils.writeFile(path, BundleConverter.toJson(bundle).toString())) {
                    Logger.error("Failed to save manifest - bundle will not be available offline!");
                }
            } else {
                Logger.error("Failed to create directory for manifest - bundle will not be available offline!");
            }
        } catch (JSONException e) {
            Logger.error("Failed to serialize the bundle details as JSON: " + e.getMessage());
        }

        callback.run();
    }

    /**
     * Each resource reports to the countdown exactly once, whether it fails, is reused or is
     * downloaded, so the callback fires after the last one. An empty list skips straight to the
     * callback.
     */
    private void fetchResources(final Runnable callback) {
        if (resources.size() < 1) {
            callback.run();
        } else {
            final CountdownRunnable countdown = new CountdownRunnable(callback, resources.size());
            for (final ManifestResource resource : resources) {
                prepareResource(resource, countdown);
            }
        }
    }

    private void prepareResource(final ManifestResource resource, final Runnable callback) {
        final File base = new File(cacheDirectory + "/new");
        final File file = new File(cacheDirectory + "/new/" + resource.localPath);
        // Stops a localPath such as "../current/x" from writing outside the staging directory.
        if (!isWithinDirectory(base, file)) {
            errorMessage = "Invalid local path for file: " + resource.localPath;
            Logger.error(errorMessage);
            callback.run();
        } else if (!RenmeRelFileUtils.ensureContainingDirectory(file)) {
            errorMessage = "Failed to create directory for file: " + file;
            Logger.error(errorMessage);
            callback.run();
        } else if (reuseLocalResource(resource, file)) {
            callback.run();
        } else {
            downloadResource(resource, file, callback);
        }
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. The trailing separator
     * rejects both the base itself and sibling names, e.g. base /c/new against /c/new2/a.js gives
     * false.
     */
    private static boolean isWithinDirectory(final File base, final File file) {
        try {
            final String basePath = base.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks new, then current, then old; a match in current or old is copied into new, and a
     * failed copy falls through to the next place.
     */
    private boolean reuseLocalResource(final ManifestResource resource, final File file) {
        if (isUpToDate(resource, file)) {
            // already up to date
            return true;
        }
        final File currentFile = new File(cacheDirectory + "/current/" + resource.localPath);
        if (isUpToDate(resource, currentFile)) {
            if (RenmeRelFileUtils.copyFile(currentFile, file)) {
                return true;
            }
        }

        final File oldFile = new File(cacheDirectory + "/old/" + resource.localPath);
        return isUpToDate(resource, oldFile) && RenmeRelFileUtils.copyFile(oldFile, file);

    }

    /**
     * Resources with no MD5 are never treated as up to date, so they are always downloaded; the
     * comparison ignores hex case.
     */
    private boolean isUpToDate(final ManifestResource resource, final File file) {
        return file.exists() &&
                resource.md5 != null &&
                BundleConverter.hashFile(file).equalsIgnoreCase(resource.md5);
    }

    /**
     * The resource's own retry count governs this loop; the default of 0 from parse means one
     * attempt, because ++retryCount < 0 is false.
     */
    private void downloadResource(final ManifestResource resource, final File file, final Runnable callback) {
        final URL url;
        try {
            url = resolveResourceUrl(resource);
        } catch (MalformedURLException e) {
            errorMessage = "Malformed url: " + e.getMessage();
            Logger.error(errorMessage);
            callback.run();
            return;
        }

        final long start = System.nanoTime();
        new AssetDownloader(url, file) {
            private int retryCount = 0;

            @Override
            protected Object doInBackground(Object[] params) {
                return download((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onResult((Boolean) result);
            }

            protected void onResult(Boolean result) {
                if (!result) {
                    // The failure is recorded, but the countdown still advances so the other
                    // downloads and the manifest save go on.
                    errorMessage = "Fetching asset " + url + " failed";
                    Logger.error(errorMessage);
                    callback.run();
                } else {
                    final Map<String, Object> props = new HashMap<>();
                    props.put("try_count", retryCount);
                    props.put("$duration", BundleConverter.elapsedMillis(start, System.nanoTime()));
                    Analytics.getInstance().track(AnalyticsEvents.ASSET_DOWNLOADED, props);
                    callback.run();
                }
            }

            @Override
            protected void onPreExecute() {
                final Map<String, Object> props = new HashMap<>();
                props.put("try_count", retryCount);
                props.put("asset", resource.assetName);
                Analytics.getInstance().track(AnalyticsEvents.ASSET_STARTED, props);
            }

            @Override
            protected Boolean download(Void... nothing) {
                boolean result = super.download(nothing);
                while (!result && (resource.retries == -1 || ++retryCount < resource.retries)) {
                    final Map<String, Object> props = new HashMap<>();
                    props.put("try_count", retryCount);
                    props.put("$duration", BundleConverter.elapsedMillis(start, System.nanoTime()));
                    Analytics.getInstance().track(AnalyticsEvents.ASSET_RETRY, props);
                    // Same doubling back-off as the manifest: 2 s, 4 s, 8 s and so on; with
                    // retries -1 the wait stays 1 s.
                    int backoffTime = 1 << retryCount;
                    Logger.error("Fetching asset " + url + " failed, retrying in " + backoffTime + " seconds");
                    Sleeper.getInstance().sleep(backoffTime * 1000);
                    result = super.download(nothing);
                }
                return result;
            }
        }.executeOnExecutor(getExecutor(), new Void[0]);
    }

    private URL resolveResourceUrl(ManifestResource resource) throws MalformedURLException {
        return resolveUrl(resource.remotePath);
    }

    private URL resolveUrl(String path) throws MalformedURLException {
        final URL manifest = new URL(manifestUrl);
        final URL bundleBase = new URL(manifest, bundle.getString("b"));
        return new URL(bundleBase, path);
    }

    /**
     * Created once per updater and shared by the manifest and all asset downloads; a cached pool
     * lets the assets download concurrently.
     */
    private ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }

        return executor;
    }

    // Runs the callback once this runnable has been run the given number of times.
    private static class CountdownRunnable implements Runnable {
        private Runnable callback;
        private int remaining = 0;

        CountdownRunnable(Runnable callback, int count) {
            this.callback = callback;
            this.remaining = count;
        }

        @Override
        public void run() {
            // The callback fires only on the run that brings remaining to exactly zero; further
            // runs make it negative and do nothing.
            --remaining;
            if (remaining == 0) {
                callback.run();
            }
        }
    }

    /**
     * One entry of the manifest's "f" array, or the main script that applyManifest builds itself.
     */
    private static class ManifestResource {
        String assetName;
        String localPath;
        String remotePath;
        String md5 = null;
        int retries = 0;
        List<String> platforms;

        /**
         * "lf" and "rf" are required and throw JSONException if missing, which makes applyManifest
         * reject the whole manifest. "r", "md5" and "p" are optional, and platforms is an empty
         * list when "p" is absent.
         */
        static ManifestResource parse(JSONObject data) throws JSONException {
            final ManifestResource result = new ManifestResource();
            result.localPath = data.getString("lf");
            result.remotePath = data.getString("rf");
            if (data.has("r")) {
                result.retries = data.getInt("r");
            }
            if (data.has("md5")) {
                result.md5 = data.getString("md5");
            }

            ArrayList<String> platforms = new ArrayList<>();
            if (data.has("p")) {
                JSONArray platformArr = data.getJSONArray("p");
                int length = platformArr.length();
                for (int i = 0; i < length; i++) {
                    platforms.add(platformArr.getString(i));
                }
            }
            result.platforms = platforms;

            return result;
        }

        @Override
        public String toString() {
            return "Local File: " + localPath + " MD5: " + md5 +
                    " Retries: " + retries + " Platforms: " + platforms;
        }
    }
}
