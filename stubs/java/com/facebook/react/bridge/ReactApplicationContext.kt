// Stand-in for React Native's ReactApplicationContext (React Native can't run here): holds the
// native modules by name and the host's lifecycle listeners.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import java.util.concurrent.CopyOnWriteArrayList

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  private val nativeModules = LinkedHashMap<String, NativeModule>()
  private val lifecycleEventListeners = CopyOnWriteArrayList<LifecycleEventListener>()

  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    // A listener added while the host is resumed is not called here, while React Native's context
    // calls its onHostResume when it is added.
    lifecycleEventListeners.addIfAbsent(listener)
  }

  fun getNativeModule(name: String): NativeModule? = nativeModules[name]

  fun getNativeModules(): Collection<NativeModule> = nativeModules.values

  internal fun registerNativeModules(modules: List<NativeModule>) {
    modules.forEach { nativeModules[it.getName()] = it }
  }

  internal fun invalidateNativeModules() {
    nativeModules.values.forEach { it.invalidate() }
    nativeModules.clear()
  }

  internal fun onHostResume() = lifecycleEventListeners.forEach { it.onHostResume() }

  internal fun onHostPause() = lifecycleEventListeners.forEach { it.onHostPause() }

  internal fun onHostDestroy() = lifecycleEventListeners.forEach { it.onHostDestroy() }
}
