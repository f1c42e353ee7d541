// Stand-in for React Native's ReactActivityDelegate: carries the activity's life cycle to the
// application's React host. There is no root view to render mainComponentName into here.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(
  private val activity: Activity,
  @Suppress("UNUSED_PARAMETER") mainComponentName: String?,
) {
  private val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost.start()
  }

  open fun onResume() {
    reactHost.onHostResume()
  }

  open fun onPause() {
    reactHost.onHostPause()
  }

  open fun onDestroy() {
    reactHost.onHostDestroy()
  }

  open fun onBackPressed(): Boolean = reactHost.onBackPressed()

  /** No JavaScript listens for links here, so the activity handles the intent itself. */
  open fun onNewIntent(intent: Intent): Boolean = false
}
