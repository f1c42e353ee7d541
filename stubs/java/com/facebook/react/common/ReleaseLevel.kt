// Stand-in for React Native's ReleaseLevel (React Native can't run here).
package com.facebook.react.common

/**
 * Only STABLE here; React Native's enum also has EXPERIMENTAL and CANARY.
 */
enum class ReleaseLevel {
  STABLE,
}
