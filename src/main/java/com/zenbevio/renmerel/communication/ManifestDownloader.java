/*
 * Downloads and parses the manifest JSON over HTTP with caller-supplied headers, for a subclass to
 * run off the main thread. After each attempt, whether it succeeds or fails, it sends a local
 * broadcast saying whether a manifest came back, so receivers in the app can react to
 * connectivity.
 */
package com.zenbevio.renmerel.communication;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.zenbevio.renmerel.ActivityTracker;
import com.zenbevio.renmerel.data.RenmeRelFileUtils;
import com.zenbevio.renmerel.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fetches the manifest; the subclass runs download() in doInBackground and takes the result.
 * Each attempt tells the app whether the manifest server could be reached.
 */
public abstract class ManifestDownloader extends AsyncTask<Object, Object, Object> {
    /**
     * Action and extra key of that broadcast; the extra is a boolean.
     */
    private static final String CONNECTIVITY_CHANGED = "com.zenbevio.renmerel.communication.CONNECTIVITY_CHANGED";
    private static final String CONNECTED = "com.zenbevio.renmerel.communication.CONNECTED";

    private final URL url;
    private final Map<String, String> headers;

    public ManifestDownloader(URL url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    // GET with the headers; the parsed manifest, or null on any failure.
    protected JSONObject download(Void... nothing) {
        JSONObject result = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Only a 200 answer reads the body: it is buffered whole, decoded as UTF-8 and parsed.
            // A non-200 code leaves result null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                RenmeRelFileUtils.copy(connection.getInputStream(), out);
                result = new JSONObject(out.toString("UTF-8"));
            } else {
                Logger.error("Manifest download from %s answered %d", url, connection.getResponseCode());
            }
        } catch (Exception e) {
            // Catches Exception broadly, so a body that is not valid JSON also ends as null
            // instead of being thrown.
            Logger.error("Manifest download from %s failed: %s", url, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Runs after the connection is closed. With no current activity nothing is broadcast, but
        // the result is still returned. A 200 answer with unparsable JSON is reported as not
        // connected.
        Activity activity = ActivityTracker.getCurrentActivity();
        if (activity != null) {
            Intent intent = new Intent(CONNECTIVITY_CHANGED);
            intent.putExtra(CONNECTED, result != null);
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
        }
        return result;
    }
}
