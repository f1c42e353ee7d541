// Stand-in for React Native's ReactHost. The JavaScript engine, native bridge and renderer can't
// run here, so starting the host only makes the React context and the packages' native modules.
package com.facebook.react

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {

  var currentReactContext: ReactApplicationContext? = null
    private set

  /** Makes the context and every package's native modules; a started host stays as it is. */
  fun start() {
    // React Native's start() returns a task and builds the context asynchronously; here the
    // context exists once start() returns.
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    reactContext.registerNativeModules(packages.flatMap { it.createNativeModules(reactContext) })
    currentReactContext = reactContext
  }

  fun onHostResume() {
    currentReactContext?.onHostResume()
  }

  fun onHostPause() {
    currentReactContext?.onHostPause()
  }

  fun onHostDestroy() {
    currentReactContext?.onHostDestroy()
  }

  /** No JavaScript handles the back press here. */
  fun onBackPressed(): Boolean = false

  /** Invalidates the native modules and drops the context. */
  fun destroy() {
    currentReactContext?.invalidateNativeModules()
    currentReactContext = null
  }
}
