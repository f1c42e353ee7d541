// Stand-in for Expo's SplashScreenManager (Expo can't run here): there is no splash screen to
// keep on screen while JavaScript loads.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(@Suppress("UNUSED_PARAMETER") activity: Activity) {}
}
