package com.garmevex.dictate.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import io.realm.Realm
import java.io.File

/**
 * The app's folders. What belongs to a user sits under users/<user id> in the app's files
 * directory, one folder per kind, for the logged-in user.
 */
class FileDirectories private constructor(context: Context) {
    /** The logged-in user's recordings folder, taken when the instance was made. */
    val masterFileDir: String = masterFileDir(context)

    companion object {
        /** Where the local database lives. */
        fun dataDirectoryPath(context: Context): String = context.filesDir.absolutePath

        fun from(context: Context) = FileDirectories(context)

        /**
         * The logged-in user's recordings: the recorder's layers, the mixed master files that are
         * uploaded, the attachments taken along with a recording, and the backups zipped from them.
         */
        fun recordingsDir(context: Context): String = userDirectory(context, "recordings")

        fun masterFileDir(context: Context): String = recordingsDir(context)

        fun getDirectoryPath(context: Context): String = recordingsDir(context)

        fun getStorageDirectory(context: Context): String = recordingsDir(context)

        fun getFileDir(context: Context): String = recordingsDir(context)

        /** The logged-in user's downloaded task attachments. */
        fun getDownloadDirectory(context: Context): String = userDirectory(context, "downloads")

        /** The logged-in user's own folder, under which temporary folders are made. */
        fun getRootPath(context: Context): String = userDirectory(context, "")

        /** The name a content or file Uri shows for its file. */
        fun getFileName(contentResolver: ContentResolver, uri: Uri): String {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) return it.getString(0)
            }
            return uri.lastPathSegment ?: uri.toString()
        }

        private fun userDirectory(context: Context, kind: String): String {
            val realm = Realm.getDefaultInstance()
            val userId = try {
                realm.loadValidUser()?.id ?: 0
            } finally {
                realm.close()
            }
            val directory = File(File(dataDirectoryPath(context), "users/$userId"), kind)
            directory.mkdirs()
            return directory.absolutePath
        }
    }
}
