/*
 * Stand-in for Google sign-in (a sign-in service, not rebuilt): the members GarrorelAuthModule calls.
 * The sign-in screen's answer is an Intent with the account's extras "idToken", "email", "displayName",
 * "id" and "photoUrl", or with "statusCode" (an answer without "id" fails with that code, else
 * SIGN_IN_FAILED).
 */
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class GoogleSignInOptions internal constructor(val requested: Set<String>, val serverClientId: String?) {
  class Builder(options: GoogleSignInOptions) {
    private val requested = options.requested.toMutableSet()
    private var serverClientId = options.serverClientId

    fun requestEmail() = apply { requested += "email" }

    fun requestProfile() = apply { requested += "profile" }

    fun requestIdToken(serverClientId: String) = apply {
      requested += "idToken"
      this.serverClientId = serverClientId
    }

    fun build() = GoogleSignInOptions(requested, serverClientId)
  }

  companion object {
    @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(setOf("id"), null)
  }
}

class GoogleSignInAccount(
  val idToken: String?,
  val email: String?,
  val displayName: String?,
  val id: String?,
  val photoUrl: Uri?,
)

/** Its signInIntent opens the sign-in screen with the requests of its options. */
class GoogleSignInClient(val signInIntent: Intent)

object GoogleSignIn {
  const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"

  @JvmStatic
  fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(
    Intent(ACTION_SIGN_IN)
      .setPackage(activity.packageName)
      .putExtra("requested", options.requested.toTypedArray())
      .putExtra("serverClientId", options.serverClientId),
  )

  @JvmStatic
  fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
    if (data?.hasExtra("id") != true) {
      val status = data?.getIntExtra("statusCode", GoogleSignInStatusCodes.SIGN_IN_FAILED)
      return Task(null, ApiException(status ?: GoogleSignInStatusCodes.SIGN_IN_FAILED))
    }
    val account = GoogleSignInAccount(
      data.getStringExtra("idToken"),
      data.getStringExtra("email"),
      data.getStringExtra("displayName"),
      data.getStringExtra("id"),
      data.getStringExtra("photoUrl")?.let(Uri::parse),
    )
    return Task(account, null)
  }
}

object GoogleSignInStatusCodes {
  const val SIGN_IN_FAILED = 12500
  const val SIGN_IN_CANCELLED = 12501
  const val SIGN_IN_CURRENTLY_IN_PROGRESS = 12502

  @JvmStatic
  fun getStatusCodeString(statusCode: Int) = when (statusCode) {
    SIGN_IN_FAILED -> "SIGN_IN_FAILED"
    SIGN_IN_CANCELLED -> "SIGN_IN_CANCELLED"
    SIGN_IN_CURRENTLY_IN_PROGRESS -> "SIGN_IN_CURRENTLY_IN_PROGRESS"
    else -> "unknown status code: $statusCode"
  }
}
