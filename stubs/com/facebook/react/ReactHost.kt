/*
 * Stand-in for React Native's application host: what the app's start needs. The host builds one React
 * context over the application and creates its packages' modules there; it renders no JavaScript.
 */
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

abstract class ReactNativeHost(private val application: Application) {
  private var context: ReactApplicationContext? = null

  protected abstract fun getPackages(): List<ReactPackage>

  /** Built on first use, with every package's modules registered under their getName(). */
  val reactApplicationContext: ReactApplicationContext
    get() = context ?: ReactApplicationContext(application).also { reactContext ->
      context = reactContext
      getPackages().flatMap { it.createNativeModules(reactContext) }.forEach { reactContext.modules[it.getName()] = it }
    }

  /** Tears the host down: every module is invalidated and the next use builds a new context. */
  fun clear() {
    context?.modules?.values?.forEach { it.invalidate() }
    context = null
  }
}

open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
  /** The context the activity loaded; a host torn down later hands it nothing new. */
  private val reactContext by lazy { (activity.application as ReactApplication).reactNativeHost.reactApplicationContext }

  /** Loads the app: builds the React context and makes the activity its current one. */
  fun loadApp() = onResume()

  fun onResume() { reactContext.currentActivity = activity }

  fun onDestroy() {
    if (reactContext.currentActivity === activity) reactContext.currentActivity = null
  }

  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    reactContext.onActivityResult(activity, requestCode, resultCode, data)
}
