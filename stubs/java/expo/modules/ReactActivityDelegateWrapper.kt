// Stand-in for Expo's ReactActivityDelegateWrapper (Expo can't run here): forwards to the
// delegate that it wraps.
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * Expo's wrapper also calls the activity lifecycle listeners that its modules supply, while this
 * one only forwards.
 */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()

  override fun onBackPressed(): Boolean = delegate.onBackPressed()

  override fun onNewIntent(intent: Intent): Boolean = delegate.onNewIntent(intent)
}
