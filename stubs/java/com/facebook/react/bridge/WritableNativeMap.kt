// Stand-in for React Native's WritableNativeMap (React Native can't run here): a map that holds
// what is put and reads it back.
package com.facebook.react.bridge

class WritableNativeMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  fun putInt(key: String, value: Int) {
    values[key] = value
  }

  fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  fun putString(key: String, value: String?) {
    values[key] = value
  }

  fun putArray(key: String, value: WritableNativeArray?) {
    values[key] = value
  }

  fun hasKey(key: String): Boolean = values.containsKey(key)

  fun getBoolean(key: String): Boolean = values[key] as Boolean

  /**
   * A missing key throws a cast error here, where React Native's map throws NoSuchKeyException.
   */
  fun getInt(key: String): Int = (values[key] as Number).toInt()

  fun getDouble(key: String): Double = (values[key] as Number).toDouble()

  fun getString(key: String): String? = values[key] as String?

  fun getArray(key: String): WritableNativeArray? = values[key] as WritableNativeArray?
}
