package com.garmevex.dictate.service.backup

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Writes zip archives of files on the device. */
object ZipArchiver {
    /** Writes a zip at zipPath holding each of files (absolute paths), under its own name, each name once. */
    fun zip(files: List<String>, zipPath: String) {
        ZipOutputStream(FileOutputStream(zipPath)).use { zip ->
            files.map { File(it) }.filter { it.isFile }.distinctBy { it.name }.forEach { file ->
                zip.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }
}
