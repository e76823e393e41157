package com.garmevex.dictate.util

/** Runs a function when a Handler gets to it. */
class DelayedRunnable(private val block: () -> Unit) : Runnable {
    override fun run() = block()
}
