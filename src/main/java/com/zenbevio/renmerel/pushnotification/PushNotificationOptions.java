/*
 * Holds push notification settings (an enabled flag, a sender id and a backend name) that can only
 * be built through the nested Builder, since the constructor is package-private and the class has
 * no setters.
 */
package com.zenbevio.renmerel.pushnotification;

import com.zenbevio.renmerel.util.annotation.PublicApi;

@PublicApi
public class PushNotificationOptions {
  private boolean enabled = false;
  private String senderId = null;
  private String backend = null;

  PushNotificationOptions() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getBackend() {
    return backend;
  }

  public boolean getEnabled() {
    return enabled;
  }

  public String getSenderId() {
    return senderId;
  }

  @PublicApi
  public static class Builder {
    boolean enabled = false;
    String senderId = null;
    String backend = null;

    /**
     * Copies the builder's current values into a new instance, so later setter calls change only
     * later builds, never an instance already returned.
     */
    public PushNotificationOptions build() {
      final PushNotificationOptions pushNotificationOptions = new PushNotificationOptions();
      pushNotificationOptions.backend = backend;
      pushNotificationOptions.senderId = senderId;
      pushNotificationOptions.enabled = enabled;
      return pushNotificationOptions;
    }

    public Builder setBackend(String backend) {
      this.backend = backend;
      return this;
    }

    public Builder setEnabled(boolean enabled) {
      this.enabled = enabled;
      return this;
    }

    public Builder setSenderId(String senderId) {
      this.senderId = senderId;
      return this;
    }
  }
}
