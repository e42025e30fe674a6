package com.zenbevio.renmerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the hosts of the social SDK for the tests and the example: the Unity game's activity and
 * C# calls, and the SDK's JavaScript, which calls the modules that React Native created.
 */
public final class GameHost {
    public static class GameActivity extends UnityPlayerActivity {
    }

    /** Called after each step of waitFor and idle, e.g. to print what the game got. */
    public static Runnable onStep = () -> { };

    private GameHost() {
    }

    /** Runs the main looper a task at a time, the clock moving slowly, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                looper.idleFor(Duration.ofMillis(1));
            }
            onStep.run();
        }
    }

    /** Moves the clock on by the given time, running what falls due. */
    public static void idle(Duration duration) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(duration);
        looper.idle();
        onStep.run();
    }

    public static ReactRootView rootView(Activity activity) {
        return findRoot(activity.getWindow().getDecorView());
    }

    private static ReactRootView findRoot(View view) {
        if (view instanceof ReactRootView) {
            return (ReactRootView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ReactRootView found = findRoot(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The React context of the root view over the activity, or null. */
    public static ReactContext context(Activity activity) {
        ReactRootView root = rootView(activity);
        return root == null ? null : root.getReactInstanceManager().getCurrentReactContext();
    }

    /** A native module, as the SDK's JavaScript reaches it. */
    public static <T extends NativeModule> T module(Activity activity, Class<T> moduleClass) {
        return context(activity).getNativeModule(moduleClass);
    }

    /** The last message of that method sent to the game, or null. */
    public static String unityMessage(String method) {
        for (int i = UnityPlayer.messages.size() - 1; i >= 0; i--) {
            if (UnityPlayer.messages.get(i)[1].equals(method)) {
                return UnityPlayer.messages.get(i)[2];
            }
        }
        return null;
    }

    /** The data of the last event of that name sent to JavaScript, or null if none was sent. */
    public static Object[] jsEvent(String name) {
        synchronized (ReactContext.JS_CALLS) {
            for (int i = ReactContext.JS_CALLS.size() - 1; i >= 0; i--) {
                Object[] call = ReactContext.JS_CALLS.get(i);
                if (call.length > 3 && name.equals(call[2])) {
                    return new Object[]{call[3]};
                }
            }
        }
        return null;
    }

    /** As the game's C# code calls the wrapper's private methods through JNI. */
    public static void callUnityWrapper(String name, Object... args) throws Exception {
        for (Method method : UnityWrapper.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(UnityWrapper.getInstance(), args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static UnityPlayer player(Activity activity) throws Exception {
        java.lang.reflect.Field field = UnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
        field.setAccessible(true);
        return (UnityPlayer) field.get(activity);
    }
}
