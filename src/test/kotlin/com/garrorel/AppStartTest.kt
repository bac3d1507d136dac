/*
 * Starts the app the way the launcher does and checks how it is wired: MainApplication hosts three
 * named modules, and each one answers to its own name.
 */
package com.garrorel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsAndRegistersTheThreeModulesWithMainActivityCurrent() {
    val activity = startApp().get()

    assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
    assertTrue(activity is MainActivity)
    listOf("GarrorelAuth", "LoveBoardBilling", "LoveBoardKeyboardConfig").forEach { name ->
      val module = module<com.facebook.react.bridge.ReactContextBaseJavaModule>(name)
      assertEquals(name, module.getName())
      // Each module must see the launched activity as its current one, because the sign-in and
      // purchase calls need an activity to start their screens.
      assertSame(activity, module.currentActivity)
    }
  }
}
