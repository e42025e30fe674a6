/*
 * Creates a React root view for a host activity, adds it over the activity's content on attach and
 * removes it from its parent on release. The view's subclass broadcasts each window focus change
 * with a boolean flag. The back-button handler passes back presses that React hands over on to the
 * activity.
 */
package com.zenbevio.renmerel.views.react;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/**
 * Holds the SDK's React root view over the host activity's content. Window focus changes of the
 * view are sent as a local broadcast, for the game engine to follow.
 */
public class ReactRootContainer implements DefaultHardwareBackBtnHandler {
    /**
     * Receivers register with LocalBroadcastManager for this action and read the boolean focus
     * state from EXTRA_HAS_WINDOW_FOCUS.
     */
    public static final String ACTION_WINDOW_FOCUS_CHANGED = "com.zenbevio.renmerel.internal.window_focus_changed";
    public static final String EXTRA_HAS_WINDOW_FOCUS = "com.zenbevio.renmerel.internal.has_window_focus";

    private final Activity activity;
    private final ReactRootView rootView;

    public ReactRootContainer(final Activity activity, ReactInstanceManager reactInstanceManager) {
        this.activity = activity;
        this.rootView = new ReactRootView(activity) {
            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                // The superclass call comes first so React's own focus handling still runs before
                // the broadcast.
                super.onWindowFocusChanged(hasWindowFocus);
                Intent intent = new Intent(ACTION_WINDOW_FOCUS_CHANGED);
                intent.putExtra(EXTRA_HAS_WINDOW_FOCUS, hasWindowFocus);
                // LocalBroadcastManager delivers the intent only to receivers inside this app's
                // process.
                LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
            }
        };
    }

    public ReactRootView getView() {
        return rootView;
    }

    /**
     * Adds the view over the activity's content, unless it is already there.
     */
    public void attach() {
        // The parent check makes repeated attach calls do nothing, since adding a view that
        // already has a parent throws IllegalStateException.
        if (rootView.getParent() == null) {
            activity.addContentView(rootView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void release() {
        ViewParent parent = rootView.getParent();
        // A view that was never attached or is already released has no parent, so release then
        // does nothing.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(rootView);
        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        activity.onBackPressed();
    }
}
