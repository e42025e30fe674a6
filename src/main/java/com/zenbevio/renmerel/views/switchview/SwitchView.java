package com.zenbevio.renmerel.views.switchview;

import android.content.Context;
import android.widget.Switch;

/**
 * The native switch behind the JavaScript USAndroidSwitch component. USSwitchManager creates it
 * and sets its props.
 */
public class SwitchView extends Switch {

  public SwitchView(Context context) {
    super(context);
  }

  /**
   * Sets the checked state from the "on" prop. Setting the state it already has changes nothing
   * and tells no listener.
   */
  public void setOn(boolean on) {
    if (isChecked() != on) {
      setChecked(on);
    }
  }
}
