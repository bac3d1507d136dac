/*
 * Runs Google sign-in for the React Native side and returns the result through a promise.
 * signInWithGoogle checks for an Activity, an idle flow and a configured web client ID. It then
 * stores the caller's promise and starts the Google sign-in Activity. The listener registered in
 * init catches the matching result, clears the stored promise and settles it with an account map,
 * a cancelled status or an error. Only one flow can run at a time, because a second call is
 * rejected while a promise is stored. invalidate unregisters the listener and drops the stored
 * promise.
 */
package com.garrorel

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException

class GarrorelAuthModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Holds the promise of the sign-in in progress, and non-null means a flow is active. It is
   * cleared before the result is settled, so a new sign-in can start right after.
   */
  private var pendingGooglePromise: Promise? = null

  private val activityEventListener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
      // Results with other request codes are ignored here.
      if (requestCode != googleSignInRequestCode) {
        return
      }

      // A result that arrives with no stored promise, for example after invalidate, is dropped
      // without being settled.
      val promise = pendingGooglePromise ?: return
      pendingGooglePromise = null

      val task = GoogleSignIn.getSignedInAccountFromIntent(data)
      try {
        val account = task.getResult(ApiException::class.java)
        promise.resolve(googlePayload(account))
      } catch (error: ApiException) {
        // Cancellation resolves instead of rejecting, so JavaScript receives status "cancelled".
        // Other failures reject with the status code's text.
        if (error.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
          promise.resolve(Arguments.createMap().apply {
            putString("status", "cancelled")
          })
          return
        }
        promise.reject(
          "GOOGLE_SIGN_IN_FAILED",
          GoogleSignInStatusCodes.getStatusCodeString(error.statusCode),
          error,
        )
      }
    }
  }

  init {
    reactContext.addActivityEventListener(activityEventListener)
  }

  override fun getName(): String = "GarrorelAuth"

  @ReactMethod
  fun signInWithGoogle(promise: Promise) {
    val activity = currentActivity
    if (activity == null) {
      promise.reject("GOOGLE_SIGN_IN_NO_ACTIVITY", "No active Activity for Google sign-in.")
      return
    }

    if (pendingGooglePromise != null) {
      promise.reject("GOOGLE_SIGN_IN_ACTIVE", "A Google sign-in flow is already active.")
      return
    }

    // An unset build value is left as a "$..." template placeholder.
    val clientId = BuildConfig.GARROREL_GOOGLE_WEB_CLIENT_ID.trim()
    if (clientId.isBlank() || clientId.startsWith("$")) {
      promise.reject(
        "GOOGLE_SIGN_IN_NOT_CONFIGURED",
        "Set GARROREL_GOOGLE_WEB_CLIENT_ID to your Google OAuth Web client ID.",
      )
      return
    }

    val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
      .requestEmail()
      .requestProfile()
      .requestIdToken(clientId)
      .build()
    val client = GoogleSignIn.getClient(activity, options)

    // The promise is stored before the Activity starts, so the listener can find it when the
    // result comes back.
    pendingGooglePromise = promise
    activity.startActivityForResult(client.signInIntent, googleSignInRequestCode)
  }

  override fun invalidate() {
    reactContext.removeActivityEventListener(activityEventListener)
    pendingGooglePromise = null
    super.invalidate()
  }

  /**
   * Fields the account lacks, such as a missing photo URL, are passed to putString as null.
   */
  private fun googlePayload(account: GoogleSignInAccount): WritableMap {
    return Arguments.createMap().apply {
      putString("idToken", account.idToken)
      putString("email", account.email)
      putString("name", account.displayName)
      putString("providerUserId", account.id)
      putString("photoUrl", account.photoUrl?.toString())
    }
  }

  private companion object {
    private const val googleSignInRequestCode = 43017
  }
}
