package com.zenbevio.renmerel.pushnotification;

import android.content.Context;

import com.zenbevio.renmerel.logging.Logger;

/**
 * Keeps the push notification options the game gave. Tokens and notifications reach JavaScript
 * through ReactEventBridge, which the host app calls.
 */
public class PushNotificationManager {
  private PushNotificationOptions options = null;

  private static class InstanceHolder {
    static final PushNotificationManager INSTANCE = new PushNotificationManager();
  }

  private PushNotificationManager() {
  }

  public static PushNotificationManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Null options or options without a sender id leave push notifications off.
   */
  public void initialize(Context context, PushNotificationOptions options) {
    this.options = options;
    if (options == null || options.getSenderId() == null) {
      Logger.info("Push notifications are off.");
    } else {
      Logger.info("Push notifications are on: backend %s, sender id %s", options.getBackend(), options.getSenderId());
    }
  }

  public PushNotificationOptions getOptions() {
    return options;
  }
}
