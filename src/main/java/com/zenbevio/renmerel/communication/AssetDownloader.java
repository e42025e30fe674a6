package com.zenbevio.renmerel.communication;

import android.os.AsyncTask;

import java.io.File;
import java.net.URL;

/**
 * Fetches one bundle file; the subclass runs download() in doInBackground and takes the result.
 */
public abstract class AssetDownloader extends AsyncTask<Object, Object, Object> {
    private final URL url;
    private final File file;

    public AssetDownloader(URL url, File file) {
        this.url = url;
        this.file = file;
    }

    // GET into the file; true only on HTTP 200.
    protected Boolean download(Void... nothing) {
        return FileDownloadTask.download(url, file);
    }
}
