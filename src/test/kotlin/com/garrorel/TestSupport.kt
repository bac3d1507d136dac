package com.garrorel

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Locale

/** Records how a promise settled, as the JavaScript side sees it (maps and arrays as plain values). */
class Settled : Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    check(!settled) { "settled twice" }
    settled = true
    this.value = when (value) {
      is WritableMap -> value.toHashMap()
      is ReadableArray -> value.toArrayList()
      else -> value
    }
  }

  override fun reject(code: String, message: String?) = reject(code, message, null)

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    check(!settled) { "settled twice" }
    settled = true
    this.code = code
    this.message = message
  }

  @Suppress("UNCHECKED_CAST")
  val map get() = value as Map<String, Any?>

  @Suppress("UNCHECKED_CAST")
  val list get() = value as List<Map<String, Any?>>
}

/** Opens the app as the launcher does: the manifest's launcher activity, created and resumed. */
@Suppress("UNCHECKED_CAST")
fun startApp(): ActivityController<Activity> {
  val app = RuntimeEnvironment.getApplication()
  val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
  val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
  return Robolectric.buildActivity(activityClass, launch).setup()
}

val reactContext: ReactApplicationContext
  get() = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost.reactApplicationContext

@Suppress("UNCHECKED_CAST")
fun <T : NativeModule> module(name: String) = reactContext.getNativeModule(name) as T

/** Runs what waits on the main looper, such as a store screen closing. */
fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/** A subscription as the store lists it: one monthly base plan at that price, or no offer for a null price. */
fun subscription(id: String, title: String, priceMicros: Long?) = ProductDetails(
  id,
  title,
  "$title subscription",
  BillingClient.ProductType.SUBS,
  priceMicros?.let { micros ->
    val phase = ProductDetails.PricingPhase("€%.2f".format(Locale.ROOT, micros / 1e6), "P1M", micros, "EUR")
    listOf(ProductDetails.SubscriptionOfferDetails("offer-token-$id", "monthly", null, ProductDetails.PricingPhases(listOf(phase))))
  },
)
