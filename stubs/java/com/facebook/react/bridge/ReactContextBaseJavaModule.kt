// Stand-in for React Native's ReactContextBaseJavaModule (React Native can't run here).
package com.facebook.react.bridge

/**
 * Keeps no context and has no getReactApplicationContext(), unlike React Native's base module.
 */
abstract class ReactContextBaseJavaModule(
  @Suppress("UNUSED_PARAMETER") reactContext: ReactApplicationContext
) : NativeModule {

  open fun onCatalystInstanceDestroy() {}

  override fun invalidate() {
    onCatalystInstanceDestroy()
  }
}
