/*
 * Lets JavaScript download a bundle, or load and install one, through a Prefetcher configured from
 * an options map. Each call builds its own Prefetcher, so calls share no state. Both methods pass
 * a completion Runnable that rejects the promise with code "error" when getError returns a
 * message, and otherwise resolves it with the Prefetcher's result bundle.
 */
package com.zenbevio.renmerel.modules;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.zenbevio.renmerel.communication.Prefetcher;

public class USPrefetchModule extends ReactContextBaseJavaModule {

  /**
   * Only keys present in the map are copied, so an omitted option keeps whatever value a new
   * PrefetchOptions starts with.
   */
  private static Prefetcher createPrefetchFromOptions(ReadableMap options) {
    Prefetcher.PrefetchOptions opts = new Prefetcher.PrefetchOptions();

    if (options.hasKey("manifestURL")) {
      opts.manifestURL = options.getString("manifestURL");
    }

    if (options.hasKey("cachingEnabled")) {
      opts.cachingEnabled = options.getBoolean("cachingEnabled");
    }

    if (options.hasKey("directory")) {
      opts.directory = options.getString("directory");
    }

    if (options.hasKey("manifestRetries")) {
      opts.manifestRetries = options.getInt("manifestRetries");
    }

    if (options.hasKey("headers")) {
      ReadableMap headersMap = options.getMap("headers");
      ReadableMapKeySetIterator headersMapIt = headersMap.keySetIterator();
      while (headersMapIt.hasNextKey()) {
        String key = headersMapIt.nextKey();
        // Each value is read with getString, so the headers map is expected to hold string values
        // keyed by header name.
        opts.headers.put(key, headersMap.getString(key));
      }
    }

    return new Prefetcher(opts);
  }

  public USPrefetchModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "USPrefetch";
  }

  @ReactMethod
  public void downloadBundle(ReadableMap options, final Promise promise) {
    final Prefetcher prefetcher = createPrefetchFromOptions(options);
    prefetcher.download(new Runnable() {
      public void run() {
        // The error is checked first, and the result bundle is read only when getError returned
        // null.
        String error = prefetcher.getError();
        if (error != null) {
          promise.reject("error", error);
        } else {
          promise.resolve(Arguments.fromBundle(prefetcher.getResultBundle()));
        }
      }
    });
  }

  @ReactMethod
  public void loadBundleAndInstall(ReadableMap options, final Promise promise) {
    final Prefetcher prefetcher = createPrefetchFromOptions(options);
    prefetcher.loadAndInstall(new Runnable() {
      public void run() {
        // Same completion handling as downloadBundle, which runs after loadAndInstall finishes.
        String error = prefetcher.getError();
        if (error != null) {
          promise.reject("error", error);
        } else {
          promise.resolve(Arguments.fromBundle(prefetcher.getResultBundle()));
        }
      }
    });
  }
}
