/*
 * Stand-in for Firebase Performance Monitoring's Trace (com.google.firebase:firebase-perf): a named
 * span of time, kept in this process.
 */
package com.google.firebase.perf.metrics

class Trace(val name: String) {
    var startedAt: Long = 0
        private set
    var stoppedAt: Long = 0
        private set

    fun start() {
        startedAt = System.currentTimeMillis()
    }

    fun stop() {
        stoppedAt = System.currentTimeMillis()
    }
}
