/*
 * Bridges a game-services play session between JavaScript and GameServicesNativeWrapper. Calls
 * from JavaScript forward login, initialization, events and session begin and end to the wrapper,
 * and each callback is answered with an error of null and a one-element array holding null. In the
 * other direction, the constructor registers this instance with PlaySession, and its start, end
 * and cancel callbacks are re-emitted to JavaScript as app events through ReactEventBridge.
 */
package com.zenbevio.renmerel.modules;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.zenbevio.renmerel.PlaySession;
import com.zenbevio.renmerel.ReactEventBridge;
import com.zenbevio.renmerel.communication.GameServicesNativeWrapper;

import java.util.ArrayList;

public class USGameServicesManager extends ReactContextBaseJavaModule implements PlaySession.PlaySessionEventListener {

    public USGameServicesManager(ReactApplicationContext reactContext) {
        super(reactContext);
        // Session callbacks are registered when the module is constructed, before any bridged
        // method runs, so no separate setup call is needed.
        PlaySession.setSessionCallbacks(this);
    }

    @Override
    public String getName() {
        return "USGameServicesManager";
    }

    @ReactMethod
    public void setLogin(ReadableMap loginPayload) {
        String userId = loginPayload.getString("userID");
        String accessToken = loginPayload.getString("accessToken");
        // -1 means no callback id. It is kept when the key is absent and also when it is present
        // with a null value, which is why isNull is checked before getInt.
        int callbackId = -1;
        if (loginPayload.hasKey("callbackId") && !loginPayload.isNull("callbackId")) {
            callbackId = loginPayload.getInt("callbackId");
        }

        GameServicesNativeWrapper.setLogin(userId, accessToken, callbackId);
    }

    @ReactMethod
    public void setFriends(ReadableArray friends) {

    }

    @ReactMethod
    public void init(String clientKey, Callback callback) {
        // Both list arguments are JSON documents holding an empty data array.
        GameServicesNativeWrapper.initialize(clientKey, "{\"data\":[]}", "{\"data\":[]}");
        WritableArray result = Arguments.createArray();
        // The callback gets an error of null and a one-element array holding null, the same shape
        // all seven callback methods here return.
        result.pushNull();
        callback.invoke(null, result);
        Log.d("RenmeRel", "JAVA: init");
    }


    @ReactMethod
    public void cleanup(Callback callback) {
        Log.d("RenmeRel", "JAVA: cleanup");
        WritableArray result = Arguments.createArray();
        result.pushNull();
        callback.invoke(null, result);
    }

    @ReactMethod
    public void sendEvent(ReadableMap payload, Callback callback) {
        Log.d("RenmeRel", "JAVA: sendEvent");

        // Every payload value is read with getDouble, so each must be numeric. Keys and values are
        // added in the same pass, so index i pairs them; for example, {score: 10, level: 2} gives
        // keys ["score","level"] and values [10.0, 2.0] in iterator order.
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<Double> values = new ArrayList<>();
        for(ReadableMapKeySetIterator iterator = payload.keySetIterator(); iterator.hasNextKey(); ){
            String key = iterator.nextKey();
            keys.add(key);
            values.add(payload.getDouble(key));
        }

        // The lists are copied into arrays because the wrapper takes a String[] and a primitive
        // double[].
        String[] _keys = new String[keys.size()];
        double[] _values = new double[values.size()];
        for (int i = 0; i < keys.size(); i++) {
            _values[i] = values.get(i);
            _keys[i] = keys.get(i);
        }
        // The third argument is always an empty string array.
        GameServicesNativeWrapper.playSessionSendEvent2(_keys, _values, new String[0]);

        WritableArray result = Arguments.createArray();
        result.pushNull();
        callback.invoke(null, result);
    }

    @ReactMethod
    public void activateTag(String tag, Callback callback) {
        Log.d("RenmeRel", "JAVA: activateTag");

        WritableArray result = Arguments.createArray();
        result.pushNull();
        callback.invoke(null, result);
    }

    @ReactMethod
    public void deactivateTag(String tag, Callback callback) {
        Log.d("RenmeRel", "JAVA: deactivateTag");

        WritableArray result = Arguments.createArray();
        result.pushNull();
        callback.invoke(null, result);
    }

    @ReactMethod
    public void begin(Callback callback) {
        Log.d("RenmeRel", "JAVA: begin");
        // No session id is returned here. JavaScript receives it from the
        // USGameServicesSessionBegin event emitted by onStartSession.
        GameServicesNativeWrapper.playSessionBegin();
        WritableArray result = Arguments.createArray();
        result.pushNull();
        callback.invoke(null, result);
    }

    @ReactMethod
    public void end(Callback callback) {
        Log.d("RenmeRel", "JAVA: end");
        GameServicesNativeWrapper.playSessionEnd();
        WritableArray result = Arguments.createArray();
        result.pushNull();
        callback.invoke(null, result);
    }

    @Override
    public void onStartSession(String _sessionID) {
        WritableMap state = Arguments.createMap();
        state.putString("sessionId", _sessionID);
        // The begin event payload is {sessionId: id}. The end and cancel events carry a null
        // payload.
        ReactEventBridge.getInstance().emitAppEvent("USGameServicesSessionBegin", state);
    }

    @Override
    public void onEndSession() {
        ReactEventBridge.getInstance().emitAppEvent("USGameServicesSessionEnd", null);
    }

    @Override
    public void onCancelSession() {
        ReactEventBridge.getInstance().emitAppEvent("USGameServicesSessionCancel", null);
    }
}
