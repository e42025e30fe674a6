/*
 * Fetches a URL into a local file. doInBackground runs the static download on AsyncTask's worker
 * thread, and AssetDownloader calls the same static method directly.
 */
package com.zenbevio.renmerel.communication;

import android.os.AsyncTask;

import com.zenbevio.renmerel.data.RenmeRelFileUtils;
import com.zenbevio.renmerel.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file; the result is true only when the server answered HTTP 200.
 */
public class FileDownloadTask extends AsyncTask<Void, Void, Boolean> {
    private final URL url;
    private final File file;

    public FileDownloadTask(URL url, File file) {
        this.url = url;
        this.file = file;
    }

    @Override
    protected Boolean doInBackground(Void... nothing) {
        return download(url, file);
    }

    static boolean download(URL url, File file) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // Only 200 counts. Any other code, even another 2xx, is logged and returns false
            // before the file is opened, so the file is left as it was.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.error("Download of %s answered %d", url, connection.getResponseCode());
                return false;
            }
            // FileOutputStream creates or truncates the file here, so an IOException during the
            // copy can leave it partly written while the result is false.
            RenmeRelFileUtils.copy(connection.getInputStream(), new FileOutputStream(file));
            return true;
        } catch (IOException e) {
            Logger.error("Download of %s failed: %s", url, e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
