// Stand-in for the React Native package react-native-fs, whose native side only a game brings.
package com.rnfs;

import com.facebook.react.shell.MainReactPackage;

/** Adds no modules or views here. */
public class RNFSPackage extends MainReactPackage {
}
