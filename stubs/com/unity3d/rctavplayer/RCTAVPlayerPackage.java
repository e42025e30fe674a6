// Stand-in for RCTAVPlayer, a React Native video package whose native side only a game brings.
package com.unity3d.rctavplayer;

import com.facebook.react.shell.MainReactPackage;

/** Adds no modules or views here. */
public class RCTAVPlayerPackage extends MainReactPackage {
}
