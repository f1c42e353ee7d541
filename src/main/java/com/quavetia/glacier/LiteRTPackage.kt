/*
 * Supplies the React host with a single LiteRTModule bound to the context it is given.
 */
package com.quavetia.glacier

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Registers LiteRTModule, which JavaScript reaches by name.
 */
class LiteRTPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(LiteRTModule(reactContext))
}
