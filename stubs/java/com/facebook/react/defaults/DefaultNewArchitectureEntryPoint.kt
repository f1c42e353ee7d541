// Stand-in for React Native's DefaultNewArchitectureEntryPoint (React Native can't run here).
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  /**
   * Always true here; React Native's value is set by its load() call.
   */
  val fabricEnabled: Boolean = true
}
