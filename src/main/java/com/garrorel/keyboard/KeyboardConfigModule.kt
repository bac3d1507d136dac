/*
 * Exposes the keyboard's stored API configuration to React Native and opens the system keyboard
 * settings. getConstants publishes build-time URLs, the distribution channel, the cleartext flag
 * and the installed version and build number. The sync, clear and status methods delegate to
 * KeyboardConfigStore, and each resolves with the same status map. statusMap converts that map
 * from the store's plain Kotlin values into bridge types. openKeyboardSettings tries the
 * input-method settings screen first and falls back to the general settings screen.
 */
package com.garrorel.keyboard

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.garrorel.BuildConfig

class KeyboardConfigModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "LoveBoardKeyboardConfig"

    /**
     * currentVersion and currentBuild fall back to build constants when the package lookup fails,
     * so these constants are always filled.
     */
    override fun getConstants(): MutableMap<String, Any?> {
        return mutableMapOf(
            "appApiBaseUrl" to BuildConfig.LOVEBOARD_API_BASE_URL,
            "appBuild" to currentBuild(),
            "appVersion" to currentVersion(),
            "keyboardApiUrl" to BuildConfig.LOVEBOARD_API_URL,
            "privacyPolicyUrl" to BuildConfig.LOVEBOARD_PRIVACY_POLICY_URL,
            "termsUrl" to BuildConfig.LOVEBOARD_TERMS_URL,
            "distributionChannel" to BuildConfig.GARROREL_DISTRIBUTION_CHANNEL,
            "cleartextTrafficPermitted" to BuildConfig.LOVEBOARD_ALLOW_HTTP_API,
        )
    }

    @ReactMethod
    fun syncKeyboardConfig(
        apiUrl: String,
        apiToken: String,
        keyboardTokenExpiresAt: String,
        promise: Promise,
    ) {
        // save encrypts the token before writing anything. A Keystore or cipher failure therefore
        // rejects here, and no preference is changed.
        try {
            KeyboardConfigStore.save(reactContext, apiUrl, apiToken, keyboardTokenExpiresAt)
            promise.resolve(statusMap())
        } catch (error: Exception) {
            promise.reject(
                "LOVEBOARD_KEYBOARD_CONFIG_SAVE_FAILED",
                "Could not securely store keyboard token.",
                error,
            )
        }
    }

    @ReactMethod
    fun clearKeyboardConfig(promise: Promise) {
        // Clearing only removes preferences and never touches the Keystore, so it is not wrapped
        // in a try/catch.
        KeyboardConfigStore.clear(reactContext)
        promise.resolve(statusMap())
    }

    @ReactMethod
    fun getKeyboardConfigStatus(promise: Promise) {
        promise.resolve(statusMap())
    }

    @ReactMethod
    fun openKeyboardSettings(promise: Promise) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the Activity is started from the application
        // context rather than from an Activity.
        val settingsIntent = Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            reactContext.startActivity(settingsIntent)
            promise.resolve(
                Arguments.createMap().apply {
                    putBoolean("ok", true)
                    // The target value tells the caller which of the two screens was opened.
                    putString("target", "android-input-method-settings")
                },
            )
        } catch (_: ActivityNotFoundException) {
            // The fallback runs only when no Activity handles the input-method settings action. If
            // that also fails, the promise rejects.
            val fallbackIntent = Intent(Settings.ACTION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                reactContext.startActivity(fallbackIntent)
                promise.resolve(
                    Arguments.createMap().apply {
                        putBoolean("ok", true)
                        putString("target", "android-system-settings")
                    },
                )
            } catch (error: ActivityNotFoundException) {
                promise.reject(
                    "LOVEBOARD_SETTINGS_UNAVAILABLE",
                    "Could not open Android keyboard settings.",
                    error,
                )
            }
        }
    }

    private fun statusMap(): WritableMap {
        val status = KeyboardConfigStore.status(reactContext)
        return Arguments.createMap().apply {
            // Long values become doubles because the bridge map has no long type, and any
            // millisecond timestamp below 2^53 converts exactly. Values of other types are
            // skipped.
            status.forEach { (key, value) ->
                when (value) {
                    is Boolean -> putBoolean(key, value)
                    is Long -> putDouble(key, value.toDouble())
                    is String -> putString(key, value)
                }
            }
        }
    }

    /**
     * Falls back to [BuildConfig.VERSION_NAME] when versionName is null or the package lookup
     * throws.
     */
    private fun currentVersion(): String {
        return try {
            reactContext.packageManager
                .getPackageInfo(reactContext.packageName, 0)
                .versionName
                ?: BuildConfig.VERSION_NAME
        } catch (_: Exception) {
            BuildConfig.VERSION_NAME
        }
    }

    private fun currentBuild(): Int {
        return try {
            val packageInfo = reactContext.packageManager.getPackageInfo(reactContext.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28, longVersionCode replaces the deprecated versionCode. A code that
                // fits in an Int, such as 42, converts unchanged.
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (_: Exception) {
            // 1 is the build number reported when the package lookup throws.
            1
        }
    }
}
