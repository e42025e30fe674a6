/*
 * Drives an embedded React Native experience inside a host activity. initialize registers
 * local-broadcast receivers and activity callbacks, then asks a BundleUpdater for the manifest and
 * JS bundle; when that arrives, it builds a ReactInstanceManager and mounts its root view over the
 * current activity. Tags, color theme, entry point settings and notification position are written
 * into the shared initialProps bundle, so a later mount sees them, and are also pushed to the
 * running app through ReactEventBridge. Broadcasts from the bridge module trigger reload, teardown
 * or crash recovery, and entryPointClicked picks a dialog or forwards the click based on the
 * readiness flags.
 */
package com.zenbevio.renmerel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.BV.LinearGradient.LinearGradientPackage;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.facebook.react.shell.MainReactPackage;
import com.lwansbrough.RCTCamera.RCTCameraPackage;
import com.rnfs.RNFSPackage;
import com.zenbevio.renmerel.util.DeviceIdProvider;
import com.zenbevio.renmerel.logging.Logger;
import com.zenbevio.renmerel.common.annotation.Keep;
import com.zenbevio.renmerel.communication.BackoffScheduler;
import com.zenbevio.renmerel.communication.BundleUpdater;
import com.zenbevio.renmerel.communication.GameServicesNativeWrapper;
import com.zenbevio.renmerel.data.Analytics;
import com.zenbevio.renmerel.data.AnalyticsEvents;
import com.zenbevio.renmerel.data.BundleConverter;
import com.zenbevio.renmerel.data.UserTagStore;
import com.zenbevio.renmerel.modules.USBridgeModule;
import com.zenbevio.renmerel.pushnotification.PushNotificationManager;
import com.zenbevio.renmerel.pushnotification.PushNotificationOptions;
import com.zenbevio.renmerel.views.react.ReactRootContainer;
import com.unity3d.rctavplayer.RCTAVPlayerPackage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the RenmeRel API and listens for React instance events, so onReactContextInitialized
 * can flip reactContextReady when the JS context is up. Most state is plain fields used from
 * callbacks, receivers and UI-thread runnables. The setters that touch initialProps, the manifest
 * server and the color theme are synchronized.
 */
