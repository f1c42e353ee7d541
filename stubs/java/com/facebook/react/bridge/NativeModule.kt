// Stand-in for React Native's NativeModule (React Native can't run here).
package com.facebook.react.bridge

/**
 * Lacks initialize(), which React Native's NativeModule also declares.
 */
interface NativeModule {
  /** The name JavaScript reaches the module by. */
  fun getName(): String

  /** Called when the React host is destroyed. */
  fun invalidate()
}
