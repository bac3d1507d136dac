/*
 * Persists the keyboard's API URL, token and token expiry in private SharedPreferences, encrypting
 * the token with an AES-GCM key held in the Android Keystore. save encrypts first, then writes the
 * ciphertext and its IV side by side and removes any plain-text token stored under api_token.
 * apiToken reads the encrypted pair when both halves are present and otherwise returns that
 * plain-text value. status reports which token form exists without decrypting anything. The key is
 * created on first use under a fixed alias and reused by every later encrypt and decrypt.
 */
package com.garrorel.keyboard

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object KeyboardConfigStore {
    /**
     * Both fields are Base64 strings with no line breaks. The IV is stored next to its ciphertext
     * because each encryption gets a new one.
     */
    private data class EncryptedValue(
        val ciphertext: String,
        val iv: String,
    )

    private const val prefsName = "loveboard_keyboard_config"
    private const val apiUrlKey = "api_url"
    private const val apiTokenKey = "api_token"
    private const val encryptedApiTokenKey = "api_token_encrypted"
    private const val encryptedApiTokenIvKey = "api_token_iv"
    private const val keyboardTokenExpiresAtKey = "keyboard_token_expires_at"
    /**
     * Both save and clear write updated_at, so status reports the time of the last change of
     * either kind.
     */
    private const val updatedAtKey = "updated_at"
    private const val keyAlias = "loveboard_keyboard_config_v1"
    private const val androidKeystore = "AndroidKeyStore"
    /**
     * Tag length in bits, used to rebuild the GCM parameters when decrypting.
     */
    private const val gcmTagBits = 128

    fun save(context: Context, apiUrl: String, apiToken: String, keyboardTokenExpiresAt: String) {
        // Encrypting before opening the editor means a Keystore failure throws before any
        // preference changes.
        val encryptedToken = encryptString(apiToken)
        context
            .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .putString(apiUrlKey, apiUrl)
            .putString(encryptedApiTokenKey, encryptedToken.ciphertext)
            .putString(encryptedApiTokenIvKey, encryptedToken.iv)
            .remove(apiTokenKey)
            .putString(keyboardTokenExpiresAtKey, keyboardTokenExpiresAt)
            .putLong(updatedAtKey, System.currentTimeMillis())
            .apply()
    }

    /**
     * Removes every stored value but writes a fresh updated_at, so status after clearing shows
     * hasApiToken false with a nonzero timestamp. The Keystore key itself is kept.
     */
    fun clear(context: Context) {
        context
            .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .remove(apiUrlKey)
            .remove(apiTokenKey)
            .remove(encryptedApiTokenKey)
            .remove(encryptedApiTokenIvKey)
            .remove(keyboardTokenExpiresAtKey)
            .putLong(updatedAtKey, System.currentTimeMillis())
            .apply()
    }

    fun apiUrl(context: Context): String? {
        return context
            .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getString(apiUrlKey, null)
            ?.takeIf { it.isNotBlank() }
    }

    fun apiToken(context: Context): String? {
        val preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val encryptedToken = preferences.getString(encryptedApiTokenKey, null)
        val encryptedIv = preferences.getString(encryptedApiTokenIvKey, null)
        // The encrypted pair takes precedence whenever both halves are non-blank. If decryption
        // then throws, for example under a different key, the result is null and api_token is not
        // read.
        if (
            !encryptedToken.isNullOrBlank() &&
            !encryptedIv.isNullOrBlank()
        ) {
            return runCatching {
                decryptString(EncryptedValue(encryptedToken, encryptedIv))
            }.getOrNull()?.takeIf { it.isNotBlank() }
        }

        // Reached only when either encrypted half is missing or blank. The value under api_token
        // is returned as stored unless it is blank.
        return preferences.getString(apiTokenKey, null)?.takeIf { it.isNotBlank() }
    }

    fun status(context: Context): Map<String, Any> {
        val preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // Only presence is checked and nothing is decrypted, so hasApiToken reflects stored
        // strings rather than a readable token.
        val hasEncryptedToken =
            !preferences
                .getString(encryptedApiTokenKey, "")
                .isNullOrBlank() &&
                !preferences
                    .getString(encryptedApiTokenIvKey, "")
                    .isNullOrBlank()
        val hasLegacyToken = !preferences.getString(apiTokenKey, "").isNullOrBlank()
        // updatedAt is 0 until the first save or clear, and an empty expiry string means none is
        // stored.
        return mapOf(
            "hasApiUrl" to !preferences.getString(apiUrlKey, "").isNullOrBlank(),
            "hasApiToken" to (hasEncryptedToken || hasLegacyToken),
            "updatedAt" to preferences.getLong(updatedAtKey, 0L),
            "keyboardTokenExpiresAt" to (preferences.getString(keyboardTokenExpiresAtKey, "") ?: ""),
            "storage" to "android-shared-preferences",
            "tokenStorage" to
                when {
                    // The encrypted form is reported ahead of the plain-text one when both exist.
                    hasEncryptedToken -> "android-keystore-aes-gcm"
                    hasLegacyToken -> "android-shared-preferences-legacy"
                    else -> "none"
                },
        )
    }

    private fun encryptString(value: String): EncryptedValue {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        val ciphertext = Base64.encodeToString(cipher.doFinal(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        // cipher.iv is the IV the provider chose during init. It is saved so decryptString can
        // rebuild the same GCMParameterSpec.
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        return EncryptedValue(ciphertext = ciphertext, iv = iv)
    }

    private fun decryptString(value: EncryptedValue): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = Base64.decode(value.iv, Base64.NO_WRAP)
        val ciphertext = Base64.decode(value.ciphertext, Base64.NO_WRAP)
        // doFinal verifies the GCM tag, so a wrong key, a wrong IV or changed ciphertext throws
        // instead of returning text. apiToken turns that exception into null.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), GCMParameterSpec(gcmTagBits, iv))
        return cipher.doFinal(ciphertext).toString(Charsets.UTF_8)
    }

    private fun getOrCreateSecretKey(): SecretKey {
        // load(null) initialises the Android Keystore so entries can be looked up.
        val keyStore = KeyStore.getInstance(androidKeystore).apply { load(null) }
        // The cast yields null both for a missing alias and for a non-secret entry, and either
        // case goes on to key generation below.
        val existingKey = keyStore.getKey(keyAlias, null) as? SecretKey
        if (existingKey != null) {
            return existingKey
        }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, androidKeystore)
        // The key is limited to GCM with no padding and requires randomized encryption, so the
        // Keystore chooses the IV on every encryption.
        val spec =
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        keyGenerator.init(spec)
        // generateKey stores the new key under keyAlias, so later calls find it at the lookup
        // above.
        return keyGenerator.generateKey()
    }
}
