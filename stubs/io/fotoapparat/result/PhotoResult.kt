/*
 * Stand-in for Fotoapparat's photo results (io.fotoapparat.result), not served: a taken picture,
 * saved as a JPEG off the main thread; whenDone is called on the main thread once it is written.
 */
package io.fotoapparat.result

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlin.concurrent.thread

class PhotoResult(private val bitmap: Bitmap) {

    fun saveToFile(file: File): PendingResult<Unit> {
        val result = PendingResult<Unit>()
        thread {
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            result.complete(Unit)
        }
        return result
    }
}

class PendingResult<T> {
    private val handler = Handler(Looper.getMainLooper())
    private var callback: ((T?) -> Unit)? = null
    private var done = false
    private var value: T? = null

    fun whenDone(callback: (T?) -> Unit) {
        synchronized(this) {
            this.callback = callback
            if (!done) return
        }
        handler.post { callback(value) }
    }

    internal fun complete(value: T?) {
        val listener = synchronized(this) {
            this.value = value
            done = true
            this.callback
        } ?: return
        handler.post { listener(value) }
    }
}
