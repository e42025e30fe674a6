/*
 * Fetches a URL with HTTP GET into a temp file while computing its MD5 digest and byte count. It
 * then moves the file into a directory chosen by the caller, under a name made from that digest
 * plus the URL path's extension. The JavaScript promise is resolved with the remote URL, the local
 * path, the md5, the size and the response headers. downloadRemoteFile drives the flow through
 * downloadFileAtURL, pipeStreamWithSummary, generateLocalFileName and headersAsBundle. A failure
 * at any step rejects the promise, and the temporary file is removed afterwards in every case.
 */
package com.zenbevio.renmerel.modules;

import android.os.Bundle;
import android.webkit.URLUtil;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.zenbevio.renmerel.logging.Logger;
import com.zenbevio.renmerel.data.DigestHelper;
import com.zenbevio.renmerel.data.RenmeRelFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

public class USNetworkHelpersModule extends ReactContextBaseJavaModule {

  /**
   * Holds what copying a stream yields: the digest string and the number of bytes copied.
   */
  private static class DownloadSummary {
    public String md5;
    public int size;
  }

  private static class DownloadResult extends DownloadSummary {
    public URL url;
    public File file;
    public Bundle headers;

    /**
     * Reads url and file, so both must be set before the call; downloadRemoteFile first points
     * file at the moved location, so localFile is the final path.
     */
    public Bundle toBundle() {
      Bundle map = new Bundle();
      map.putString("remoteFile", url.toString());
      map.putString("localFile", file.getAbsolutePath());
      map.putString("md5", md5);
      map.putInt("size", size);
      map.putBundle("headers", headers);
      return map;
    }
  }

  private static class HttpStatusException extends Exception {
    public HttpStatusException(int status) {
      super(String.format("Server responded with status %d", status));
    }
  }

  public USNetworkHelpersModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "USNetworkHelpers";
  }

  @ReactMethod
  public void downloadRemoteFile(String urlString, String directory, final Promise promise) {
    File tmpFile = null;

    // Make sure downloads directory exists
    File destinationDir = new File(directory);
    destinationDir.mkdirs();

    try {
      // Parse the URL.
      URL url = new URL(urlString);

      // Create a temporary file for download.
      String fileName = URLUtil.guessFileName(urlString, null, null);
      tmpFile = File.createTempFile(fileName, null);

      // Start downloading.
      DownloadResult response = downloadFileAtURL(url, tmpFile);

      // Move the download to its final name inside the directory.
      String moveFileName = generateLocalFileName(response, directory);
      File moveFile = new File(directory, moveFileName);
      // A rename can't cross file systems; the download is copied there instead.
      if (!tmpFile.renameTo(moveFile) && !RenmeRelFileUtils.copyFile(tmpFile, moveFile)) {
        throw new IOException("Could not move the download to " + moveFile);
      }
      response.file = moveFile;

      promise.resolve(Arguments.fromBundle(response.toBundle()));
    } catch (MalformedURLException e) {
      promise.reject(e);
    } catch (IOException e) {
      promise.reject(e);
    } catch (HttpStatusException e) {
      promise.reject(e);
    } finally {
      // After a successful rename the temp file no longer exists, so the delete only runs after a
      // copy or a failure. A SecurityException is logged instead of replacing the promise's
      // outcome.
      if (tmpFile != null) {
        try {
          if (tmpFile.exists()) {
            tmpFile.delete();
          }
        } catch (SecurityException se) {
          Logger.warn("Failed to delete file: %s", tmpFile.getAbsolutePath());
        }
      }
    }
  }

  //region Download helpers

  private DownloadResult downloadFileAtURL(URL url, File file) throws MalformedURLException, IOException, HttpStatusException {
    DownloadResult response;

    FileOutputStream outputStream = null;
    InputStream inputStream = null;

    try {
      // Open connection.
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("GET");
      connection.connect();

      int status = connection.getResponseCode();
      // Any status other than 200, such as 204 or 404, is rejected with HttpStatusException
      // ("Server responded with status 404") before anything is written to the file.
      if (status != HttpURLConnection.HTTP_OK) {
        connection.disconnect();
        throw new HttpStatusException(status);
      }

      // Pipe data from stream to file.
      outputStream = new FileOutputStream(file);
      inputStream = connection.getInputStream();

      DownloadSummary summary = pipeStreamWithSummary(inputStream, outputStream);

      Logger.debug("Downloaded file %s from %s", file, url);

      response = new DownloadResult();
      response.url = url;
      response.file = file;
      response.md5 = summary.md5;
      response.size = summary.size;
      response.headers = headersAsBundle(connection.getHeaderFields());
    } finally {
      // Both streams are closed on success and on failure; the null checks cover failures that
      // happen before a stream was opened.
      if (outputStream != null) {
        outputStream.close();
      }

      if (inputStream != null) {
        inputStream.close();
      }
    }

    return response;
  }

  private DownloadSummary pipeStreamWithSummary(InputStream src, OutputStream dst) throws IOException {
    // The 16384-byte buffer is reused; each chunk is written and added to the digest before the
    // next read overwrites it.
    byte[] data = new byte[16 * 1024];
    int count;
    int length = 0;

    MessageDigest digest = null;
    try {
      digest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException ex) {
      // Ignore
    }

    // read returns -1 at the end of the stream, which ends the loop. A 40000-byte body might
    // arrive as 16384 + 16384 + 7232, and length would end at 40000.
    while ((count = src.read(data)) > 0) {
      dst.write(data, 0, count);
      digest.update(data, 0, count);
      length += count;
    }

    String md5 = DigestHelper.digestToString(digest);

    DownloadSummary summary = new DownloadSummary();
    summary.md5 = md5;
    summary.size = length;

    return summary;
  }

  private String generateLocalFileName(DownloadResult response, String directory) {
    return response.md5 + getExtensionFromPath(response.url.getPath());
  }

  private String getExtensionFromPath(String urlPath) {
    final String separator = "/";

    // Cutting at the last "/" first keeps dots in directory names out of the result: "/v1.2/data"
    // becomes "/data", which has no dot and yields "", while "/files/archive.tar.gz" yields ".gz".
    int lastSeparatorIdx = urlPath.lastIndexOf(separator);

    if (lastSeparatorIdx != -1) {
      urlPath = urlPath.substring(lastSeparatorIdx);
    }

    int lastDotIdx = urlPath.lastIndexOf(".");

    if (lastDotIdx != -1) {
      return urlPath.substring(lastDotIdx);
    }

    return "";
  }

  private Bundle headersAsBundle(Map<String, List<String>> headers) {
    Bundle bundle = new Bundle();

    // A header with several values keeps only its last non-null value, because each putString
    // replaces the one before it under the same key; HttpURLConnection's null key for the status
    // line is skipped.
    for (Map.Entry<String, List<String>> e : headers.entrySet()) {
      String key = e.getKey();
      for (String value : e.getValue()) {
        if (key != null && value != null) {
          bundle.putString(key, value);
        }
      }
    }

    return bundle;
  }

  //endregion
}
