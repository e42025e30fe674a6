package com.zenbevio.renmerel.modules;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.zenbevio.renmerel.RenmeRel;
import com.zenbevio.renmerel.data.BundleConverter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Relays calls from JavaScript to the host's RenmeRel.Listener. A call is dropped when there is
 * no RenmeRel instance or no listener at the moment it arrives.
 */
public class USDelegateModule extends ReactContextBaseJavaModule {

    private RenmeRel mRenmeRel;

    public USDelegateModule(ReactApplicationContext reactContext, RenmeRel renmeRel) {
        super(reactContext);
        mRenmeRel = renmeRel;
    }

    @Override
    public String getName() {
        return "USDelegateManager";
    }

    private boolean hasListener() {
        return mRenmeRel != null && mRenmeRel.getListener() != null;
    }

    /**
     * The listener check runs on the calling thread, but r runs later on the React UI queue
     * thread. Each runnable fetches the listener again when it runs.
     */
    private void runWithListener(Runnable r) {
        if (hasListener()) {
            getReactApplicationContext().runOnUiQueueThread(r);
        }
    }

    /**
     * Called from JavaScript once initialization has finished.
     */
    @ReactMethod
    public void onInitialized() {
        // Receivers match on the action string "executeRunAfterInit", so it must stay in step with
        // their filter.
        if (mRenmeRel != null) {
            // Fire event to allow any waiting runAfterInit() calls to execute.
            Intent intent = new Intent("executeRunAfterInit");
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getReactApplicationContext().getApplicationContext());
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Tells the listener that the game should pause.
     */
    @ReactMethod
    public void gameShouldPause() {
        runWithListener(new Runnable() {
            @Override
            public void run() {
                RenmeRel.Listener listener = mRenmeRel.getListener();
                listener.gameShouldPause();
            }
        });
    }

    /**
     * Tells the listener that the game should resume.
     */
    @ReactMethod
    public void gameShouldResume() {
        runWithListener(new Runnable() {
            @Override
            public void run() {
                RenmeRel.Listener listener = mRenmeRel.getListener();
                listener.gameShouldResume();
            }
        });
    }

    /**
     * Informs the host application that the user has started a challenge.
     *
     * @param challenge - A ChallengeData dictionary.
     * @param metadata - a dictionary of key-value data for the challenge.
     */
    @ReactMethod
    public void challengeStarted(final ReadableMap challenge, final ReadableMap metadata) {
        runWithListener(new Runnable() {
            @Override
            public void run() {
                RenmeRel.Listener listener = mRenmeRel.getListener();
                listener.challengeStarted(BundleConverter.toMap(challenge), BundleConverter.toMap(metadata));
            }
        });
    }

    /**
     * Informs the host application that the user has claimed a reward.
     *
     * @param metadata - a dictionary of key-value data for the reward.
     */
    @ReactMethod
    public void rewardClaimed(final ReadableMap metadata) {
        runWithListener(new Runnable() {
            @Override
            public void run() {
                RenmeRel.Listener listener = mRenmeRel.getListener();
                listener.rewardClaimed(BundleConverter.toMap(metadata));
            }
        });
    }

    /**
     * Stores the entry point state and passes it to the listener.
     *
     * @param state - Dictionary to set
     */
    @ReactMethod
    public void updateEntryPointState(final ReadableMap state) {
        runWithListener(new Runnable() {
            @Override
            public void run() {
                // The state is converted once, so the stored state and the listener receive the
                // same map object.
                Map<String,Object> stateMap = BundleConverter.toMap(state);
                // The state is stored before the listener is notified, so a listener that reads it
                // back from mRenmeRel during the callback sees the new value.
                mRenmeRel.setEntryPointState(stateMap);

                RenmeRel.Listener listener = mRenmeRel.getListener();
                listener.updateEntryPointState(stateMap);
            }
        });
    }

    /**
     * Calls the listener's unitySendMessage(String, String) by reflection, if it has one.
     */
    @ReactMethod
    public void unitySendMessage(final String identifier, final String text) {
        runWithListener(new Runnable() {
            @Override
            public void run() {
                RenmeRel.Listener listener = mRenmeRel.getListener();

                // A missing method, an access failure or an exception thrown inside the method is
                // swallowed, and the bridge call returns normally.
                try {
                    // getDeclaredMethod finds only a method declared on the listener's own class,
                    // not an inherited one. setAccessible allows a non-public method to be
                    // invoked.
                    Method method = listener.getClass().getDeclaredMethod("unitySendMessage", String.class, String.class);
                    method.setAccessible(true);
                    method.invoke(listener, identifier, text);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    // ignored
                }

            }
        });
    }

}
