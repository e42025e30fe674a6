package com.zenbevio.renmerel;

import com.facebook.react.uimanager.UIImplementationProvider;

/**
 * The SDK's UI implementation provider for its React Native instance.
 */
class CustomUIImplementationProvider extends UIImplementationProvider {
}
