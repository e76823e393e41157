/*
 * Copies a PEM certificate bundled as a raw resource into the app's data directory for the
 * production or rocks server, then reports whether the certificate sync succeeded.
 * createCertificateFileIfNeeded picks the resource and file name and returns the target path at
 * once. It compares the MD5 of any existing file with the resource on an IO coroutine and rewrites
 * the file only when they differ. syncCertificateAsync runs that step, asks CertificateDownloader
 * for a download when isDownloaded is false, and calls success or error on the main thread.
 */
package com.garmevex.dictate.certificate

import android.content.Context
import com.amazonaws.util.Md5Utils
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.request.isServerAddressProduction
import com.garmevex.dictate.rules.domain.request.isServerAddressRocks
import com.garmevex.dictate.util.FileDirectories
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.buffer
import okio.sink
import okio.source

fun rawResourceHash(context: Context, rawPemFile: Int): ByteArray {
    return md5OfRawResource(context, rawPemFile)
}

/**
 * Returns an empty string for servers without a bundled certificate. Otherwise it returns
 * "applicationDirectory/pemFileName" before the background copy has finished, so callers cannot
 * assume the file exists yet.
 */
fun createCertificateFileIfNeeded(context: Context, applicationDirectory: String): String {
    val pemFileName = when {
        isServerAddressProduction() -> PemFile.TPRO_PEM.fileName()
        isServerAddressRocks() -> PemFile.TPRO_ROCKS_PEM.fileName()
        // Other servers have no bundled certificate.
        else -> ""
    }

    if (pemFileName.isEmpty()) {
        return ""
    }

    val path = "$applicationDirectory/$pemFileName"
    GlobalScope.launch(Dispatchers.IO) {
        val pemFile = File(path)
        // The server is checked again inside the coroutine, so this branch must pick the same
        // server as the file-name branch above.
        val rawPemFile = when {
            isServerAddressProduction() -> R.raw.tpro
            isServerAddressRocks() -> R.raw.tpro_rocks
            else -> throw IllegalArgumentException("SERVER_ADDRESS is not production or rocks")
        }

        // Keep the existing file when it already matches the bundled certificate
        if (pemFile.exists()) {
            val fileMd5 = Md5Utils.computeMD5Hash(pemFile)
            val rawResourceMd5 = rawResourceHash(context, rawPemFile)

            // A null hash from the file counts as a mismatch, so the file is rewritten.
            if (fileMd5 != null && fileMd5.contentEquals(rawResourceMd5)) {
                return@launch
            }
        }

        pemFile.delete()
        val inputStream = context.resources.openRawResource(rawPemFile).source().buffer()
        // If the delete failed, the old file still exists and nothing is written, so a mismatching
        // copy stays in place.
        if (!pemFile.exists()) {
            val sink = pemFile.sink().buffer()
            sink.writeAll(inputStream)
            sink.close()
        }
        inputStream.close()
    }

    return path
}

/**
 * Reads the whole raw resource to hash it and closes the stream afterwards.
 */
private fun md5OfRawResource(context: Context, rawPemFileId: Int): ByteArray {
    val inputStream = context.resources.openRawResource(rawPemFileId)
    val md5 = Md5Utils.computeMD5Hash(inputStream)
    inputStream.close()

    return md5
}

fun syncCertificateAsync(context: Context, success: () -> Unit, error: () -> Unit) {
    GlobalScope.launch(Dispatchers.IO) {
        // Suspends until the downloader calls back or until the already-downloaded check resumes
        // it at once. The Boolean becomes the outcome of the sync.
        val synced = suspendCoroutine<Boolean> { continuation ->
            val applicationDirectory = FileDirectories.dataDirectoryPath(context)
            createCertificateFileIfNeeded(context, applicationDirectory)

            if (!CertificateDownloader.isDownloaded(applicationDirectory)) {
                CertificateDownloader.download(
                    applicationDirectory,
                    onSuccess = { continuation.resume(true) },
                    onError = { continuation.resume(false) }
                )
            } else {
                continuation.resume(true)
            }
        }

        // Both callbacks run on the main thread, whichever thread the downloader resumed on.
        withContext(Dispatchers.Main) {
            if (synced) {
                success()
            } else {
                error()
            }
        }
    }
}
