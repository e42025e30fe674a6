// Stand-in for the React Native package react-native-camera, whose native side only a game brings.
package com.lwansbrough.RCTCamera;

import com.facebook.react.shell.MainReactPackage;

/** Adds no modules or views here. */
public class RCTCameraPackage extends MainReactPackage {
}
