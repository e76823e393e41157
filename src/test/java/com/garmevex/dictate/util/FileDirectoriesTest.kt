/*
 * Checks FileDirectories with a user stored in Realm as logged in. The recorder, upload, backup
 * and attachment getters must all give one existing folder under the root path. Downloads must go
 * to a different folder, and logging in as another user must change that folder.
 */
package com.garmevex.dictate.util

import android.content.Context
import com.garmevex.dictate.rules.domain.model.User
import io.realm.Realm
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FileDirectoriesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Deletes every stored User before storing this one, so the given id is the only user there.
     */
    private fun logIn(id: Int) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            it.where(User::class.java).findAll().deleteAllFromRealm()
            it.copyToRealmOrUpdate(User(id = id, token = "token$id"))
        }
        realm.close()
    }

    @Test
    fun recorderUploadBackupAndAttachmentsShareOneFolderPerUser() {
        logIn(7)
        val recordings = FileDirectories.recordingsDir(context)
        assertTrue(File(recordings).isDirectory)
        assertTrue(recordings.startsWith(FileDirectories.getRootPath(context)))
        // Each of these five getters must give the same path as recordingsDir.
        for (folder in listOf(
            FileDirectories.masterFileDir(context),
            FileDirectories.getDirectoryPath(context),
            FileDirectories.getStorageDirectory(context),
            FileDirectories.getFileDir(context),
            FileDirectories.from(context).masterFileDir
        )) assertEquals(recordings, folder)
        assertNotEquals(recordings, FileDirectories.getDownloadDirectory(context))

        logIn(8)
        assertNotEquals(recordings, FileDirectories.recordingsDir(context))
        // The user's folder must sit below a per-user level, not directly in the root path.
        assertNotEquals(FileDirectories.getRootPath(context), File(recordings).parent)
    }
}
