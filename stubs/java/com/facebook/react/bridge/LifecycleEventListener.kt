// Stand-in for React Native's LifecycleEventListener (React Native can't run here).
package com.facebook.react.bridge

interface LifecycleEventListener {
  fun onHostResume()

  fun onHostPause()

  fun onHostDestroy()
}
