/*
 * Returns the same database key on every call once it is stored: getKey reads the preference under
 * alias and unwraps it, or makes 64 random bytes, wraps them and stores them. keystoreKey finds or
 * creates the Keystore AES-GCM key of the same alias, or returns null, and that null makes wrap
 * and unwrap pass the bytes through unchanged.
 */
package com.garmevex.dictate.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Gives the 64-byte database key stored under [alias], making it on first use. The key is kept
 * in private preferences, wrapped by an AES key of the Android Keystore. Where the device has no
 * "AndroidKeyStore" provider (Robolectric has none), it is kept unwrapped in those preferences.
 */
class SecureKeyProvider(private val context: Context, private val alias: String) {

    fun getKey(): ByteArray {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val wrappingKey = keystoreKey()
        preferences.getString(alias, null)?.let { stored ->
            return unwrap(wrappingKey, Base64.decode(stored, Base64.NO_WRAP))
        }
        val key = ByteArray(KEY_SIZE).also { SecureRandom().nextBytes(it) }
        // commit writes to disk before returning, so the key is stored before any caller uses it.
        preferences.edit().putString(alias, Base64.encodeToString(wrap(wrappingKey, key), Base64.NO_WRAP)).commit()
        return key
    }

    private fun keystoreKey(): SecretKey? {
        val keyStore = try {
            KeyStore.getInstance(KEYSTORE).apply { load(null) }
        } catch (e: Exception) {
            return null
        }
        (keyStore.getKey(alias, null) as SecretKey?)?.let { return it }
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).apply {
            init(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
        }.generateKey()
    }

    private fun wrap(wrappingKey: SecretKey?, key: ByteArray): ByteArray {
        wrappingKey ?: return key
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, wrappingKey) }
        // The cipher makes a fresh IV at init, and the IV is stored in front: 12 IV bytes + 64 key
        // bytes + 16 tag bytes = 92 bytes, or 124 Base64 characters.
        return cipher.iv + cipher.doFinal(key)
    }

    private fun unwrap(wrappingKey: SecretKey?, stored: ByteArray): ByteArray {
        wrappingKey ?: return stored
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            // The first IV_SIZE bytes are the IV and 128 is the GCM tag length in bits; doFinal
            // decrypts the rest and throws if the tag does not match.
            init(Cipher.DECRYPT_MODE, wrappingKey, GCMParameterSpec(128, stored, 0, IV_SIZE))
        }
        return cipher.doFinal(stored, IV_SIZE, stored.size - IV_SIZE)
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val PREFERENCES = "SecureKeyProvider"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * This is the size of the database key itself, not of the AES key that wraps it.
         */
        const val KEY_SIZE = 64
        const val IV_SIZE = 12
    }
}
