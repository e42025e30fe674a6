/*
 * Gives JavaScript phone-related data through callbacks that get null as the error and then a
 * result. The results are the device's country code, a list of countries built from app resources,
 * and a fixed map for phone number info. Country detection prefers the SIM, then the network, then
 * the default locale.
 */
package com.zenbevio.renmerel.modules;

import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.zenbevio.renmerel.R;

import java.util.Locale;

public class USPhoneNumberModule extends ReactContextBaseJavaModule {

  public USPhoneNumberModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "USPhoneNumber";
  }

  @ReactMethod
  public void getCountryCode(Callback callback) {
    // getSimCountryIso and getNetworkCountryIso return lowercase ISO 3166-1 alpha-2 codes such as
    // "us", while the locale fallback gives uppercase such as "US", so callers can receive either
    // case.
    TelephonyManager tm = (TelephonyManager) getReactApplicationContext().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    String countryCodeValue = tm.getNetworkCountryIso();
    String simCountryIso = tm.getSimCountryIso();

    if (simCountryIso != null && simCountryIso.length() > 0) {
      callback.invoke(null, simCountryIso);
    } else if (countryCodeValue != null && countryCodeValue.length() > 0) {
      callback.invoke(null, countryCodeValue);
    } else {
      Locale l = Locale.getDefault();
      String country = l.getCountry();
      callback.invoke(null, country);
    }
  }

  @ReactMethod
  public void getMetadata(Callback callback) {
    WritableArray countryArr = Arguments.createArray();

    Context context = getReactApplicationContext().getApplicationContext();
    Resources res = context.getResources();

    // The three arrays are matched by index: entry i of countryNames pairs with entry i of
    // countryCodes and countryDial. countryNames sets the loop length, so the other two arrays
    // need at least as many entries.
    String[] countryCodes = res.getStringArray(R.array.countryCodes);
    int [] countryDial = res.getIntArray(R.array.countryDial);
    String[] countryNames  = res.getStringArray(R.array.countryNames);

    for(int i = 0; i < countryNames.length; i++) {
      WritableMap countryObj = Arguments.createMap();
      countryObj.putString("name", countryNames[i]);
      countryObj.putString("code", countryCodes[i]);
      // countryCode holds the numeric dialling prefix from countryDial, while code holds the entry
      // from countryCodes.
      countryObj.putInt("countryCode", countryDial[i]);

      countryArr.pushMap(countryObj);
    }

    callback.invoke(null, countryArr);
  }

  @ReactMethod
  public void getPhoneNumberInfo(ReadableMap phoneNumberObj, Callback callback) {
    WritableMap phoneNumberInfo = Arguments.createMap();

    // Placeholder result; the given phone number is not parsed.
    phoneNumberInfo.putString("TEST", "TEST");
    callback.invoke(null, phoneNumberInfo);
  }
}
