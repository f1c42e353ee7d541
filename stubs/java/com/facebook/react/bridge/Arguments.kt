// Stand-in for React Native's Arguments (React Native can't run here).
package com.facebook.react.bridge

object Arguments {
  /**
   * Returns the concrete map type; React Native's createMap returns the WritableMap interface.
   */
  @JvmStatic fun createMap(): WritableNativeMap = WritableNativeMap()

  @JvmStatic fun createArray(): WritableNativeArray = WritableNativeArray()
}
