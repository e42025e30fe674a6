// Stand-in for the React Native package react-native-linear-gradient, whose native side only a game brings.
package com.BV.LinearGradient;

import com.facebook.react.shell.MainReactPackage;

/** Adds no modules or views here. */
public class LinearGradientPackage extends MainReactPackage {
}
