package com.garmevex.dictate.core.domain.executor.thread

import android.os.Handler
import android.os.Looper

/** Runs work on the app's main (UI) thread. */
interface MainThread {
    fun post(runnable: Runnable)
}

/** The main thread through its Looper. */
class UiThread : MainThread {
    private val handler = Handler(Looper.getMainLooper())

    override fun post(runnable: Runnable) {
        handler.post(runnable)
    }
}
