/*
 * Hands React Native three native modules in one package. Each module is constructed anew with the
 * context passed in whenever the host asks this package for its modules.
 */
package com.quavetia.glacier

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Registers the notification modules and the PDF renderer, which JavaScript reaches by name.
 */
class FocusNotificationPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(
            FocusNotificationModule(reactContext),
            NotificationListenerModule(reactContext),
            PdfRendererModule(reactContext)
        )
}
