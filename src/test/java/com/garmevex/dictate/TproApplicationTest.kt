/*
 * Checks what TproApplication.onCreate sets up under Robolectric. It covers three things: the
 * default Realm encryption key stays the same when onCreate runs again, AppCompat night mode
 * follows the forceDarkMode preference, and isLockEnabled reads true only on the first read after
 * an activity starts. Each test calls onCreate again on the running application, so each depends
 * on the state that call leaves behind.
 */
package com.garmevex.dictate

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.startup.InitializationProvider
import org.robolectric.RuntimeEnvironment
import io.realm.Realm
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TproApplicationTest {
    private val app = RuntimeEnvironment.getApplication() as TproApplication

    @Test
    fun startSetsAnEncryptedRealmWhoseKeyLastsAcrossStarts() {
        val key = Realm.getDefaultConfiguration()!!.encryptionKey!!
        // Realm encryption keys are 64 bytes long.
        assertEquals(64, key.size)
        // A second onCreate must keep the key it made the first time; a new key could not open a
        // Realm already encrypted with the old one.
        app.onCreate()
        assertArrayEquals(key, Realm.getDefaultConfiguration()!!.encryptionKey)
        Realm.getDefaultInstance().close()
    }

    @Test
    fun nightModeFollowsTheForceDarkModePreference() {
        // With the preference unset, night mode is off.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit().putBoolean("forceDarkMode", true).commit()
        app.onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun foregroundFlagReadsTrueOnceAfterStart() {
        // The platform creates the manifest's providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Reads and drops any flag left from earlier, so the read below sees only the flag that
        // this activity start sets.
        app.consumeForegroundFlag()
        Robolectric.buildActivity(Activity::class.java).setup()
        // Two reads in a row: the first returns true and the second false, so reading the flag
        // clears it.
        assertTrue(app.isLockEnabled)
        assertFalse(app.isLockEnabled)
    }
}
