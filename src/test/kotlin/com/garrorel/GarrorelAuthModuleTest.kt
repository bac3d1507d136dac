/*
 * Tests Google sign-in through the started activity. signIn starts the call with a recording
 * Settled promise, and answer returns a result for the screen that call started. The cases cover
 * the mapped account, cancel versus failure, a second call while one is pending, a result for
 * another request code, no current activity, and a result that arrives after the host cleared its
 * modules.
 */
package com.garrorel

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class GarrorelAuthModuleTest {
  private lateinit var app: ActivityController<Activity>
  private val activity get() = app.get()

  @Before
  fun start() {
    app = startApp()
  }

  private fun signIn() = Settled().also { module<GarrorelAuthModule>("GarrorelAuth").signInWithGoogle(it) }

  /** Plays the sign-in screen: answers the last screen started for result, back through MainActivity. */
  private fun answer(resultCode: Int, data: Intent) {
    val started = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(started.intent, resultCode, data)
  }

  private fun status(code: Int) = Intent().putExtra("statusCode", code)

  @Test
  fun signedInResolvesTheAccount() {
    val promise = signIn()
    val started = shadowOf(activity).peekNextStartedActivityForResult()
    // peek leaves the started entry in place, so answer can still take it, and serverClientId must
    // carry the web client ID from BuildConfig.
    assertEquals(43017, started.requestCode)
    assertEquals(BuildConfig.GARROREL_GOOGLE_WEB_CLIENT_ID, started.intent.getStringExtra("serverClientId"))

    answer(
      Activity.RESULT_OK,
      Intent().putExtra("idToken", "id-token").putExtra("email", "ana@example.com").putExtra("displayName", "Ana")
        .putExtra("id", "1234").putExtra("photoUrl", "https://photos.example/ana.png"),
    )

    // displayName comes back as name and id as providerUserId; the other three extras keep their
    // keys.
    assertEquals(
      mapOf("idToken" to "id-token", "email" to "ana@example.com", "name" to "Ana", "providerUserId" to "1234", "photoUrl" to "https://photos.example/ana.png"),
      promise.map,
    )
  }

  @Test
  fun cancelledResolvesAndFailureRejectsWithTheCodeName() {
    val cancelled = signIn()
    answer(Activity.RESULT_CANCELED, status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED))
    assertEquals(mapOf("status" to "cancelled"), cancelled.map)

    val failed = signIn()
    // This rejects even with RESULT_OK, so the status code decides the outcome, and the rejection
    // message is the status code's name.
    answer(Activity.RESULT_OK, status(GoogleSignInStatusCodes.SIGN_IN_FAILED))
    assertEquals("GOOGLE_SIGN_IN_FAILED", failed.code)
    assertEquals("SIGN_IN_FAILED", failed.message)
  }

  @Test
  fun aSecondCallWhileOneIsPendingRejectsAndTheFirstStillSettles() {
    val first = signIn()
    val second = signIn()
    assertEquals("GOOGLE_SIGN_IN_ACTIVE", second.code)

    answer(Activity.RESULT_CANCELED, status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED))
    assertEquals(mapOf("status" to "cancelled"), first.map)
  }

  @Test
  fun aResultWithAnotherRequestCodeIsIgnored() {
    val promise = signIn()
    // Takes the sign-in screen off the list, so answer then replies to the screen started with
    // request code 7.
    shadowOf(activity).nextStartedActivityForResult
    activity.startActivityForResult(Intent("other.SCREEN"), 7)
    answer(Activity.RESULT_CANCELED, status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED))

    // Settled would throw on a second settlement, so false here means the module settled nothing
    // for the foreign result.
    assertFalse(promise.settled)
  }

  @Test
  fun noCurrentActivityRejects() {
    // Destroying the activity leaves the module with no current activity to start the sign-in
    // screen from.
    app.pause().stop().destroy()

    assertEquals("GOOGLE_SIGN_IN_NO_ACTIVITY", signIn().code)
  }

  @Test
  fun afterTheHostTearsModulesDownALateResultSettlesNothing() {
    val promise = signIn()
    (activity.application as MainApplication).reactNativeHost.clear()
    // The host's clear has already torn the modules down, so this late result must reach no
    // promise.
    answer(Activity.RESULT_CANCELED, status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED))

    assertFalse(promise.settled)
  }
}
