// Stand-in for React Native's Promise (React Native can't run here): the answer to a JavaScript
// call.
package com.facebook.react.bridge

/**
 * React Native's Promise has more reject overloads than these two.
 */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}
