/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a java.security Provider named
 * "AndroidKeyStore" with a KeyStore and an AES KeyGenerator, keys held in memory. Whoever plays the
 * device installs it (the example and the tests), as Android does at process start.
 */
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyGenerator.AES", AesGenerator::class.java.name)
  }

  /** Secret keys only, by alias; load takes no stream. */
  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)

    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)

    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }

    override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys)

    override fun engineSize() = keys.size

    override fun engineIsCertificateEntry(alias: String) = false

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("Keys are made by the KeyGenerator.")

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("Keys are made by the KeyGenerator.")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
      throw UnsupportedOperationException("No certificates are kept.")

    override fun engineStore(stream: OutputStream?, password: CharArray?) =
      throw UnsupportedOperationException("Keys stay in memory.")
  }

  /** Takes a KeyGenParameterSpec and keeps a random key of its size (256 bits where none is given) under its alias. */
  class AesGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("A KeyGenParameterSpec is needed.")
    }

    override fun engineInit(random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is needed.")

    override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is needed.")

    override fun engineGenerateKey(): SecretKey {
      val spec = spec ?: throw IllegalStateException("Not initialised.")
      val bits = spec.keySize.takeIf { it > 0 } ?: 256
      val key = SecretKeySpec(ByteArray(bits / 8).also(SecureRandom()::nextBytes), "AES")
      keys[spec.keystoreAlias] = key
      return key
    }
  }

  companion object {
    private val keys = ConcurrentHashMap<String, SecretKey>()

    /** Installs the provider once, as the device does at process start. */
    @JvmStatic
    fun install() {
      if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    }
  }
}
