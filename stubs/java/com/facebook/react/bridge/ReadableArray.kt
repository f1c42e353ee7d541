// Stand-in for React Native's ReadableArray (React Native can't run here).
package com.facebook.react.bridge

interface ReadableArray {
  fun size(): Int

  fun getInt(index: Int): Int
}
