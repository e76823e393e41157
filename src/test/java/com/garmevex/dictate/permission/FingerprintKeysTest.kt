/*
 * Checks that FingerprintKeys hands out matching encrypt and decrypt ciphers for one key alias.
 * The first test encrypts credentials and keeps them as text, then decrypts them with a cipher
 * from a second FingerprintKeys instance. The second test shows that after resetKey the old
 * ciphertext no longer decrypts to the same bytes.
 */
package com.garmevex.dictate.permission

import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FingerprintKeysTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Both tests use one alias, so they share whatever key is stored under it.
     */
    private val alias = "test.fingerprintKey"

    @Test
    fun credentialsEncryptedWithOneCipherDecryptWithAnotherAfterARestart() {
        val encrypt = FingerprintKeys(context, alias, true).getEncryptCipher("FINGERPRINT_ENCRYPTED_KEY")
        val email = encrypt.doFinal("user@example.com".toByteArray(Charsets.ISO_8859_1))
        // 248 characters, well over one cipher block; ISO-8859-1 encodes 'ä' as a single byte.
        val password = encrypt.doFinal("pässword".repeat(31).toByteArray(Charsets.ISO_8859_1))
        // kept as text, the way the login screen stores them
        val storedEmail = String(email, Charsets.ISO_8859_1)
        val storedPassword = String(password, Charsets.ISO_8859_1)

        // A new FingerprintKeys instance stands in for a restart, so decrypting depends only on
        // the key found by its alias.
        val decrypt = FingerprintKeys(context, alias, true).getDecryptCipher()
        // ISO-8859-1 maps every byte value to one char and back, so the ciphertext comes back
        // unchanged after being stored as a String.
        assertEquals("user@example.com", String(decrypt.doFinal(storedEmail.toByteArray(Charsets.ISO_8859_1)), Charsets.ISO_8859_1))
        assertEquals("pässword".repeat(31), String(decrypt.doFinal(storedPassword.toByteArray(Charsets.ISO_8859_1)), Charsets.ISO_8859_1))
    }

    @Test
    fun aResetKeyNoLongerDecryptsWhatTheOldOneEncrypted() {
        val keys = FingerprintKeys(context, alias, true)
        val secret = keys.getEncryptCipher("FINGERPRINT_ENCRYPTED_KEY").doFinal(byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), keys.getDecryptCipher().doFinal(secret))

        // resetKey must report success before the old ciphertext is tried again.
        assertTrue(keys.resetKey(alias))
        // Decrypting may throw or may return other bytes; runCatching turns a throw into false, so
        // either outcome passes.
        assertFalse(runCatching { keys.getDecryptCipher().doFinal(secret).contentEquals(byteArrayOf(1, 2, 3)) }.getOrDefault(false))
    }
}
