package com.garrorel

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's example, outside the default test run: it opens the app and plays its JavaScript side,
 * calling each native module by its name and printing what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val activity = startApp().get()
    println("Started ${activity.javaClass.simpleName} in ${activity.application.javaClass.simpleName}")
    listOf("GarrorelAuth", "LoveBoardBilling", "LoveBoardKeyboardConfig").forEach { name ->
      println("Found module $name: ${reactContext.getNativeModule(name)?.javaClass?.simpleName}")
    }
  }
}
