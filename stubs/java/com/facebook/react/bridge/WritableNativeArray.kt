// Stand-in for React Native's WritableNativeArray (React Native can't run here): a list that
// holds what is pushed and reads it back.
package com.facebook.react.bridge

class WritableNativeArray : ReadableArray {
  private val values = ArrayList<Any?>()

  fun pushDouble(value: Double) {
    values.add(value)
  }

  fun pushString(value: String?) {
    values.add(value)
  }

  fun pushMap(map: WritableNativeMap?) {
    values.add(map)
  }

  override fun size(): Int = values.size

  override fun getInt(index: Int): Int = (values[index] as Number).toInt()

  fun getDouble(index: Int): Double = (values[index] as Number).toDouble()

  fun getString(index: Int): String? = values[index] as String?

  fun getMap(index: Int): WritableNativeMap? = values[index] as WritableNativeMap?
}
