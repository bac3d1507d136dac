/*
 * Runs the app under Robolectric and acts as its JavaScript caller. After installing the in-memory
 * key store and starting the launcher activity, run drives the keyboard config module, then Google
 * sign-in, then billing, printing each settlement through Printed. The key store must be installed
 * before the keyboard calls, since sync encrypts the token with it. Sign-in is answered through
 * the activity's shadow. Billing runs against the stub PlayStore object, whose catalogue this run
 * appends to without clearing.
 */
package com.garrorel

import android.app.Activity
import android.content.Intent
import androidkeystore.AndroidKeyStoreProvider
import com.android.billingclient.api.PlayStore
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.garrorel.keyboard.KeyboardConfigModule
import com.garrorel.keyboard.KeyboardConfigStore
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's example, outside the default test run: it opens the app and plays its JavaScript side,
 * calling each native module by its name and printing what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    AndroidKeyStoreProvider.install() // as the device does at process start
    val activity = startApp().get()
    println("Started ${activity.javaClass.simpleName} in ${activity.application.javaClass.simpleName}")
    listOf("GarrorelAuth", "LoveBoardBilling", "LoveBoardKeyboardConfig").forEach { name ->
      println("Found module $name: ${reactContext.getNativeModule(name)?.javaClass?.simpleName}")
    }
    keyboard(activity.application)
    signIn(activity)
    billing()
  }

  /** Plays JavaScript and the store listing, which answers unpaid: no flow here ends paid. */
  private fun billing() {
    // Prices are in micros: subscription divides by 1e6, so 4_990_000 is formatted as €4.99, with
    // P1M as the only billing period.
    PlayStore.catalogue += subscription("loveboard_pro", "LoveBoard Pro", 4_990_000)
    PlayStore.catalogue += subscription("loveboard_pro_plus", "LoveBoard Pro Plus", 7_990_000)
    val billing = module<LoveBoardBillingModule>("LoveBoardBilling")
    // The blank third id plays input JavaScript might send; the billing test expects blank ids to
    // be dropped, so only the listed products can come back.
    val ids = Arguments.createArray().apply { listOf("loveboard_pro", "loveboard_pro_plus", " ").forEach(::pushString) }
    billing.getProducts(ids, Printed("getProducts"))
    // The purchase promise stays open until the looper runs the stub store's posted flow end, and
    // with no endNextFlowIn call that end is a cancel.
    billing.purchase("loveboard_pro", Printed("purchase"))
    idleMainLooper() // the store's screen closes
    billing.restorePurchases(Arguments.createArray(), Printed("restorePurchases"))
    // No owned purchase has this token, so the stub answers ITEM_NOT_OWNED, which the billing test
    // expects to reject as PLAY_BILLING_ACK_FAILED.
    billing.acknowledgePurchase("a-token-never-bought", Printed("acknowledgePurchase"))
  }

  /** Plays JavaScript and Google's sign-in screen: one made-up account, then a cancel. */
  private fun signIn(activity: Activity) {
    val auth = module<GarrorelAuthModule>("GarrorelAuth")
    auth.signInWithGoogle(Printed("signInWithGoogle"))
    // These extras play the account the sign-in screen hands back; the auth test expects them
    // resolved as idToken, email, name, providerUserId and photoUrl.
    val account = Intent().putExtra("idToken", "made-up-id-token").putExtra("email", "ana@example.com")
      .putExtra("displayName", "Ana Example").putExtra("id", "108000000000000000001")
      .putExtra("photoUrl", "https://photos.example/ana.png")
    // nextStartedActivityForResult reads and also removes the started intent, so the second
    // sign-in below answers its own fresh screen.
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, account)

    // This second call starts only after the first has settled, so it is not rejected as
    // GOOGLE_SIGN_IN_ACTIVE.
    auth.signInWithGoogle(Printed("signInWithGoogle"))
    val cancelled = Intent().putExtra("statusCode", GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
    // A cancel carries SIGN_IN_CANCELLED as its status code, which resolves with status cancelled
    // instead of rejecting.
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, cancelled)
  }

  private fun keyboard(app: android.content.Context) {
    val keyboard = module<KeyboardConfigModule>("LoveBoardKeyboardConfig")
    println("LoveBoardKeyboardConfig.getConstants: ${keyboard.getConstants()}")
    keyboard.syncKeyboardConfig("https://api.product-site.example/api/generate-reply", "keyboard-token-42", "2027-06-30T00:00:00Z", Printed("syncKeyboardConfig"))
    keyboard.getKeyboardConfigStatus(Printed("getKeyboardConfigStatus"))
    // KeyboardConfigStore gives back the decrypted token, not the ciphertext that sync put into
    // preferences.
    println("KeyboardConfigStore reads back: apiUrl=${KeyboardConfigStore.apiUrl(app)} apiToken=${KeyboardConfigStore.apiToken(app)}")
    // Clearing drops both the URL and the token, so KeyboardConfigStore reads after this give
    // null.
    keyboard.clearKeyboardConfig(Printed("clearKeyboardConfig"))
    keyboard.openKeyboardSettings(Printed("openKeyboardSettings"))
  }

  /** The JavaScript side's promise: prints how the call settled. */
  private class Printed(private val call: String) : Promise {
    override fun resolve(value: Any?) = println("$call resolved: $value")

    override fun reject(code: String, message: String?) = println("$call rejected: $code ($message)")

    /**
     * The throwable is dropped, so only the code and the message are printed.
     */
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
  }
}
