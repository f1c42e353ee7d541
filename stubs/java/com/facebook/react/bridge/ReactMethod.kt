// Stand-in for React Native's ReactMethod (React Native can't run here): marks a method that
// JavaScript calls.
package com.facebook.react.bridge

/**
 * Takes no isBlockingSynchronousMethod argument, unlike React Native's annotation.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod
