package com.garmevex.dictate.permission

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * The key pair under [keyAlias] that protects the credentials kept for fingerprint login, and the
 * ciphers over it. Encrypting (after a password login, with no fingerprint prompt) uses the public
 * key; decrypting, once a fingerprint was recognised, the private key. Each cipher takes several
 * doFinal calls, one per credential. The pair lives in the Android Keystore; where the device has
 * no "AndroidKeyStore" provider (Robolectric has none), it is made in software and kept in
 * private preferences.
 */
class FingerprintKeys(
    private val context: Context,
    private val keyAlias: String,
    private val invalidatedByBiometricEnrollment: Boolean
) {

    /** Makes the key pair first when there is none. */
    fun getDecryptCipher(): Cipher =
        Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.DECRYPT_MODE, keyPair().private) }

    /** The cipher that encrypts the secret called [name]; every name uses the pair of [keyAlias]. */
    fun getEncryptCipher(name: String): Cipher =
        Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, keyPair().public) }

    /** Deletes the key pair under [alias]; the next cipher makes a new one. False when that failed. */
    fun resetKey(alias: String): Boolean =
        try {
            val keyStore = androidKeyStore()
            if (keyStore != null) {
                keyStore.deleteEntry(alias)
            } else {
                preferences().edit().remove("$alias.private").remove("$alias.public").commit()
            }
            true
        } catch (e: Exception) {
            false
        }

    private fun keyPair(): KeyPair {
        val keyStore = androidKeyStore() ?: return storedKeyPair()
        (keyStore.getKey(keyAlias, null) as PrivateKey?)?.let {
            return KeyPair(keyStore.getCertificate(keyAlias).publicKey, it)
        }
        val spec = KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(KEY_SIZE)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spec.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment)
        }
        return KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE)
            .apply { initialize(spec.build()) }
            .generateKeyPair()
    }

    private fun androidKeyStore(): KeyStore? =
        try {
            KeyStore.getInstance(KEYSTORE).apply { load(null) }
        } catch (e: Exception) {
            null
        }

    private fun storedKeyPair(): KeyPair {
        val preferences = preferences()
        val storedPrivate = preferences.getString("$keyAlias.private", null)
        val storedPublic = preferences.getString("$keyAlias.public", null)
        if (storedPrivate != null && storedPublic != null) {
            val factory = KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_RSA)
            return KeyPair(
                factory.generatePublic(X509EncodedKeySpec(Base64.decode(storedPublic, Base64.NO_WRAP))),
                factory.generatePrivate(PKCS8EncodedKeySpec(Base64.decode(storedPrivate, Base64.NO_WRAP)))
            )
        }
        val keyPair = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA)
            .apply { initialize(KEY_SIZE) }
            .generateKeyPair()
        preferences.edit()
            .putString("$keyAlias.private", Base64.encodeToString(keyPair.private.encoded, Base64.NO_WRAP))
            .putString("$keyAlias.public", Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP))
            .commit()
        return keyPair
    }

    private fun preferences() = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val PREFERENCES = "FingerprintKeys"
        const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"

        /** 3072 bits take up to 373 bytes a doFinal: the 255 characters the login fields allow. */
        const val KEY_SIZE = 3072
    }
}
