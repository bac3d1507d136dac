/*
 * Tests the keyboard config module together with the storage it fills. Sync writes the API URL and
 * token to the loveboard_keyboard_config preferences, with the token encrypted under a key from
 * the in-memory key store, and KeyboardConfigStore reads them back. Each test installs that key
 * store, starts the app and fetches the module by name. The cases cover build constants, sync and
 * clear, failure without the key store, a legacy plain token, altered ciphertext and the settings
 * screen fallback.
 */
package com.garrorel.keyboard

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.util.Base64
import androidkeystore.AndroidKeyStoreProvider
import com.garrorel.BuildConfig
import com.garrorel.Settled
import com.garrorel.module
import com.garrorel.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class KeyboardConfigModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The test opens the same preferences file directly, to check what sync wrote and in what form.
   */
  private val prefs = app.getSharedPreferences("loveboard_keyboard_config", Context.MODE_PRIVATE)
  private lateinit var keyboard: KeyboardConfigModule

  @Before
  fun start() {
    AndroidKeyStoreProvider.install()
    startApp()
    keyboard = module("LoveBoardKeyboardConfig")
  }

  private fun sync(token: String = "token-1") =
    Settled().also { keyboard.syncKeyboardConfig("https://keys.example/api", token, "2027-01-01T00:00:00Z", it) }

  private fun status() = Settled().also { keyboard.getKeyboardConfigStatus(it) }.map

  @Test
  fun constantsComeFromBuildConfigAndTheInstalledVersion() {
    val constants = keyboard.getConstants()

    assertEquals(BuildConfig.LOVEBOARD_API_BASE_URL, constants["appApiBaseUrl"])
    assertEquals(BuildConfig.LOVEBOARD_API_URL, constants["keyboardApiUrl"])
    assertEquals(BuildConfig.LOVEBOARD_PRIVACY_POLICY_URL, constants["privacyPolicyUrl"])
    assertEquals(BuildConfig.LOVEBOARD_TERMS_URL, constants["termsUrl"])
    assertEquals(BuildConfig.GARROREL_DISTRIBUTION_CHANNEL, constants["distributionChannel"])
    assertEquals(BuildConfig.LOVEBOARD_ALLOW_HTTP_API, constants["cleartextTrafficPermitted"])
    // These two come from the installed package's version name and number, with the build number
    // as an Int, unlike the BuildConfig values above.
    assertEquals("0.1.2", constants["appVersion"])
    assertEquals(2, constants["appBuild"])
  }

  @Test
  fun syncStoresTheUrlAndTheTokenEncrypted() {
    val synced = sync().map

    assertEquals(true, synced["hasApiUrl"])
    assertEquals(true, synced["hasApiToken"])
    assertEquals("2027-01-01T00:00:00Z", synced["keyboardTokenExpiresAt"])
    assertEquals("android-shared-preferences", synced["storage"])
    assertEquals("android-keystore-aes-gcm", synced["tokenStorage"])
    // After a sync, status must report exactly the map the sync resolved with.
    assertEquals(synced, status())
    assertEquals("https://keys.example/api", KeyboardConfigStore.apiUrl(app))
    assertEquals("token-1", KeyboardConfigStore.apiToken(app))
    // No stored value contains the plain token, so it is kept in preferences only in encrypted
    // form.
    assertFalse(prefs.all.values.any { it.toString().contains("token-1") })
  }

  @Test
  fun clearRemovesUrlAndTokenAndKeepsUpdatedAt() {
    sync()
    val cleared = Settled().also { keyboard.clearKeyboardConfig(it) }.map

    assertEquals(false, cleared["hasApiUrl"])
    assertEquals(false, cleared["hasApiToken"])
    assertEquals("none", cleared["tokenStorage"])
    // updatedAt stays set after a clear; it comes back as a number compared with 0.0.
    assertFalse(cleared["updatedAt"] == 0.0)
    assertNull(KeyboardConfigStore.apiUrl(app))
    assertNull(KeyboardConfigStore.apiToken(app))
  }

  @Test
  fun withoutTheKeyStoreSyncRejectsAndStoresNothing() {
    // Without the provider, no key can be made, and the test expects the rejection with empty
    // preferences, so the URL is not written either.
    Security.removeProvider("AndroidKeyStore")
    try {
      val failed = sync()

      assertEquals("LOVEBOARD_KEYBOARD_CONFIG_SAVE_FAILED", failed.code)
      assertEquals(emptyMap<String, Any>(), prefs.all)
    } finally {
      // Reinstalled in finally because the provider is process-wide and the later tests need it.
      AndroidKeyStoreProvider.install()
    }
  }

  @Test
  fun legacyPlainTokenIsReadOnlyWithoutAnEncryptedPair() {
    // A plain api_token on its own is read as the token and reported as legacy storage.
    prefs.edit().putString("api_token", "legacy").commit()
    assertEquals("legacy", KeyboardConfigStore.apiToken(app))
    assertEquals("android-shared-preferences-legacy", status()["tokenStorage"])

    sync("encrypted")
    // Once an encrypted token exists, it wins over a plain token written later.
    prefs.edit().putString("api_token", "legacy").commit()
    assertEquals("encrypted", KeyboardConfigStore.apiToken(app))
    assertEquals("android-keystore-aes-gcm", status()["tokenStorage"])
  }

  @Test
  fun alteredCiphertextReadsAsNullWhileStatusReportsAToken() {
    sync()
    val ciphertext = Base64.decode(prefs.getString("api_token_encrypted", null), Base64.NO_WRAP)
    // Flips the lowest bit of the first ciphertext byte, so the AES-GCM tag check fails and
    // KeyboardConfigStore returns null instead of throwing.
    ciphertext[0] = (ciphertext[0].toInt() xor 1).toByte()
    prefs.edit().putString("api_token_encrypted", Base64.encodeToString(ciphertext, Base64.NO_WRAP)).commit()

    assertNull(KeyboardConfigStore.apiToken(app))
    // Status only checks that a token is stored, not that it decrypts.
    assertEquals(true, status()["hasApiToken"])
  }

  private fun openSettings() = Settled().also { keyboard.openKeyboardSettings(it) }

  @Test
  fun openSettingsStartsTheInputMethodSettings() {
    assertEquals("android-input-method-settings", openSettings().map["target"])
    assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun openSettingsFallsBackToSystemSettingsThenRejects() {
    // checkActivities(true) makes starting an unresolvable intent throw, so with no settings
    // activity registered both targets fail and the call rejects.
    shadowOf(app).checkActivities(true)
    assertEquals("LOVEBOARD_SETTINGS_UNAVAILABLE", openSettings().code)

    val settings = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Settings" } }
    // Only the general settings screen resolves, so the input method target fails and the module
    // falls back to ACTION_SETTINGS.
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_SETTINGS), settings)
    assertEquals("android-system-settings", openSettings().map["target"])
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }
}
