/*
 * Exposes a native switch to React under the name USAndroidSwitch. The view manager creates
 * SwitchView instances, maps the enabled and on props onto them, and turns user toggles into
 * SwitchChangeEvent objects sent through the UIManagerModule event dispatcher. A custom shadow
 * node supplies the layout size by measuring a throwaway SwitchView once and reusing that size.
 */
package com.zenbevio.renmerel.views.switchview;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;
import com.facebook.yoga.YogaNodeAPI;

public class USSwitchManager extends SimpleViewManager<SwitchView> {
  private static final String REACT_CLASS = "USAndroidSwitch";
  /**
   * One shared listener serves every switch. It finds the target through the view id and gets the
   * dispatcher from the view's context, which must be a ReactContext (the views are created with a
   * ThemedReactContext).
   */
  private static final CompoundButton.OnCheckedChangeListener ON_CHECKED_CHANGE_LISTENER =
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          ((ReactContext) buttonView.getContext())
              .getNativeModule(UIManagerModule.class)
              .getEventDispatcher()
              .dispatchEvent(new SwitchChangeEvent(buttonView.getId(), isChecked));
        }
      };

  @Override
  protected void addEventEmitters(ThemedReactContext reactContext, SwitchView view) {
    view.setOnCheckedChangeListener(ON_CHECKED_CHANGE_LISTENER);
  }

  @Override
  public LayoutShadowNode createShadowNodeInstance() {
    return new SwitchShadowNode();
  }

  @Override
  protected SwitchView createViewInstance(ThemedReactContext reactContext) {
    SwitchView switchView = new SwitchView(reactContext);
    // setShowText exists only on API 21 and later, so older devices skip hiding the on/off labels.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      switchView.setShowText(false);
    }
    return switchView;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  public Class getShadowNodeClass() {
    return SwitchShadowNode.class;
  }

  /**
   * With no enabled prop given, the switch is enabled.
   */
  @ReactProp(defaultBoolean = true, name = "enabled")
  public void setEnabled(SwitchView view, boolean enabled) {
    view.setEnabled(enabled);
  }

  @ReactProp(name = "on")
  public void setOn(SwitchView view, boolean on) {
    // Detach the listener so a programmatic change does not emit an event
    view.setOnCheckedChangeListener(null);
    view.setOn(on);
    // The listener is reattached afterwards so later user toggles still emit events.
    view.setOnCheckedChangeListener(ON_CHECKED_CHANGE_LISTENER);
  }

  /**
   * Yoga calls measure() for this node, and the result ignores the sizes and modes it passes in.
   */
  private static class SwitchShadowNode extends LayoutShadowNode implements YogaMeasureFunction {
    private boolean measured;
    private int measuredHeight;
    private int measuredWidth;

    private SwitchShadowNode() {
      setMeasureFunction(this);
    }

    @Override
    public long measure(YogaNodeAPI node, float width, YogaMeasureMode widthMode, float height, YogaMeasureMode heightMode) {
      // The switch has a fixed size, so it is measured once and cached
      if (!measured) {
        SwitchView view = new SwitchView(getThemedContext());
        // Under UNSPECIFIED the size part of the spec is ignored, so the view reports its natural
        // size.
        int spec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        measuredWidth = view.getMeasuredWidth();
        measuredHeight = view.getMeasuredHeight();
        measured = true;
      }

      // Width and height are packed into the single long value Yoga expects.
      long result = YogaMeasureOutput.make(measuredWidth, measuredHeight);
      return result;
    }
  }
}
