package com.garrorel

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.garrorel.keyboard.KeyboardConfigModule

/** The app's own native modules, as JavaScript finds them by name. */
class GarrorelPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(
          GarrorelAuthModule(reactContext),
          LoveBoardBillingModule(reactContext),
          KeyboardConfigModule(reactContext),
      )
}
