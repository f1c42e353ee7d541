// Stand-in for React Native's generated PackageList: no package is autolinked here.
package com.facebook.react

import android.app.Application

class PackageList(@Suppress("UNUSED_PARAMETER") application: Application) {
  /**
   * Empty here, while React Native's generated list always begins with its MainReactPackage.
   */
  val packages: MutableList<ReactPackage> = ArrayList()
}
