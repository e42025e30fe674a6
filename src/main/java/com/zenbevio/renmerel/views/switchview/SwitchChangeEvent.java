package com.zenbevio.renmerel.views.switchview;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Tells JavaScript that the user toggled a switch. It reaches the component's onChange as
 * {target: viewTag, value}.
 */
public class SwitchChangeEvent extends Event<SwitchChangeEvent> {
  public static final String EVENT_NAME = "topChange";

  private final boolean value;

  /**
   * @param viewId the switch's view id, which is its React tag
   * @param value  the new checked state
   */
  public SwitchChangeEvent(int viewId, boolean value) {
    super(viewId);
    this.value = value;
  }

  public boolean getValue() {
    return value;
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), serializeEventData());
  }

  private WritableMap serializeEventData() {
    WritableMap eventData = Arguments.createMap();
    eventData.putInt("target", getViewTag());
    eventData.putBoolean("value", getValue());
    return eventData;
  }
}
