/*
 * Downloads a font from a URL given by JavaScript into a temporary file, loads it as a typeface
 * and registers it with React Native's font manager so that text using the family "unity" draws
 * with it. Every outcome goes through one node-style callback: a map with a "message" key as the
 * first argument on failure, or null and null on success. The download runs in a FileDownloadTask
 * subclass, and its completion hook does the loading and the registration.
 */
package com.zenbevio.renmerel.modules;

import android.graphics.Typeface;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.views.text.ReactFontManager;
import com.zenbevio.renmerel.logging.Logger;
import com.zenbevio.renmerel.communication.FileDownloadTask;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class USFontLoaderModule extends ReactContextBaseJavaModule {

  public USFontLoaderModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "USFontLoader";
  }

  @ReactMethod
  public void loadFontAtURL(String url, final Callback callback) {
    final Bundle error = new Bundle();
    URL fontUrl;

    try {
      fontUrl = new URL(url);
    } catch (MalformedURLException ex) {
      error.putString("message", "Malformed URL: " + ex.getMessage());
      callback.invoke(Arguments.fromBundle(error), null);
      return;
    }

    // The guessed name only becomes the prefix of a newly created, uniquely named temp file, so
    // two loads of the same URL write to different files.
    String fileName = URLUtil.guessFileName(url, null, null);
    final File file;
    try {
      file = File.createTempFile(fileName, null);
    } catch (IOException ex) {
      error.putString("message", "Creating temporary file failed: " + ex.getMessage());
      callback.invoke(Arguments.fromBundle(error), null);
      return;
    }

    Logger.debug("Loading font from: " + fontUrl);

    // onPostExecute receives whether the download succeeded, and the file is parsed only after a
    // successful transfer.
    final FileDownloadTask downloadTask = new FileDownloadTask(fontUrl, file) {
      @Override
      protected void onPostExecute(Boolean downloaded) {
        if (!downloaded) {
          error.putString("message", "Font download failed");
          callback.invoke(Arguments.fromBundle(error), null);
          return;
        }

        String localUrl = file.getPath();
        Typeface typeface = Typeface.createFromFile(localUrl);
        if (typeface != null) {
          Logger.debug("Font download successful. Local file: " + localUrl);
          // The family "unity" and the NORMAL style are fixed, so each successful load replaces
          // the typeface registered earlier for that pair.
          ReactFontManager.getInstance().setTypeface("unity", Typeface.NORMAL, typeface);
          callback.invoke(null, null);
        } else {
          error.putString("message", "Invalid font");
          callback.invoke(Arguments.fromBundle(error), null);
          return;
        }
      }
    };

    downloadTask.execute();
  }
}