class RenmeRelImpl
extends RenmeRel
implements ReactInstanceManager.ReactInstanceEventListener {
    private static final String TAG = RenmeRelImpl.class.getSimpleName();

    private String clientId = null;
    /**
     * Name of the React component to run. It is null until attachToWindow, and while it is null
     * initReactNative builds the instance without mounting it.
     */
    private String moduleName = null;
    /**
     * Copied into initialProps only when initReactNative runs, so a theme set later reaches the
     * app at the next build or reload.
     */
    private Bundle colorTheme = new Bundle();
    /**
     * Set at the end of initialize. A second call after that returns early and does nothing.
     */
    private boolean initialized = false;
    /**
     * True once the React context reports initialized. entryPointClicked needs it before
     * forwarding a click, and every teardown clears it.
     */
    private boolean reactContextReady = false;
    /**
     * Set by destroyReactInstance and cleared by initReactNative and reload. While it is true,
     * entryPointClicked shows the disabled dialog.
     */
    private boolean destroyed = false;
    /**
     * Held so the init and connectivity broadcasts can dismiss these dialogs; each is null when
     * its dialog is not showing.
     */
    private AlertDialog progressDialog = null;
    private AlertDialog noConnectionDialog = null;
    private ReactInstanceManager reactInstanceManager;
    /**
     * Whether onHostResume has been sent for the current instance. It is reset by reload, by
     * teardown and by destruction of the activity holding the root view.
     */
    private boolean viewAttached = false;
    /**
     * Props passed to startReactApplication on every mount. The setters keep writing into it, so a
     * remount carries current values.
     */
    private Bundle initialProps = new Bundle();
    private Listener listener = null;
    private BundleUpdater bundleClient;
    private boolean reactInitialized = false;
    /**
     * System.nanoTime of the last enableEntryPointUpdates, used for the duration tracked on
     * disable.
     */
    private long entryPointTimestamp = 0;
    /**
     * Last settings passed to setEntryPointSettings; null until enable or disable is first called.
     */
    private Bundle entryPointSettings = null;
    /**
     * Mutable state map handed to callers. initReactNative clears it and seeds imageURL and
     * notificationCount.
     */
    private Map<String, Object> entryPointState = new HashMap<>();
    private UserTagStore userTagStore = new UserTagStore();
    /**
     * Caller-set override. When it is null, getManifestServer builds the default URL from the
     * pixel ratio.
     */
    private String manifestServer = null;
    private String gameServicesKey;
    private String gameServicesSecret;

    /**
     * Counts reloads done by recoverFromCrash. After three, recovery drops the cached manifest
     * instead of reloading.
     */
    private int recoveryAttempts = 0;

    /**
     * Created on the UI thread in initialize. The native exception handler posts delayed crash
     * recovery to it.
     */
    private Handler uiHandler;
    private ReactRootContainer reactRootView = null;
    /**
     * Bound to the main looper. Its pending callbacks are cleared whenever a tracked activity
     * pauses.
     */
    private Handler mainHandler = null;

    /**
     * Sets up analytics, activity tracking, the local broadcasts that drive dialogs and the
     * instance lifecycle, push notifications and game services. It then starts the bundle
     * download, whose completion leads to onBundleLoaded. The initialized flag is set last, so if
     * any step throws, a later call runs every step again.
     */
    @Override
    public void initialize(final Activity hostActivity, String clientId, final PushNotificationOptions pushNotificationOptions) {
        if (initialized) {
            Log.w(TAG, "RenmeRel already initialized...");
            return;
        }

        // The handler is created on the UI thread, which may differ from the calling thread.
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiHandler = new Handler();
            }
        });

        this.clientId = clientId;

        // Unlike uiHandler, this handler exists as soon as this line runs, whatever thread calls
        // initialize.
        mainHandler = new Handler(Looper.getMainLooper());
        Analytics.getInstance().init(hostActivity.getApplicationContext(), "https://analytics.vendor.example", this.clientId);
        Analytics.getInstance().setProperty("client_id", clientId);
        Analytics.getInstance().setProperty("sdk_version", "0.12.0");

        Analytics.getInstance().track(AnalyticsEvents.INITIALIZE);

        String buildType;
        if ("production".equals("production")) {
            buildType = "";
        } else {
            buildType = String.format(" (%s)", "production");
        }

        Logger.info("Initializing Unity Social SDK version %s%s with client ID %s", "0.12.0", buildType, clientId);
        // Registering the host activity lets later code fetch the current activity through
        // ActivityTracker. HostActivityCallbacks mounts, pauses and drops the React root as
        // activities come and go.
        ActivityTracker.register(hostActivity);
        ActivityTracker.setActivityListener(new HostActivityCallbacks());

        // Receivers are registered with the application context's LocalBroadcastManager, so only
        // in-process broadcasts sent through that manager reach them.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(hostActivity.getApplicationContext());
        // Fired after the React app signals init. It reports success to the listener and, if a
        // loading dialog from entryPointClicked is up, closes it and sends the click event with an
        // empty image URL via clearPendingState.
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifyInitialized(true);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    clearPendingState();
                }
            }
        }, new IntentFilter("executeRunAfterInit"));

        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A connectivity change closes the no-connection dialog only when the extra
                // reports connected; a missing extra counts as disconnected.
                boolean connected = intent.getBooleanExtra("com.zenbevio.renmerel.communication.CONNECTED", false);
                if (connected && noConnectionDialog != null) {
                    noConnectionDialog.dismiss();
                    noConnectionDialog = null;
                    clearPendingState();
                }
            }
        }, new IntentFilter("com.zenbevio.renmerel.communication.CONNECTIVITY_CHANGED"));

        // The three bridge intents map to reload, full teardown and crash recovery through the
        // receiver fields declared near the end of the class.
        broadcastManager.registerReceiver(reloadReceiver, new IntentFilter(USBridgeModule.INTENT_RELOAD));

        broadcastManager.registerReceiver(deinitializeReceiver, new IntentFilter(USBridgeModule.INTENT_DEINITIALIZE));

        broadcastManager.registerReceiver(recoverReceiver, new IntentFilter(USBridgeModule.INTENT_RECOVER));

        PushNotificationManager.getInstance().initialize(hostActivity.getApplicationContext(), pushNotificationOptions);

        // Starts the asynchronous bundle fetch. React Native is built later from onBundleLoaded,
        // not here.
        initializeCommunication(hostActivity.getApplicationContext());

        GameServicesNativeWrapper.initialize(clientId, gameServicesKey, gameServicesSecret);

        // Seeds the notification position at (0, 0) into initialProps before any mount.
        showNotifications();
        initialized = true;
    }

    /**
     * Returns true when the manifest URL's host differs from the default storage host. A URL that
     * cannot be parsed is logged and counts as not custom.
     */
    private boolean isCustomManifestServer() {
        boolean custom = false;

        try {
            String host = new URL(getManifestServer()).getHost();
            if (!host.equals("bucket.storage.example")) {
                custom = true;
            }
        } catch (Exception e) {
            Logger.error("Invalid manifest server");
        }

        return custom;
    }

    /**
     * Reads the first row's first column as JSON and returns its access_token. An empty cursor, a
     * value that is not JSON, a missing key or an empty token all give null; for example,
     * {"access_token":""} yields null.
     */
    private static String readAccessToken(Cursor cursor) {
        String accessToken = null;
        if (cursor.getCount() >= 1 && cursor.moveToFirst()) {
            try {
                String value = cursor.getString(0);
                JSONObject parsedValue = new JSONObject(value);
                String loadedToken = parsedValue.getString("access_token");
                if (loadedToken != null && !loadedToken.isEmpty()) {
                    accessToken = loadedToken;
                }
            } catch (JSONException e) {
                // invalid value, ignore
            }
        }
        return accessToken;
    }

    /**
     * Looks up the session entry in catalystLocalStorage, the key-value table written by React
     * Native's storage module. The cursor is closed in the finally block even if reading throws.
     */
    private String loadAccessToken(Context applicationContext) {
        String accessToken = null;
        ReactDatabaseSupplier dbs = ReactDatabaseSupplier.getInstance(applicationContext);
        String[] sessionKey = {"US:SESSION:2"};
        Cursor cursor = dbs.get().query("catalystLocalStorage", new String[]{"value"}, "key = ?", sessionKey, null, null, null);
        try {
            accessToken = readAccessToken(cursor);
        } finally {
            cursor.close();
        }

        return accessToken;
    }

    /**
     * Builds identifying headers for manifest and bundle requests. Device model and OS version are
     * added only when non-null. The bearer token is added only when one is stored and the manifest
     * host is not the default storage host, so the default host never receives it.
     */
    private Map<String, String> createRequestHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-bundle-id", context.getPackageName());
        headers.put("x-vendor-id", DeviceIdProvider.getVendorId(context));
        headers.put("x-client-id", clientId);
        headers.put("x-platform", "android");
        if (Build.MODEL != null) {
            headers.put("x-device-type", Build.MODEL);
        }
        if (Build.VERSION.RELEASE != null) {
            headers.put("x-os-version", Build.VERSION.RELEASE);
        }

        String accessToken = loadAccessToken(context);
        if (accessToken != null && isCustomManifestServer()) {
            headers.put("Authorization", "Bearer " + accessToken);
        }

        return headers;
    }

    /**
     * Packs the manifest URL, the headers and the download flags into options. It is called both
     * for the first load and for the background refresh, so each run rereads the stored token and
     * the manifest server.
     */
    private BundleUpdater.BundleOptions createCommunicationConfig(Context applicationContext) {
        BundleUpdater.BundleOptions config = new BundleUpdater.BundleOptions();
        config.manifestUrl = getManifestServer();
        config.preferCache = !"production".equals("local");
        config.headers = createRequestHeaders(applicationContext);
        config.downloadMainBundle = true;
        return config;
    }

    /**
     * The $android tag goes in first, so it is already in initialProps before any mount. The start
     * time is taken just before update, so the callback can report the load time in milliseconds.
     */
    private void initializeCommunication(final Context applicationContext) {
        addTags(new String[]{"$android"});
        bundleClient = new BundleUpdater(createCommunicationConfig(applicationContext));
        final long start = System.nanoTime();
        bundleClient.update(new Runnable() {
            @Override
            public void run() {
                long end = System.nanoTime();
                double duration = BundleConverter.elapsedMillis(start, end);
                onBundleLoaded(applicationContext, duration);
            }
        });
    }

    /**
     * Both paths first store manifest details for analytics. A fetch error or a manifest marked
     * disabled ends with notifyInitialized(false) and no React instance; otherwise a background
     * refresh may start and React Native is built.
     */
    private void onBundleLoaded(Context applicationContext, double duration) {
        Logger.info("Bundle loaded initializing react native.");
        final Bundle manifest = bundleClient.getBundle();
        storeBundleDetails(manifest);

        Map<String, Object> properties = new HashMap<>();
        properties.put("$duration", duration);

        if (bundleClient.getErrorMessage() != null || BundleUpdater.isDisabled(manifest)) {
            Analytics.getInstance().track(AnalyticsEvents.REACT_NATIVE_INIT, properties);
            notifyInitialized(false);
        } else {
            Analytics.getInstance().track(AnalyticsEvents.BUNDLE_LOADED, properties);
            refreshBundle(applicationContext);
            initReactNative();
        }
    }

    /**
     * Copies the manifest id and JS version into analytics properties and switches analytics to
     * the manifest's server. Each is skipped when absent, and a null manifest changes nothing.
     */
    private void storeBundleDetails(Bundle manifest) {
        if (manifest != null) {
            String bundleId = BundleUpdater.getId(manifest);
            if (bundleId != null) {
                Analytics.getInstance().setProperty("manifest_id", bundleId);
            }

            String bundleVersion = BundleUpdater.getVersion(manifest);
            if (bundleVersion != null) {
                Analytics.getInstance().setProperty("js_version", bundleVersion);
            }

            String analyticsServer = BundleUpdater.getAnalyticsServer(manifest);
            if (analyticsServer != null) {
                Analytics.getInstance().setAnalyticsServer(analyticsServer);
            }
        }
    }

    /**
     * Runs only when the first load came from cache: a second updater fetches fresh content. A
     * successful result is announced to the running app through sendBundleRefreshed, while
     * bundleClient stays as it is; failures are ignored.
     */
    private void refreshBundle(final Context applicationContext) {
        if (bundleClient.isUsingCache()) {
            final BundleUpdater refresher = new BundleUpdater(createCommunicationConfig(applicationContext));
            final long start = System.nanoTime();
            refresher.ensureLoaded(new Runnable() {
                @Override
                public void run() {
                    long end = System.nanoTime();
                    double duration = BundleConverter.elapsedMillis(start, end);
                    Bundle manifest = refresher.getBundle();
                    if (manifest != null && refresher.getErrorMessage() == null) {
                        ReactEventBridge.getInstance().sendBundleRefreshed(manifest);
                        Logger.debug("Bundle refreshed");

                        Map<String, Object> properties = new HashMap<>();
                        properties.put("$duration", duration);
                        Analytics.getInstance().track(AnalyticsEvents.BUNDLE_REFRESHED, properties);
                    }
                }
            });
        }
    }

    /**
     * Builds the React instance from the loaded bundle. It returns early when already built or
     * when no activity is tracked, leaving reactInitialized false so a later call can retry.
     * reactInitialized is set only after the manager is built and any mount is queued.
     */
    private void initReactNative() {
        if (reactInitialized) {
            Logger.info("React context already initialized, not doing it again.");
            return;
        }

        Activity currentActivity = ActivityTracker.getCurrentActivity();
        if (currentActivity == null) {
            Logger.warn("We don't currently have an activity...");
            return;
        }

        // Clearing destroyed here stops entryPointClicked from showing the disabled dialog once a
        // new instance is being built.
        destroyed = false;
        // Identity and theme props are refreshed here. Tags, entry point settings and notification
        // position were already written into initialProps by their setters.
        initialProps.putParcelable("colorTheme", colorTheme);
        initialProps.putBundle("bundle_details", bundleClient.getBundle());
        initialProps.putString("bundle_identifier", currentActivity.getApplicationContext().getPackageName());
        initialProps.putString("clientID", clientId);
        initialProps.putString("sdk_version", "0.12.0");

        ReactInstanceManager.Builder builder = ReactInstanceManager.builder();
        builder.setApplication(currentActivity.getApplication());
        builder.setUIImplementationProvider(new CustomUIImplementationProvider());
        builder.setJSBundleFile(bundleClient.getMainUrl());

        // Native module exceptions are logged with their stack trace, and three seconds later
        // recoverFromCrash runs on the UI handler.
        builder.setNativeModuleCallExceptionHandler(new NativeModuleCallExceptionHandler() {
            @Override
            public void handleException(Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                Logger.error("React native exception: %s", e.getMessage());
                Logger.error("Stacktrace: %s", errors.toString());
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recoverFromCrash();
                    }
                }, 3000);
            }
        });

        builder.setJSMainModuleName("index.android");
        builder.addPackage(new MainReactPackage());
        builder.addPackage(new RCTCameraPackage());
        builder.addPackage(new RenmeRelPackage(this));
        builder.addPackage(new LinearGradientPackage());
        builder.addPackage(new RCTAVPlayerPackage());
        builder.addPackage(new RNFSPackage());

        // Developer support stays off, so the bundle comes from the file set above rather than a
        // development server.
        builder.setUseDeveloperSupport(false);

        // The instance starts before resume; attachToHostWindow sends onHostResume once the root
        // view exists.
        builder.setInitialLifecycleState(LifecycleState.BEFORE_RESUME);
        reactInstanceManager = builder.build();
        // Registering this object is what lets onReactContextInitialized set reactContextReady.
        reactInstanceManager.addReactInstanceEventListener(this);

        // Each build resets the entry point state to its two seed keys on the map currently held.
        entryPointState.clear();
        entryPointState.put("imageURL", "");
        entryPointState.put("notificationCount", 0);

        // Without a module name, attaching waits until attachToWindow is called.
        if (this.moduleName != null) {
            attachToHostWindow();
        } else {
            Logger.debug("No module name set yet. Not attaching to window.");
        }

        reactInitialized = true;
    }

    /**
     * Records the module name even before React is built, so initReactNative can mount it later;
     * once built, it mounts right away. Calling it again mounts a new root that replaces the old
     * one.
     */
    @Override
    public void attachToWindow(final String moduleName) {
        this.moduleName = moduleName;
        if (!reactInitialized) {
            Logger.info("ReactNative is not initialized. Will try attaching later.");
            return;
        }

        Logger.info("Attaching to window now.");
        attachToHostWindow();
    }

    /**
     * Mounting waits for the window. An invisible full-size view is added to the activity's
     * content on the UI thread, and when it reaches a window its callback creates the root view,
     * after which the view removes itself.
     */
    private void attachToHostWindow() {
        Logger.info("Attaching to host window...");
        final Activity activity = ActivityTracker.getCurrentActivity();
        if (activity == null) {
            Logger.error("Activity is null. This shouldn't have happened.");
            return;
        }

        final Runnable attachRunnable = new Runnable() {
            @Override
            public void run() {
                // The tracked activity is read again because it can change between scheduling and
                // the view attaching.
                final Activity tracked = ActivityTracker.getCurrentActivity();

                if (tracked == null) {
                    Logger.error("Activity is null. This shouldn't have happened.");
                    return;
                }
                // A root view from an earlier attach is unmounted and removed before it is replaced.
                if (reactRootView != null) {
                    reactRootView.getView().unmountReactApplication();
                    reactRootView.release();
                }
                reactRootView = new ReactRootContainer(tracked, reactInstanceManager);
                // The mount time goes into the props, so each started view receives when it was
                // created.
                initialProps.putLong("init_view_timestamp", System.currentTimeMillis());
                reactRootView.getView().startReactApplication(reactInstanceManager, moduleName, initialProps);
                reactRootView.attach();

                // onHostResume is sent only on the first attach after an init, a reload or the
                // activity's destroy. Later resumes go through onTrackedResumed.
                if (!viewAttached) {
                    reactInstanceManager.onHostResume(tracked, reactRootView);
                    viewAttached = true;
                }
            }
        };

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AttachCallbackView callbackView = new AttachCallbackView(activity);
                callbackView.setAttachCallback(attachRunnable);

                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                activity.addContentView(callbackView, layoutParams);
            }
        });
    }

    private void releaseRootView() {
        reactRootView.release();
    }

    /**
     * The listener gets initialized(true) from the init broadcast and initialized(false) when the
     * bundle fails or is disabled. It is read at notification time, so it can be set any time
     * before that.
     */
    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Listener getListener() {
        return listener;
    }

    // React Instance Event Listener

    @Override
    public void onReactContextInitialized(ReactContext context) {
        Log.d(TAG, "ReactContext initialized.");
        reactContextReady = true;
    }

    /**
     * Checks run in order. A destroyed instance shows the disabled dialog; not ready and not
     * backing off shows the no-connection dialog; a context still loading shows the spinner, which
     * the init broadcast closes. For example, during backoff with no context, the spinner shows.
     * Only with a ready context does the click, with its image URL, reach the app. A null current
     * activity makes the dialog factory throw, which is logged and ends the call.
     */
    @Override
    public void entryPointClicked(String imageUrl) {
        Analytics.getInstance().track(AnalyticsEvents.ENTRY_POINT_CLICKED);

        boolean ready = isReady() && isSupported() && reactContextReady;
        boolean backingOff = BackoffScheduler.getInstance().isBackingOff();
        Activity activity = ActivityTracker.getCurrentActivity();

        try {
            if (destroyed) {
                createDisabledDialog(activity).show();
                return;
            } else if (!ready && !backingOff) {
                noConnectionDialog = createNoConnectionDialog(activity);
                noConnectionDialog.show();
                return;
            } else if (!reactContextReady) {
                progressDialog = createLoadingDialog(activity);
                progressDialog.show();
                return;
            }
        } catch (NullPointerException e) {
            Logger.error(e.getMessage());
            return;
        }

        setPendingState(imageUrl);
    }

    /**
     * Sends the click event with an empty image URL. Used when a pending dialog closes on init or
     * on reconnect.
     */
    private void clearPendingState() {
        ReactEventBridge.getInstance().sendEntryPointClicked("");
    }

    private void setPendingState(String imageUrl) {
        ReactEventBridge.getInstance().sendEntryPointClicked(imageUrl);
    }

    /**
     * All three dialog factories throw NullPointerException on a null context, which
     * entryPointClicked catches.
     */
    private static AlertDialog createDisabledDialog(Context context) {
        if (context == null) {
            throw new NullPointerException("Cannot create a dialog with null context...");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.disabled_alert_title);
        builder.setMessage(R.string.disabled_alert_message);
        builder.setNegativeButton(R.string.alert_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Closing clears noConnectionDialog, so the connectivity receiver does not dismiss a dialog
     * that is already gone.
     */
    private AlertDialog createNoConnectionDialog(Context context) {
        if (context == null) {
            throw new NullPointerException("Cannot create a dialog with null context...");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.no_connection_alert_title);
        builder.setMessage(R.string.no_connection_alert_message);
        builder.setNegativeButton(R.string.alert_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                noConnectionDialog = null;
            }
        });

        return builder.create();
    }

    /**
     * Dismissal, whether by the user or by the init receiver, clears the field through the dismiss
     * listener.
     */
    private AlertDialog createLoadingDialog(Context context) {
        if (context == null) {
            throw new NullPointerException("Cannot create a dialog with null context...");
        }

        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(progressDialog.getContext().getString(R.string.loading_alert_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                RenmeRelImpl.this.progressDialog = null;
            }
        });
        return progressDialog;
    }

    /**
     * The value lands in initialProps for future mounts and goes to the running app at once, both
     * under the object's lock.
     */
    private synchronized void setNotificationPosition(Bundle position) {
        initialProps.putParcelable("notificationActorPosition", position);
        ReactEventBridge.getInstance().sendActorPositionUpdated(position);
    }

    @Override
    public void showNotifications() {
        Bundle position = new Bundle();
        position.putFloat("left", 0);
        position.putFloat("top", 0);
        setNotificationPosition(position);
    }

    @Override
    public void hideNotifications() {
        // Hides by sending an empty position bundle instead of coordinates.
        setNotificationPosition(new Bundle());
    }

    /**
     * Starts the timer reported by disableEntryPointUpdates, and publishes the size plus the
     * current activity's pixel ratio as settings.
     */
    @Override
    public void enableEntryPointUpdates(int sizeInPixels) {
        entryPointTimestamp = System.nanoTime();
        Analytics.getInstance().track(AnalyticsEvents.ENTRY_POINT_ENABLED);
        Bundle settings = new Bundle();
        settings.putInt("size", sizeInPixels);
        settings.putFloat("pixelRatio", BundleConverter.getPixelRatio(ActivityTracker.getCurrentActivity()));
        setEntryPointSettings(settings);
    }

    /**
     * Tracks how long updates were enabled, then publishes an empty settings bundle.
     */
    @Override
    public void disableEntryPointUpdates() {
        Map<String, Object> properties = new HashMap<>();
        long now = System.nanoTime();

        properties.put("$duration", BundleConverter.elapsedMillis(entryPointTimestamp, now));
        Analytics.getInstance().track(AnalyticsEvents.ENTRY_POINT_DISABLED, properties);
        setEntryPointSettings(new Bundle());
    }

    private synchronized void setEntryPointSettings(Bundle newSettings) {
        this.entryPointSettings = newSettings;
        initialProps.putParcelable("entryPointSettings", newSettings);
        ReactEventBridge.getInstance().sendEntryPointSettingsUpdated(newSettings);
    }

    private boolean hasEntryPoint() {
        return entryPointSettings != null;
    }

    /**
     * Logs an error when no entry point settings were ever set, but still returns the map, which
     * is the held object rather than a copy.
     */
    @Override
    public Map<String, Object> getEntryPointState() {
        if (!hasEntryPoint()) {
            Logger.error("Entry point state is unavailable when no entry point is shown. use RenmeRel.enableEntryPointUpdates to indicate that there is an entry point");
        }

        return entryPointState;
    }

    /**
     * Replaces the map outright; the next initReactNative clears and reseeds whatever map is held
     * then.
     */
    @Override
    public void setEntryPointState(Map<String, Object> state) {
        entryPointState = state;
    }

    /**
     * Accepts the URL only if its host equals one of three allowed names or ends with one of two
     * allowed suffixes. A rejected or unparsable URL is logged, and the previous value stays.
     */
    @Override
    public synchronized void setManifestServer(String manifestServer) {
        try {
            String host = new URL(manifestServer).getHost();
            if (!(host.endsWith(".partner.example") ||
                    host.endsWith(".vendor.example") ||
                    host.equals("vendor.example") ||
                    host.equals("partner.example") ||
                    host.equals("bucket.storage.example"))) {
                Logger.error("Manifest server " + manifestServer + " is not allowed");
                return;
            }
        } catch (Exception e) {
            Logger.error("Error setting manifest server");
            return;
        }

        this.manifestServer = manifestServer;
    }

    /**
     * Without an override, builds the default manifest URL with a density from the current
     * activity's pixel ratio, truncated and then clamped to 1..4: 2.75 gives 2x, 0.75 gives 1x,
     * and 5.0 gives 4x. Locale.US fixes how the number is formatted.
     */
    @Override
    public synchronized String getManifestServer() {
        String currentManifestServer;
        if (this.manifestServer != null) {
            currentManifestServer = this.manifestServer;
        } else {
            int ratio = (int) BundleConverter.getPixelRatio(ActivityTracker.getCurrentActivity());
            if (ratio < 1) {
                ratio = 1;
            } else if (ratio > 4) {
                ratio = 4;
            }

            StringBuilder sb = new StringBuilder();
            Formatter formatter = new Formatter(sb, Locale.US);
            formatter.format("https://manifest.vendor.example/manifest?build=21293&branch=v0.12.0&sdk=0.12.0&platform=android&density=%dx", ratio);
            currentManifestServer = sb.toString();
        }

        return currentManifestServer;
    }

    /**
     * Stores a copy, so later changes to the caller's bundle do not reach it.
     */
    @Override
    public synchronized void setColorTheme(Bundle theme) {
        colorTheme = new Bundle(theme);
    }

    /**
     * True once initReactNative has built the manager, even before the JS context is ready.
     */
    @Override
    public boolean isReady() {
        return reactInitialized;
    }

    @Override
    public void startSession() {
        ReactEventBridge.getInstance().sendSessionStart();
    }

    @Override
    public void endSession(Bundle validator) {
        ReactEventBridge.getInstance().sendSessionEnd(validator);
    }

    /**
     * Tags are merged into the store, and the full set is rewritten into initialProps. Only the
     * added tags are sent to the running app.
     */
    @Override
    public synchronized void addTags(String[] tags) {
        userTagStore.add(tags);

        String[] allTags = userTagStore.getTags().toArray(new String[0]);
        initialProps.putCharSequenceArray("userTags", allTags);
        ReactEventBridge.getInstance().sendTagsAdded(tags);
    }

    /**
     * Mirrors addTags: the full remaining set goes to initialProps, and only the removed tags are
     * sent.
     */
    @Override
    public synchronized void removeTags(String[] tags) {
        userTagStore.remove(tags);

        String[] allTags = userTagStore.getTags().toArray(new String[0]);
        initialProps.putCharSequenceArray("userTags", allTags);
        ReactEventBridge.getInstance().sendTagsRemoved(tags);
    }

    @Keep
    private void unityMessageReceived(String method, String message) {
        ReactEventBridge.getInstance().sendUnityMessageReceived(method, message);
    }

    /**
     * On success the bridge is handed the manager's current context, so later events reach the
     * app.
     */
    private void notifyInitialized(boolean success) {
        if (success) {
            ReactEventBridge.getInstance().setReactContext(reactInstanceManager.getCurrentReactContext());
        }

        if (listener != null) {
            listener.initialized(success);
        }
    }

    /**
     * Supported only once a bundle has loaded and it has no disabled key. Before initialize, or
     * without a bundle, the result is false.
     */
    @Override
    public boolean isSupported() {
        if (bundleClient != null) {
            Bundle bundle = bundleClient.getBundle();
            return (bundle != null && !bundle.containsKey("disabled"));
        }

        return false;
    }

    // Tears down the current React Native instance and builds a new one.
    private void reloadReactApplication() {
        Logger.info("Reloading RenmeRel...");
        // Flags are reset before teardown, so isReady and entryPointClicked treat the app as
        // loading while the new instance builds.
        reactInitialized = false;
        viewAttached = false;
        reactContextReady = false;
        destroyed = false;

        if (reactRootView != null) {
            reactRootView.getView().unmountReactApplication();
            releaseRootView();
            reactRootView = null;
        }

        if (reactInstanceManager != null) {
            reactInstanceManager.destroy();
            reactInstanceManager = null;
        }

        initReactNative();
    }

    /**
     * Performs the same teardown as reload but leaves destroyed set and builds nothing, so entry
     * point clicks show the disabled dialog until a reload.
     */
    private void destroyReactInstance() {
        reactInitialized = false;
        viewAttached = false;
        reactContextReady = false;
        destroyed = true;

        if (reactRootView != null) {
            reactRootView.getView().unmountReactApplication();
            reactRootView.release();
            reactRootView = null;
        }

        if (reactInstanceManager != null) {
            reactInstanceManager.destroy();
            reactInstanceManager = null;
        }
    }

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadReactApplication();
        }
    };

    private BroadcastReceiver deinitializeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            destroyReactInstance();
        }
    };

    private BroadcastReceiver recoverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recoverFromCrash();
        }
    };

    /**
     * Always tears down first. With recoveryAttempts at 0, 1 and 2 it reloads and counts up; the
     * fourth call only removes the cached manifest and leaves the instance destroyed.
     */
    private void recoverFromCrash() {
        Logger.info("React Native application crashed. Recovering...");

        destroyReactInstance();

        // Retry up to three times, then drop the cached manifest.
        if (recoveryAttempts < 3) {
            ++recoveryAttempts;
            reloadReactApplication();
        } else {
            bundleClient.removeCachedManifest();
        }
    }

    /**
     * Invisible helper that runs the mount callback once it is in a window, then takes itself out
     * of the hierarchy.
     */
    private class AttachCallbackView
    extends View {
        private Runnable attachCallback = null;

        public AttachCallbackView(Context context) {
            super(context);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();

            if (attachCallback != null) {
                attachCallback.run();
            }

            // Removing itself after the callback keeps the full-size placeholder from staying in
            // the layout.
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(this);
            }
        }

        public void setAttachCallback(Runnable attachCallback) {
            this.attachCallback = attachCallback;
        }
    }

    /**
     * Keeps the React instance in step with the activity lifecycle events reported by
     * ActivityTracker.
     */
    private class HostActivityCallbacks
    implements ActivityTracker.ActivityListener {
        /**
         * Set on create and cleared on resume. While it is set, resume skips reactRootView.attach,
         * because the mount callback attaches the new root itself.
         */
        private boolean resumePending = false;

        @Override
        public void onTrackedCreated(Activity activity) {
            Logger.debug("Activity created: " + activity);
            resumePending = true;
            // Before React Native is built, initReactNative attaches once it is ready.
            if (reactInitialized && moduleName != null) {
                attachToHostWindow();
            }
        }

        @Override
        public void onTrackedResumed(Activity activity) {
            Logger.debug("Activity resumed: " + activity);

            if (reactInitialized && reactRootView != null) {
                if (!resumePending) {
                    reactRootView.attach();
                }

                // onHostResume is sent on every resume that has a root view, including the one
                // right after a create.
                reactInstanceManager.onHostResume(activity, reactRootView);
            }
            resumePending = false;
        }

        @Override
        public void onTrackedPaused(Activity activity) {
            Logger.debug("Activity paused: " + activity);
            if (reactInitialized && reactRootView != null) {
                // Pausing releases the root view container; the next resume calls attach on it
                // again.
                reactInstanceManager.onHostPause(activity);
                reactRootView.release();
            }

            // Drops all pending callbacks and messages on mainHandler whenever any tracked
            // activity pauses.
            mainHandler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onTrackedDestroyed(Activity activity) {
            Logger.debug("Activity destroyed: " + activity);
            // Only the activity the root view is over drops it; a newer activity keeps its own.
            if (reactInitialized && reactRootView != null && reactRootView.getView().getContext() == activity) {
                reactInstanceManager.onHostDestroy(activity);
                reactRootView.getView().unmountReactApplication();
                reactRootView.release();
                reactRootView = null;
                viewAttached = false;
            }
        }
    }
}
